// Stand-in for the vendor SDK class com.realsil.sdk.dfu.utils.GattDfuAdapter (absent), written from its callers: DFU of
// an LE GATT device.
package com.realsil.sdk.dfu.utils;

import android.content.Context;

public class GattDfuAdapter extends BluetoothDfuAdapter {
    private static volatile GattDfuAdapter instance;

    private GattDfuAdapter(Context context) {
        super(context, 5, 0);
    }

    public static synchronized GattDfuAdapter getInstance(Context context) {
        if (instance == null) instance = new GattDfuAdapter(context);
        return instance;
    }
}
