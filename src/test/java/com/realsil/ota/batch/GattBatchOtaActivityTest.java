/*
 * One scenario drives the batch screen through a scan, a file pick and two upload rounds. Scan
 * results are pushed straight into every registered LE scan callback, and upload() sets the
 * checkboxes to exactly the wanted rows before pressing Upload and waiting for processing to end.
 * The second round runs after the file is deleted and checks the failed state, the toast and that
 * the screen stays open.
 */
package com.realsil.ota.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.realsil.ota.function.HidOtaActivityTest.firmware;
import static com.realsil.ota.function.HidOtaActivityTest.idle;
import static com.realsil.ota.function.HidOtaActivityTest.laidOut;
import static com.realsil.ota.function.HidOtaActivityTest.pickFile;
import static com.realsil.ota.function.HidOtaActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.realsil.ota.R;
import com.realsil.sdk.dfu.batch.BatchDfuManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import common.DeviceItem;

/** Batch OTA: scanned devices, two selected and updated, a third fails once the file is gone. */
@RunWith(RobolectricTestRunner.class)
public class GattBatchOtaActivityTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Clears the static manager so one left over from an earlier test in the same JVM is not
        // reused.
        BatchDfuManager.instance = null;
    }

    private static void upload(GattBatchOtaActivity activity, RecyclerView list, int... rows) throws Exception {
        // Child views exist only after layout; index i stands for both child view i and
        // devices.get(i), which holds while every row is on screen.
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            boolean pick = false;
            // pick is true when i is one of the wanted rows, e.g. rows {0, 2} over three rows give
            // true, false, true.
            for (int row : rows) pick |= row == i;
            // The checkbox is tapped only when its state differs, so rows ticked in an earlier
            // round are unticked.
            if (activity.deviceAdapter.devices.get(i).selected != pick) list.getChildAt(i).findViewById(R.id.checkbox).performClick();
        }
        activity.findViewById(R.id.btnUpload).performClick();
        // Upload works asynchronously; the round counts as over once isOtaProcessing turns false.
        assertTrue(waitFor(() -> !activity.isOtaProcessing()));
    }

    @Test
    public void updatesSelectedDevicesAndFailsWithoutFile() throws Exception {
        GattBatchOtaActivity activity = Robolectric.buildActivity(GattBatchOtaActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GattBatchOtaActivity.class)).setup().get();
        activity.findViewById(R.id.btnStartScan).performClick();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String[] names = {"RealTekDfu-1", "Phone", "RealTekDfu-2", "RealTekDfu-3"};
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            for (int i = 0; i < names.length; i++) {
                BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:00:00:0" + i);
                shadowOf(device).setName(names[i]);
                // Per the platform ScanResult constructor the device reports rssi -60 and no scan
                // record; every registered callback gets all four results.
                callback.onScanResult(1, new ScanResult(device, 1, 1, 0, 255, 127, -60, 0, null, 0L));
            }
        }
        idle();
        // Four results give three rows; the later toast naming ...:02 for row 1 shows the Phone
        // result is left out and scan order is kept.
        assertEquals(3, activity.deviceAdapter.getItemCount());
        RecyclerView list = activity.findViewById(R.id.devicesList);

        File file = firmware("batch.bin", 20000);
        pickFile(activity, file);
        assertTrue(activity.findViewById(R.id.btnUpload).isEnabled());

        upload(activity, list, 0, 2);
        laidOut(list);
        for (int row : new int[]{0, 2}) {
            // Selected rows 0 and 2 must end in state 258 with the progress bar at 100, while
            // unselected row 1 stays at 0.
            assertEquals(258, activity.deviceAdapter.devices.get(row).state);
            assertEquals(100, ((ProgressBar) list.getChildAt(row).findViewById(R.id.progressBar)).getProgress());
        }
        assertEquals(0, activity.deviceAdapter.devices.get(1).state);

        assertTrue(file.delete());
        // With batch.bin deleted, only row 1 (AA:BB:CC:00:00:02) is sent, and it must fail.
        upload(activity, list, 1);
        assertEquals(DeviceItem.STATE_FAILED, activity.deviceAdapter.devices.get(1).state);
        assertEquals(activity.getString(R.string.text_batch_ota_failed, "AA:BB:CC:00:00:02"), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
