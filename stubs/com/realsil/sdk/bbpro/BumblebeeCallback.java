// Stand-in for the vendor SDK class com.realsil.sdk.bbpro.BumblebeeCallback (absent), written from its callers.
package com.realsil.sdk.bbpro;

import android.bluetooth.BluetoothDevice;

import com.realsil.sdk.bbpro.model.DeviceInfo;

public abstract class BumblebeeCallback {
    /** @param state 0 disconnected, 512 connected */
    public void onConnectionStateChanged(BluetoothDevice device, int connectType, int state) {
    }

    public void onServiceConnectionStateChanged(boolean connected) {
    }

    /** @param mask 4: the LE address is known */
    public void onDeviceInfoChanged(DeviceInfo deviceInfo, int mask) {
    }

    /** @param opcode 4: the LE advertising trigger */
    public void onAckReceived(int opcode, byte status) {
    }
}
