/*
 * Writes debug-level lines under one fixed tag only while debug is true. The flag is public and
 * static, so setting it anywhere changes logging for every caller.
 */
package com.fm.openinstall.util;

import android.util.Log;

/**
 * 日志输出，只在 debug 开启时打印
 *
 */
public final class Logger {

    private static final String TAG = "OpenInstall";

    public static boolean debug = false;

    public static void log(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }
}
