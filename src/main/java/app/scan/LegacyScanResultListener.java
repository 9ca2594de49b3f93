/*
 * Handles a device click in the legacy scanner activity by stopping the scan and returning the
 * selection as the activity result. The flag is set first, the scan is stopped next, and then the
 * Intent is built from the clicked device and its parsed scan record. setResult runs before
 * finish() so the result is attached when the activity closes.
 */
package app.scan;

import android.app.Activity;
import android.content.Intent;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord;
import com.realsil.sdk.core.bluetooth.utils.BluetoothUuid;
import com.realsil.sdk.support.scanner.LegacyScannerActivity;
import com.realsil.sdk.support.scanner.ScannerDeviceAdapter;

/**
 * Ends the activity with RESULT_OK. Unlike the other activity listeners, it calls
 * stopScan() rather than scanDevice(false).
 */
public class LegacyScanResultListener implements ScannerDeviceAdapter.OnDeviceClickListener {

    public final LegacyScannerActivity activity;

    public LegacyScanResultListener(LegacyScannerActivity legacyScannerActivity) {
        this.activity = legacyScannerActivity;
    }

    @Override
    public void onDeviceClick(ExtendedBluetoothDevice extendedBluetoothDevice) {
        // Starts false, so device_hogp is still defined when the record does not parse or has no
        // service UUID list.
        boolean hogp = false;
        this.activity.stopped = true;
        this.activity.presenter.stopScan();
        Intent intent = new Intent();
        intent.putExtra("device", extendedBluetoothDevice.device);
        intent.putExtra("scanRecord", extendedBluetoothDevice.scanRecord);
        // The raw bytes are already in the Intent, so the caller gets them even when this parse
        // returns null and localName is skipped.
        SpecScanRecord scanRecord = SpecScanRecord.parseFromBytes(extendedBluetoothDevice.scanRecord);
        if (scanRecord != null) {
            if (scanRecord.getServiceUuids() != null) {
                // Only true when the HOGP UUID appears among the parsed service UUIDs.
                hogp = scanRecord.getServiceUuids().contains(BluetoothUuid.HOGP);
            }
            intent.putExtra("localName", scanRecord.getDeviceName());
        }
        intent.putExtra("device_hogp", hogp);
        this.activity.setResult(Activity.RESULT_OK, intent);
        this.activity.finish();
    }
}
