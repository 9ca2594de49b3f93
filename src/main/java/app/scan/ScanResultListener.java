package app.scan;

import android.content.Intent;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord;
import com.realsil.sdk.core.bluetooth.utils.BluetoothUuid;
import com.realsil.sdk.support.scanner.ScannerActivity;
import com.realsil.sdk.support.scanner.ScannerDeviceAdapter;

/**
 * Ends the activity with RESULT_OK (-1). "device" and "scanRecord" are always set. "localName" is
 * set only when the record parses.
 */
public class ScanResultListener implements ScannerDeviceAdapter.OnDeviceClickListener {
    public final ScannerActivity activity;

    public ScanResultListener(ScannerActivity scannerActivity) {
        this.activity = scannerActivity;
    }

    @Override
    public void onDeviceClick(ExtendedBluetoothDevice extendedBluetoothDevice) {
        this.activity.finished = true;
        this.activity.scannerPresenter.scanDevice(false);
        Intent intent = new Intent();
        intent.putExtra("device", extendedBluetoothDevice.device);
        intent.putExtra("scanRecord", extendedBluetoothDevice.scanRecord);
        SpecScanRecord parseFromBytes = SpecScanRecord.parseFromBytes(extendedBluetoothDevice.scanRecord);
        // Defaults to false, so device_hogp is always present even when the record does not parse
        // or lists no service UUIDs.
        boolean z = false;
        if (parseFromBytes != null) {
            if (parseFromBytes.getServiceUuids() != null) {
                z = parseFromBytes.getServiceUuids().contains(BluetoothUuid.HOGP);
            }
            intent.putExtra("localName", parseFromBytes.getDeviceName());
        }
        intent.putExtra("device_hogp", z);
        this.activity.setResult(-1, intent);
        this.activity.finish();
    }
}
