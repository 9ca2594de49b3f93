// Stand-in for the vendor SDK class com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice (absent),
// written from its callers: a scan result, equal to another when both name the same device address.
package com.realsil.sdk.core.bluetooth.scanner;

import android.bluetooth.BluetoothDevice;

public class ExtendedBluetoothDevice {
    /** RSSI of a device that was not seen in a scan (a paired device). */
    public static final int NO_RSSI = -1000;

    public BluetoothDevice device;
    public String name;
    public int rssi;
    public boolean isBonded;
    public byte[] scanRecord;

    public ExtendedBluetoothDevice(BluetoothDevice device, String name, int rssi, boolean isBonded, byte[] scanRecord) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
        this.isBonded = isBonded;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return device == null ? null : device.getAddress();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof ExtendedBluetoothDevice) {
            String a = getAddress();
            return a != null && a.equals(((ExtendedBluetoothDevice) o).getAddress());
        }
        return o instanceof BluetoothDevice && device != null && device.equals(o);
    }

    @Override
    public int hashCode() {
        String a = getAddress();
        return a == null ? 0 : a.hashCode();
    }

    @Override
    public String toString() {
        return "ExtendedBluetoothDevice{" + getAddress() + ", name=" + name + ", rssi=" + rssi + ", bonded=" + isBonded + "}";
    }
}
