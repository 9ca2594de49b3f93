package app.scan;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.support.scanner.LegacyScannerActivity;

/**
 * Holds the device given at construction. Running the task later still passes exactly that device
 * to m.b.
 */
public final class LegacyScanDeviceTask implements Runnable {

    public final LegacyScannerActivity.b callback;

    public final ExtendedBluetoothDevice device;

    public LegacyScanDeviceTask(LegacyScannerActivity.b scanCallback, ExtendedBluetoothDevice extendedBluetoothDevice) {
        this.callback = scanCallback;
        this.device = extendedBluetoothDevice;
    }

    @Override
    public final void run() {
        this.callback.this$0.m.b(this.device);
    }
}
