package com.realsil.sdk.dfu.support;

import android.bluetooth.BluetoothDevice;

/**
 * What an OTA screen does for its adapter: set up, start the run, answer a pending image
 * activation and connect to a device.
 */
public interface IOtaListener {
    void initialize();

    void startOtaProcess();

    void onPendingActiveImage();

    void connectRemoteDevice(BluetoothDevice device, boolean isLeScanner);
}
