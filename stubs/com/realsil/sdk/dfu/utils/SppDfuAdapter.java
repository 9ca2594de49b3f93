// Stand-in for the vendor SDK class com.realsil.sdk.dfu.utils.SppDfuAdapter (absent), written from its callers: DFU of
// an SPP (BR/EDR) device.
package com.realsil.sdk.dfu.utils;

import android.content.Context;

public class SppDfuAdapter extends BluetoothDfuAdapter {
    private static volatile SppDfuAdapter instance;

    private SppDfuAdapter(Context context) {
        super(context, 4, 17);
    }

    public static synchronized SppDfuAdapter getInstance(Context context) {
        if (instance == null) instance = new SppDfuAdapter(context);
        return instance;
    }

    private int mode;

    /** 0 normal, 1 the QC build. */
    public void setMode(int mode) {
        this.mode = mode;
    }
}
