package com.welvolor.android.utils;

import android.util.Log;

/**
 * SDK log. Each line starts with the calling class and method, so an empty message still tells
 * where it came from.
 */
public class BRLogger {
    private static final String TAG = "BRSDK";

    public static void d(String fmt, Object... args) {
        Log.d(TAG, message(fmt, args));
    }

    public static void w(Throwable t) {
        // Only the calling class and method are logged, with the throwable.
        Log.w(TAG, message(null), t);
    }

    public static void w(Throwable t, String fmt, Object... args) {
        Log.w(TAG, message(fmt, args), t);
    }

    public static void e(Throwable t) {
        Log.e(TAG, message(null), t);
    }

    public static void e(Throwable t, String fmt, Object... args) {
        Log.e(TAG, message(fmt, args), t);
    }

    private static String message(String fmt, Object... args) {
        // Frames: getStackTrace, message, the BRLogger method, then its caller.
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        String className = caller.getClassName();
        // Without args fmt is used as is, so a '%' in it is not parsed; an empty fmt gives empty
        // text.
        String text = BRUtils.isEmpty(fmt) ? "" : (BRUtils.isEmpty(args) ? fmt : String.format(fmt, args));
        // Only the simple class name stays: "com.a.Outer$Inner" shows as "Outer$Inner".
        return String.format("[%s.%s] %s", className.substring(className.lastIndexOf('.') + 1), caller.getMethodName(), text);
    }
}
