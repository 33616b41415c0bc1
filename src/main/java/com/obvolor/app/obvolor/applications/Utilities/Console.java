package com.obvolor.app.obvolor.applications.Utilities;

import android.util.Log;

/**
 * The app's log: writes to android.util.Log while LOGGING_ENABLED is set.
 * A null message is logged as "null" (android.util.Log refuses null).
 */
public class Console {

    public static boolean LOGGING_ENABLED = false;

    public static void log(String tag, String message) {
        if (LOGGING_ENABLED) Log.v(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        if (LOGGING_ENABLED) Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        if (LOGGING_ENABLED) Log.i(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        if (LOGGING_ENABLED) Log.w(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        if (LOGGING_ENABLED) Log.e(tag, String.valueOf(message));
    }
}
