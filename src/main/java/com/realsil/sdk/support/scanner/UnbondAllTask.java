/*
 * Asks RtkBluetoothManager to remove every bond; the scanner runs it on its own thread.
 */
package com.realsil.sdk.support.scanner;

import com.realsil.sdk.core.bluetooth.RtkBluetoothManager;

public class UnbondAllTask implements Runnable {
    @Override
    public void run() {
        RtkBluetoothManager.getInstance().unBondAllDevices();
    }
}
