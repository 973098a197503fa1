/*
 * Builds the productId and versionCode headers that the API calls share, and turns a throwable
 * into a short reason text.
 */
package com.obvelix.three.utils;

import android.content.Context;

import java.util.HashMap;

public class HttpUtil {
    /**
     * The common header map of the API calls; the server reads versionCode to answer /upgrade.
     */
    public static HashMap<String, String> getHeader(Context context, String productId) {
        HashMap<String, String> header = new HashMap<>();
        header.put("productId", productId);
        // Sent as decimal text, for example "3"; "0" when the package can't be read.
        header.put("versionCode", "" + SystemUtils.getVersionCode(context));
        return header;
    }

    /**
     * The short reason that follows an error string from res/, for example "HTTP 500 Server Error".
     */
    public static String getErrorMsg(Throwable throwable) {
        String msg = throwable.getMessage();
        // Falls back to the class's simple name, for example SocketTimeoutException, so the result
        // is never null.
        return msg == null ? throwable.getClass().getSimpleName() : msg;
    }
}
