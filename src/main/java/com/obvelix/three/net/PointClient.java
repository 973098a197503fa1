/*
 * Builds the point server's Retrofit on first use through RetrofitClient.build and caches it; the
 * class lock keeps concurrent first calls to one instance.
 */
package com.obvelix.three.net;

import android.content.Context;

import com.obvelix.three.R;

import retrofit2.Retrofit;

/**
 * The point server's Retrofit, built once; its base URL is the setting R.string.point_url.
 */
public class PointClient {
    private static Retrofit retrofit;

    public static synchronized Retrofit getInstance(Context context) {
        if (retrofit == null) {
            retrofit = RetrofitClient.build(context.getString(R.string.point_url));
        }
        return retrofit;
    }
}
