/*
 * Static wrappers over android.util.Log; severe and error both log at error level, so their output
 * is identical, including in Robolectric's ShadowLog.
 */
package com.apptimize;

public class Log {

    public static void verbose(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void info(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, msg, t);
    }

    public static void severe(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, msg, t);
    }
}
