// Stand-in for the vendor SDK class com.realsil.sdk.bbpro.core.transportlayer.TransportLayerCallback (absent),
// written from its callers.
package com.realsil.sdk.bbpro.core.transportlayer;

import android.bluetooth.BluetoothDevice;

public abstract class TransportLayerCallback {
    /** @param state 512 connected, 0 disconnected */
    public void onConnectionStateChanged(BluetoothDevice device, boolean connected, int state) {
    }

    public void onDataReceive(TransportLayerPacket packet) {
    }

    public void onAckReceive(AckPacket ackPacket) {
    }

    public void onError(int errorCode) {
    }
}
