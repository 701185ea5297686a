/*
 * Sends every message through print, which applies the debug gate and writes with Log.println. The
 * named methods only choose a priority and a tag, either the fixed TAG or the context's class
 * name.
 */
package com.torderio.android.core.util;

import android.content.Context;
import android.util.Log;

import com.torderio.android.BuildFlags;

/**
 * The SDK's log. Debug and verbose lines are written only while BuildFlags.DEBUG is set; info and
 * error lines always. Calls given a Context are tagged with its class name.
 */
public final class Logger {

    private static final String TAG = "TordeRioSDK";

    private static void print(int priority, String tag, String message) {
        // Priorities rise from VERBOSE to ERROR, so INFO and above always pass, while VERBOSE and
        // DEBUG need BuildFlags.DEBUG.
        if (priority >= Log.INFO || BuildFlags.DEBUG) {
            // String.valueOf makes a null message print as "null" instead of failing in
            // Log.println.
            Log.println(priority, tag, String.valueOf(message));
        }
    }

    private static String tag(Context context) {
        // Uses the simple class name, such as an activity's; an anonymous class gives an empty
        // tag.
        return context.getClass().getSimpleName();
    }

    public static void debug(String message) {
        print(Log.DEBUG, TAG, message);
    }

    public static void debug(Context context, String message) {
        print(Log.DEBUG, tag(context), message);
    }

    public static void log(String message) {
        debug(message);
    }

    public static void log(Context context, String message) {
        debug(context, message);
    }

    public static void logDebug(Context context, String message) {
        debug(context, message);
    }

    public static void verbose(String message) {
        print(Log.VERBOSE, TAG, message);
    }

    public static void info(Context context, String message) {
        print(Log.INFO, tag(context), message);
    }

    public static void logInfo(Context context, String message) {
        info(context, message);
    }

    public static void logEvent(Context context, String message) {
        info(context, message);
    }

    public static void logRequest(Context context, String message) {
        info(context, message);
    }

    public static void error(String message) {
        print(Log.ERROR, TAG, message);
    }

}
