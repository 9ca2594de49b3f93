// Stand-in for the vendor SDK class com.realsil.sdk.core.bluetooth.RtkBluetoothManagerCallback (absent),
// written from its callers.
package com.realsil.sdk.core.bluetooth;

import android.bluetooth.BluetoothDevice;

public abstract class RtkBluetoothManagerCallback {
    /** Adapter state changes (BluetoothAdapter.STATE_*); the device is null. */
    public void onBluetoothStateChaned(BluetoothDevice device, int state) {
    }

    /** Bond state changes (BluetoothDevice.BOND_*). */
    public void onBondStateChanged(BluetoothDevice device, int bondState) {
    }
}
