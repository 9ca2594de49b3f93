// Stand-in for the vendor SDK class com.realsil.sdk.core.bluetooth.scanner.ScannerCallback (absent), written from
// its callers. Scan state 2 means scanning, 0 means idle.
package com.realsil.sdk.core.bluetooth.scanner;

public abstract class ScannerCallback {
    public void onNewDevice(ExtendedBluetoothDevice device) {
    }

    public void onScanStateChanged(int state) {
    }

    /** A scan has just started: the list can be reset to the paired devices. */
    public void onAutoScanTrigger() {
    }
}
