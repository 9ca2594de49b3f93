/*
 * Holds process-wide debug flags, which start from the build's DEBUG value, and the library's
 * initialize entry point. initialize sets up QualityPrefHelper with the given context and then
 * RtkBluetoothManager, in that order.
 */
package com.realsil.sdk.dfu.quality;

import android.content.Context;

import com.realsil.sdk.core.bluetooth.RtkBluetoothManager;
import com.realsil.sdk.dfu.quality.settings.QualityPrefHelper;

public final class DfuQualitySDK {

    public static boolean dbg = BuildConfig.DEBUG;

    public static boolean vdbg = BuildConfig.DEBUG;

    public final static DfuQualitySDK INSTANCE = new DfuQualitySDK();
    
    public final boolean getDBG() {
        return dbg;
    }

    public final boolean getVDBG() {
        return vdbg;
    }

    public static void setDBG(boolean dbg) {
        DfuQualitySDK.dbg = dbg;
    }

    /**
     * An instance method that writes the static flag, so a call through INSTANCE changes verbose
     * logging for every caller.
     */
    public final void setVDBG(boolean vdbg) {
        DfuQualitySDK.vdbg = vdbg;
    }

    public static void initialize(Context context){
        QualityPrefHelper.Companion.initialize(context);
        //初始化蓝牙DFU资源
        RtkBluetoothManager.initial(context);

    }

}
