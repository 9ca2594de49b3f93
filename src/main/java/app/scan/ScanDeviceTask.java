package app.scan;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.support.scanner.ScannerActivity;

/**
 * The device is fixed at construction, so the task always passes that same device to n.b, however
 * late it runs.
 */
public final class ScanDeviceTask implements Runnable {

    public final ScannerActivity.c callback;

    public final ExtendedBluetoothDevice device;

    public ScanDeviceTask(ScannerActivity.c scanCallback, ExtendedBluetoothDevice extendedBluetoothDevice) {
        this.callback = scanCallback;
        this.device = extendedBluetoothDevice;
    }

    @Override
    public final void run() {
        this.callback.this$0.n.b(this.device);
    }
}
