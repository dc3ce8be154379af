package ru.quarorel.dpsorder.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log; analytics tracking logs through it as well.
 */
public final class Logger {

    private Logger() {
    }

    public static void w(String tag, Throwable t) {
        Log.w(tag, t);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
