// Stand-in for the vendor SDK class com.realsil.sdk.core.logger.ZLogger (absent), written from its callers.
package com.realsil.sdk.core.logger;

import android.util.Log;

public class ZLogger {
    public static boolean LOG_ENABLED = true;
    /** The lowest android.util.Log priority that is printed (2 = VERBOSE). */
    public static int GLOBAL_LOG_LEVEL = Log.VERBOSE;
    public static String TAG = "Realtek";

    private static void log(int priority, String msg) {
        if (!LOG_ENABLED || priority < GLOBAL_LOG_LEVEL) return;
        Log.println(priority, TAG, String.valueOf(msg));
        WriteLog w = WriteLog.getInstance();
        if (w != null) w.write(priority, TAG, msg);
    }

    public static void v(String msg) { log(Log.VERBOSE, msg); }
    public static void d(String msg) { log(Log.DEBUG, msg); }
    public static void i(String msg) { log(Log.INFO, msg); }
    public static void w(String msg) { log(Log.WARN, msg); }
    public static void e(String msg) { log(Log.ERROR, msg); }

    public static void v(boolean enabled, String msg) { if (enabled) v(msg); }
    public static void d(boolean enabled, String msg) { if (enabled) d(msg); }
    public static void w(boolean enabled, String msg) { if (enabled) w(msg); }
    public static void e(boolean enabled, String msg) { if (enabled) e(msg); }
}
