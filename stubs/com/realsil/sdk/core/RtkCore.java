// Stand-in for the vendor SDK class com.realsil.sdk.core.RtkCore (absent), written from its callers.
package com.realsil.sdk.core;

import android.content.Context;

import com.realsil.sdk.core.logger.ZLogger;

public class RtkCore {
    public static boolean DEBUG = false;
    public static boolean VDBG = false;

    public static void initialize(Context context, RtkConfigure configure) {
        if (configure == null) return;
        DEBUG = configure.debugEnabled;
        ZLogger.LOG_ENABLED = configure.printLog;
        ZLogger.TAG = configure.logTag;
        ZLogger.GLOBAL_LOG_LEVEL = configure.globalLogLevel;
    }
}
