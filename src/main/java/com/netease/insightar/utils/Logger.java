/*
 * Wraps android.util.Log with a minimum level. Info messages also need the enabled flag and get a
 * -ar- prefix, while error messages are gated only by the level.
 */
package com.netease.insightar.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = Logger.class.getSimpleName();

    private static int logLevel = Log.VERBOSE;
    private static boolean enabled = true;


    public static void info(String tag, String msg) {
        if (enabled && Log.INFO >= logLevel) {
            Log.i(tag, "-ar- " + msg);
        }
    }

    public static void error(String tag, String msg) {
        if (Log.ERROR >= logLevel) {
            Log.e(tag, msg);
        }
    }
}
