package app.scan;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.support.scanner.ScannerActivity;

/**
 * The device is fixed at construction, so the task always passes that same device to the device adapter, however
 * late it runs.
 */
public final class ScanDeviceTask implements Runnable {

    public final ScannerActivity activity;

    public final ExtendedBluetoothDevice device;

    public ScanDeviceTask(ScannerActivity scanActivity, ExtendedBluetoothDevice extendedBluetoothDevice) {
        this.activity = scanActivity;
        this.device = extendedBluetoothDevice;
    }

    @Override
    public final void run() {
        this.activity.deviceAdapter.addOrUpdateDevice(this.device);
    }
}
