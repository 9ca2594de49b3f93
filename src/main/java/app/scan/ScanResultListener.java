/*
 * Handles a device click in the scanner activity by marking it finished, stopping the scan and
 * returning the selection as the activity result. The Intent carries the device, the raw record,
 * the HOGP flag and, when the record parses, the local name. setResult precedes finish() so the
 * result is attached when the activity closes.
 */
package app.scan;

import android.app.Activity;
import android.content.Intent;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord;
import com.realsil.sdk.core.bluetooth.utils.BluetoothUuid;
import com.realsil.sdk.support.scanner.ScannerActivity;
import com.realsil.sdk.support.scanner.ScannerDeviceAdapter;

/**
 * Ends the activity with RESULT_OK. "device" and "scanRecord" are always set. "localName" is
 * set only when the record parses.
 */
public class ScanResultListener implements ScannerDeviceAdapter.OnDeviceClickListener {
    public final ScannerActivity activity;

    public ScanResultListener(ScannerActivity scannerActivity) {
        this.activity = scannerActivity;
    }

    @Override
    public void onDeviceClick(ExtendedBluetoothDevice extendedBluetoothDevice) {
        // Set before scanDevice(false), so the flag already reads true for anything that call sets
        // off.
        this.activity.finished = true;
        this.activity.scannerPresenter.scanDevice(false);
        Intent intent = new Intent();
        intent.putExtra("device", extendedBluetoothDevice.device);
        intent.putExtra("scanRecord", extendedBluetoothDevice.scanRecord);
        SpecScanRecord scanRecord = SpecScanRecord.parseFromBytes(extendedBluetoothDevice.scanRecord);
        // Defaults to false, so device_hogp is written even when parsing fails or no service UUID
        // list is present.
        boolean hogp = false;
        if (scanRecord != null) {
            if (scanRecord.getServiceUuids() != null) {
                // True only when the parsed service UUID list contains the HOGP UUID.
                hogp = scanRecord.getServiceUuids().contains(BluetoothUuid.HOGP);
            }
            intent.putExtra("localName", scanRecord.getDeviceName());
        }
        intent.putExtra("device_hogp", hogp);
        this.activity.setResult(Activity.RESULT_OK, intent);
        this.activity.finish();
    }
}
