package app.scan;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.support.scanner.LeScannerActivity;

/**
 * The device is fixed at construction, so the task always passes that same device to the device adapter, however
 * late it runs.
 */
public final class LeScanDeviceTask implements Runnable {
    public final LeScannerActivity activity;
    public final ExtendedBluetoothDevice device;

    @Override
    public final void run() {
        this.activity.deviceAdapter.addOrUpdateDevice(this.device);
    }

    public LeScanDeviceTask(LeScannerActivity scanActivity, ExtendedBluetoothDevice extendedBluetoothDevice) {
        this.activity = scanActivity;
        this.device = extendedBluetoothDevice;
    }
}
