// Stand-in for the vendor SDK class com.realsil.sdk.dfu.utils.HidDfuAdapter (absent), written from its callers: DFU of
// an LE HID device.
package com.realsil.sdk.dfu.utils;

import android.content.Context;

public class HidDfuAdapter extends BluetoothDfuAdapter {
    private static volatile HidDfuAdapter instance;

    private HidDfuAdapter(Context context) {
        super(context, 5, 0);
    }

    public static synchronized HidDfuAdapter getInstance(Context context) {
        if (instance == null) instance = new HidDfuAdapter(context);
        return instance;
    }
}
