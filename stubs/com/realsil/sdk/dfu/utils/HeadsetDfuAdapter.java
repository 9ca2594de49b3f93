// Stand-in for the vendor SDK class com.realsil.sdk.dfu.utils.HeadsetDfuAdapter (absent), written from its callers: DFU of
// a headset (SPP) device of IC type 11, the type HeadsetOtaActivity loads its images for.
package com.realsil.sdk.dfu.utils;

import android.content.Context;

public class HeadsetDfuAdapter extends BluetoothDfuAdapter {
    private static volatile HeadsetDfuAdapter instance;

    private HeadsetDfuAdapter(Context context) {
        super(context, 11, 17);
    }

    public static synchronized HeadsetDfuAdapter getInstance(Context context) {
        if (instance == null) instance = new HeadsetDfuAdapter(context);
        return instance;
    }

    private int mode;

    /** 0 normal, 1 the QC build. */
    public void setMode(int mode) {
        this.mode = mode;
    }
}
