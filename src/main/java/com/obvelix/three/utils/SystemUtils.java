/*
 * Reads the app's versionCode from PackageManager, the number HttpUtil sends as the versionCode
 * header; a package that can't be found is logged and read as 0.
 */
package com.obvelix.three.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class SystemUtils {
    /**
     * The app's versionCode, 0 when the package can't be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
