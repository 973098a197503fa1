/*
 * Reads one string from the default SharedPreferences, giving "" rather than null for a missing
 * key, so callers can test isEmpty().
 */
package com.obvelix.three.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceUtil {
    /**
     * Reads the app's default SharedPreferences; "" when the key is absent.
     */
    public static String getString(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }
}
