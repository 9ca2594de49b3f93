// Stand-in for the vendor SDK class com.realsil.sdk.dfu.utils.UsbGattDfuAdapter (absent), written from its callers:
// DFU of a device behind a USB GATT dongle; the address is the USB device name.
package com.realsil.sdk.dfu.utils;

import android.content.Context;

import com.realsil.sdk.dfu.internal.base.DfuTarget;

public class UsbGattDfuAdapter extends DfuAdapter {
    private static volatile UsbGattDfuAdapter instance;

    private UsbGattDfuAdapter(Context context) {
        super(context);
    }

    public static synchronized UsbGattDfuAdapter getInstance(Context context) {
        if (instance == null) instance = new UsbGattDfuAdapter(context);
        return instance;
    }

    @Override
    protected DfuTarget getTarget(String address) {
        return DfuTarget.get(address, true, 5, 0);
    }
}
