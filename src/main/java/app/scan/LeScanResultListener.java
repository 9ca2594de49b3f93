/*
 * Handles a device click in the LE scanner activity by stopping the scan and handing the selection
 * back to the caller as the activity result. The stop flag and the scan stop come first. The
 * Intent extras are filled next, and setResult precedes finish() so the result is in place when
 * the activity closes.
 */
package app.scan;

import android.app.Activity;
import android.content.Intent;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord;
import com.realsil.sdk.core.bluetooth.utils.BluetoothUuid;
import com.realsil.sdk.support.scanner.LeScannerActivity;
import com.realsil.sdk.support.scanner.ScannerDeviceAdapter;

/**
 * Ends the activity with RESULT_OK and an Intent carrying the chosen device, its raw scan
 * record, and HOGP and name details when the record parses.
 */
public class LeScanResultListener implements ScannerDeviceAdapter.OnDeviceClickListener {
    public final LeScannerActivity activity;

    public LeScanResultListener(LeScannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDeviceClick(ExtendedBluetoothDevice device) {
        // The flag is set before scanDevice(false), so it already reads true for anything that
        // call sets off.
        this.activity.stopped = true;
        this.activity.presenter.scanDevice(false);
        Intent result = new Intent();
        result.putExtra("device", device.device);
        boolean bHogp = false;
        result.putExtra("scanRecord", device.scanRecord);
        // A null parse leaves localName out entirely, while device_hogp is still written as false;
        // a record with a name but no service UUID list gives localName set and device_hogp false.
        SpecScanRecord scanRecord = SpecScanRecord.parseFromBytes(device.scanRecord);
        if (scanRecord != null) {
            if (scanRecord.getServiceUuids() != null) {
                // Only true when the HOGP UUID appears in the parsed service UUID list.
                bHogp = scanRecord.getServiceUuids().contains(BluetoothUuid.HOGP);
            }
            result.putExtra("localName", scanRecord.getDeviceName());
        }
        result.putExtra("device_hogp", bHogp);
        this.activity.setResult(Activity.RESULT_OK, result);
        this.activity.finish();
    }
}
