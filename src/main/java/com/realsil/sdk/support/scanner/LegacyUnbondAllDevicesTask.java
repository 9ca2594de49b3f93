/*
 * Calls unBondAllDevices on the RtkBluetoothManager singleton; the legacy scanner menu runs it on
 * its own thread.
 */
package com.realsil.sdk.support.scanner;

import com.realsil.sdk.core.bluetooth.RtkBluetoothManager;

public class LegacyUnbondAllDevicesTask implements Runnable {
    @Override
    public void run() {
        RtkBluetoothManager.getInstance().unBondAllDevices();
    }
}
