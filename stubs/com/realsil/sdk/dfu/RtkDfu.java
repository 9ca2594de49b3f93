// Stand-in for the vendor SDK class com.realsil.sdk.dfu.RtkDfu (absent), written from its callers.
package com.realsil.sdk.dfu;

import android.content.Context;

public class RtkDfu {
    public static boolean DEBUG_ENABLE = false;
    public static boolean VDBG = false;

    public static void initialize(Context context, boolean debug) {
        DEBUG_ENABLE = debug;
        VDBG = debug;
    }
}
