package app.scan;

import android.content.Intent;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord;
import com.realsil.sdk.core.bluetooth.utils.BluetoothUuid;
import com.realsil.sdk.support.scanner.LegacyScannerActivity;
import com.realsil.sdk.support.scanner.ScannerDeviceAdapter;

/**
 * Ends the activity with RESULT_OK (-1). Unlike the other activity listeners, it calls
 * stopScan() rather than scanDevice(false).
 */
public class LegacyScanResultListener implements ScannerDeviceAdapter.OnDeviceClickListener {

    public final LegacyScannerActivity activity;

    public LegacyScanResultListener(LegacyScannerActivity legacyScannerActivity) {
        this.activity = legacyScannerActivity;
    }

    @Override
    public void onDeviceClick(ExtendedBluetoothDevice extendedBluetoothDevice) {
        // HOGP flag. It stays false when the record does not parse or has no service UUID list.
        boolean z = false;
        this.activity.stopped = true;
        this.activity.presenter.stopScan();
        Intent intent = new Intent();
        intent.putExtra("device", extendedBluetoothDevice.device);
        intent.putExtra("scanRecord", extendedBluetoothDevice.scanRecord);
        SpecScanRecord parseFromBytes = SpecScanRecord.parseFromBytes(extendedBluetoothDevice.scanRecord);
        if (parseFromBytes != null) {
            if (parseFromBytes.getServiceUuids() != null) {
                z = parseFromBytes.getServiceUuids().contains(BluetoothUuid.HOGP);
            }
            // localName is present only when the scan record parses, so readers must allow for a
            // missing extra.
            intent.putExtra("localName", parseFromBytes.getDeviceName());
        }
        intent.putExtra("device_hogp", z);
        this.activity.setResult(-1, intent);
        this.activity.finish();
    }
}
