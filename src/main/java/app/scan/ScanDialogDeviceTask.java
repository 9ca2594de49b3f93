package app.scan;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.support.scanner.ScannerDialogFragment;

/**
 * Captures the device at construction and hands exactly that device to the adapter whenever the task runs,
 * for the dialog fragment.
 */
public final class ScanDialogDeviceTask implements Runnable {
    public final ScannerDialogFragment fragment;
    public final ExtendedBluetoothDevice device;

    @Override
    public final void run() {
        this.fragment.deviceAdapter.addOrUpdateDevice(this.device);
    }

    public ScanDialogDeviceTask(ScannerDialogFragment scanFragment, ExtendedBluetoothDevice extendedBluetoothDevice) {
        this.fragment = scanFragment;
        this.device = extendedBluetoothDevice;
    }
}
