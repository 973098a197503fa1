/*
 * Holds the backend's lazily built Retrofit, and the build step that PointClient shares, so both
 * servers' calls convert JSON with Gson and can return RxJava 2 types.
 */
package com.obvelix.three.net;

import android.content.Context;

import com.obvelix.three.R;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The backend's Retrofit, built once; its base URL is the setting R.string.base_url.
 */
public class RetrofitClient {
    private static Retrofit retrofit;

    public static synchronized Retrofit getInstance(Context context) {
        // Only the first call's Context is read; every later call gets the cached instance for the
        // life of the process.
        if (retrofit == null) {
            retrofit = build(context.getString(R.string.base_url));
        }
        return retrofit;
    }

    /**
     * Package-private so PointClient can reuse it; Retrofit rejects a base URL whose path does not
     * end in /.
     */
    static Retrofit build(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }
}
