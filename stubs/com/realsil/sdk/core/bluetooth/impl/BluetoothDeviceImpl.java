// Stand-in for the vendor SDK class com.realsil.sdk.core.bluetooth.impl.BluetoothDeviceImpl (absent), written from
// its callers: the hidden BluetoothDevice bond methods, reached by reflection.
package com.realsil.sdk.core.bluetooth.impl;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceImpl {

    public static boolean removeBond(BluetoothDevice device) {
        return invoke(device, "removeBond");
    }

    public static boolean cancelBondProcess(BluetoothDevice device) {
        return invoke(device, "cancelBondProcess");
    }

    private static boolean invoke(BluetoothDevice device, String name) {
        if (device == null) return false;
        try {
            Object r = BluetoothDevice.class.getMethod(name).invoke(device);
            return r instanceof Boolean && (Boolean) r;
        } catch (Exception e) {
            return false;
        }
    }
}
