package app.scan;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.support.scanner.LegacyScannerActivity;

/**
 * Holds the device given at construction. Running the task later still passes exactly that device
 * to the device adapter.
 */
public final class LegacyScanDeviceTask implements Runnable {

    public final LegacyScannerActivity activity;

    public final ExtendedBluetoothDevice device;

    public LegacyScanDeviceTask(LegacyScannerActivity scanActivity, ExtendedBluetoothDevice extendedBluetoothDevice) {
        this.activity = scanActivity;
        this.device = extendedBluetoothDevice;
    }

    @Override
    public final void run() {
        this.activity.deviceAdapter.addOrUpdateDevice(this.device);
    }
}
