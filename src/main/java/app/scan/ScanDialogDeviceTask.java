package app.scan;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.support.scanner.ScannerDialogFragment;

/**
 * Captures the device at construction and hands exactly that device to f.b whenever the task runs,
 * for the dialog fragment.
 */
public final class ScanDialogDeviceTask implements Runnable {
    public final ScannerDialogFragment.b callback;
    public final ExtendedBluetoothDevice device;

    @Override
    public final void run() {
        this.callback.this$0.f.b(this.device);
    }

    public ScanDialogDeviceTask(ScannerDialogFragment.b scanCallback, ExtendedBluetoothDevice extendedBluetoothDevice) {
        this.callback = scanCallback;
        this.device = extendedBluetoothDevice;
    }
}
