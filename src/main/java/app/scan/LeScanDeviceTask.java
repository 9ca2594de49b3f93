package app.scan;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.support.scanner.LeScannerActivity;

/**
 * The device is fixed at construction, so the task always passes that same device to n.b, however
 * late it runs.
 */
public final class LeScanDeviceTask implements Runnable {
    public final LeScannerActivity.c callback;
    public final ExtendedBluetoothDevice device;

    @Override
    public final void run() {
        this.callback.this$0.n.b(this.device);
    }

    public LeScanDeviceTask(LeScannerActivity.c scanCallback, ExtendedBluetoothDevice extendedBluetoothDevice) {
        this.callback = scanCallback;
        this.device = extendedBluetoothDevice;
    }
}
