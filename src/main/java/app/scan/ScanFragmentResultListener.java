package app.scan;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.support.scanner.ScannerDeviceAdapter;
import com.realsil.sdk.support.scanner.ScannerFragment;

import java.util.Objects;

/**
 * Builds no Intent and sets no result. A selection here only calls scanDevice(false) on the
 * fragment.
 */
public class ScanFragmentResultListener implements ScannerDeviceAdapter.OnDeviceClickListener {

    public final ScannerFragment fragment;

    public ScanFragmentResultListener(ScannerFragment scannerFragment) {
        this.fragment = scannerFragment;
    }

    @Override
    public void onDeviceClick(ExtendedBluetoothDevice extendedBluetoothDevice) {
        this.fragment.presenter.scanDevice(false);
        Objects.requireNonNull(this.fragment);
    }
}
