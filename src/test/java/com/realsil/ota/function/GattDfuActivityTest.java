/*
 * Tests the GATT update screen as reached from the home list. openFromHome taps a channel button
 * and row 1 of the home list and builds the screen that tap started; pickDevice drives the scanner
 * for a result, feeds one LE scan result to every registered callback, taps it and returns the
 * scanner's result intent; connected chains screen, file and device in that order. Separate tests
 * cover a device without BLE, a full update to 100 percent, stopping mid-transfer, the work-mode
 * sheet and settings menu, a content-type sheet across recreation, and the file-check messages.
 */
package com.realsil.ota.function;

import static com.realsil.ota.function.HidOtaActivityTest.click;
import static com.realsil.ota.function.HidOtaActivityTest.device;
import static com.realsil.ota.function.HidOtaActivityTest.firmware;
import static com.realsil.ota.function.HidOtaActivityTest.idle;
import static com.realsil.ota.function.HidOtaActivityTest.pickFile;
import static com.realsil.ota.function.HidOtaActivityTest.upload;
import static com.realsil.ota.function.HidOtaActivityTest.uploadAndStop;
import static com.realsil.ota.function.HidOtaActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.realsil.ota.R;
import com.realsil.ota.ui.MainActivity;
import com.realsil.sdk.dfu.model.FileTypeInfo;
import com.realsil.sdk.dfu.support.settings.SettingsActivity;
import com.realsil.sdk.dfu.support.ui.SelectFileContentTypeFragment;
import com.realsil.sdk.dfu.support.ui.SelectWorkmodeFragment;
import com.realsil.sdk.dfu.support.view.ProgressView;
import com.realsil.sdk.support.scanner.ScannerActivity;
import com.realsil.sdk.support.view.SettingsItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;

import ota.ui.BluetoothFileIndicatorListener;
import ota.ui.DfuNameConsumer;

/** GATT OTA opened from the home list. */
@RunWith(RobolectricTestRunner.class)
public class GattDfuActivityTest {

    @Before
    public void prepare() throws Exception {
        // Shares HidOtaActivityTest's preparation, run on a fresh instance.
        new HidOtaActivityTest().setUp();
    }

    static String sub(Activity activity, int id) {
        // The view must be a SettingsItem with a subtitle set, else the cast or toString() throws.
        return ((SettingsItem) activity.findViewById(id)).getSubTitle().toString();
    }

    /** Taps the home list's function-test row of the channel and opens the screen it starts. */
    static <T extends Activity> T openFromHome(int channelFab, Class<T> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(channelFab).performClick();
        click(main.findViewById(R.id.mRecyclerView), 1);
        // Builds the next started activity from the home screen's own intent so any extras the row
        // put on it arrive.
        T activity = Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return activity;
    }

    /** Taps the device row; the LE scanner sees the device, it is picked and returned. */
    private static void pickDevice(GattDfuActivity activity) throws InterruptedException {
        activity.findViewById(R.id.mDeviceView).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Both the scanner class and request code 36 are pinned, so a change to either fails here.
        assertEquals(36, scan.requestCode);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan.intent).setup().get();
        idle();
        BluetoothDevice device = device("AA:BB:CC:00:00:01", "Remote", BluetoothClass.Device.Major.PERIPHERAL);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            // Per the platform ScanResult constructor this is rssi -50 with no scan record, for a
            // device with a PERIPHERAL major class.
            callback.onScanResult(1, new ScanResult(device, 1, 1, 0, 255, 127, -50, 0, null, 0L));
        }
        idle();
        click(scanner.findViewById(R.id.devices_list), 1);
        // Tapping the row must finish the scanner before its result intent is read.
        assertTrue(scanner.isFinishing());
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        // Waits until the screen has stored deviceInfo for the picked device.
        waitFor(() -> activity.deviceInfo != null);
    }

    private static GattDfuActivity connected(File file) throws Exception {
        GattDfuActivity activity = openFromHome(R.id.fabGatt, GattDfuActivity.class);
        pickFile(activity, file);
        pickDevice(activity);
        return activity;
    }

    @Test
    public void deviceWithoutBleClosesTheScreenWithoutAskingForBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Only create() is run: with LE unsupported the screen must finish there, and no activity
        // may be started for a result.
        GattDfuActivity activity = Robolectric.buildActivity(GattDfuActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void updateFromHomeRunsToSuccess() throws Exception {
        GattDfuActivity activity = openFromHome(R.id.fabGatt, GattDfuActivity.class);
        pickFile(activity, firmware("app_image.bin", 8192));
        assertEquals("app_image.bin", sub(activity, R.id.mFilePathView));
        // Tapping the file row opens the image info dialog, which must report the 8192-byte size
        // and the file name.
        activity.findViewById(R.id.mFilePathView).performClick();
        idle();
        assertEquals(8192, activity.binInfo.fileSize);
        SettingsItem imageName = activity.binInfoFragment.getDialog().findViewById(R.id.itemFileName);
        assertEquals("app_image.bin", imageName.getTitle().toString());
        activity.binInfoFragment.dismiss();

        pickDevice(activity);
        // The device row shows name / address with spaced slash, unlike the headset screen's
        // name/address.
        assertEquals("Remote / AA:BB:CC:00:00:01", sub(activity, R.id.mDeviceView));
        // the device's priority mode (silent) is taken without asking
        assertEquals(activity.getString(R.string.rtk_dfu_work_mode_silence), sub(activity, R.id.mWorkModeView));
        activity.findViewById(R.id.mDeviceView).performClick();
        idle();
        SettingsItem mac = activity.deviceInfoFragment.getDialog().findViewById(R.id.itemDeviceMac);
        assertEquals("AA:BB:CC:00:00:01", mac.getSubTitle().toString());
        activity.deviceInfoFragment.dismiss();

        // After the shared upload helper returns, the message view must be at 100 and
        // timeoutDialog must be open.
        upload(activity);
        assertEquals(100, ((ProgressView) activity.findViewById(R.id.mMessageView)).getProgress());
        assertTrue(activity.timeoutDialog.isShowing());
    }

    @Test
    public void stopDuringTransferStopsIt() throws Exception {
        // A 65536-byte (64 * 1024) image; after uploadAndStop the Upload button must be visible
        // again.
        GattDfuActivity activity = connected(firmware("big_image.bin", 64 * 1024));
        uploadAndStop(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnUpload).getVisibility());
    }

    @Test
    public void workModeRowOffersTheSupportedModesAndMenuOpensSettings() throws Exception {
        GattDfuActivity activity = connected(firmware("app_image.bin", 2048));
        activity.findViewById(R.id.mWorkModeView).performClick();
        idle();
        SelectWorkmodeFragment modes = (SelectWorkmodeFragment) activity.getSupportFragmentManager().findFragmentByTag("SelectWorkmodeFragment");
        // The sheet is found by its tag and lists exactly two modes; tapping the first sets work
        // mode 0, shown as Normal.
        assertEquals(2, modes.adapter.getItemCount());
        click(modes.recyclerView, 0);
        idle();
        assertEquals(0, activity.getDfuConfig().getOtaWorkMode());
        assertEquals("Normal", sub(activity, R.id.mWorkModeView));

        // The menu item is delivered directly and must start SettingsActivity.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void contentTypeSheetRecreatedWithoutItsListenerCloses() {
        ActivityController<GattDfuActivity> controller = Robolectric.buildActivity(GattDfuActivity.class).setup();
        ArrayList<FileTypeInfo> types = new ArrayList<>();
        types.add(new FileTypeInfo(0, "App"));
        types.add(new FileTypeInfo(1, "Data"));
        // A sheet with two content types and a listener bound to the current activity instance.
        SelectFileContentTypeFragment.getInstance(null, types, new BluetoothFileIndicatorListener(controller.get()))
                .show(controller.get().getSupportFragmentManager(), "SelectFileContentTypeFragment");
        idle();
        // recreate() destroys and rebuilds the activity; afterwards no fragment with the sheet's
        // tag may remain.
        controller.recreate();
        idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("SelectFileContentTypeFragment"));
    }

    @Test
    public void fileChecksShowTheirVerdictOnTheFileRow() throws Exception {
        GattDfuActivity activity = openFromHome(R.id.fabGatt, GattDfuActivity.class);
        // the empty file through the picker, a missing one through the consumer the picker ends in
        pickFile(activity, firmware("empty.bin", 0));
        // A 0-byte file is rejected with code 0x1002 on the file row and leaves binInfo null.
        assertEquals("Image file check failed (0x1002)", sub(activity, R.id.mFilePathView));
        assertNull(activity.binInfo);
        // Calls the consumer directly with a path that does not exist; the row then shows error
        // 0x0401.
        new DfuNameConsumer(activity).accept("/sdcard/missing.bin");
        assertEquals("Error 0x0401", sub(activity, R.id.mFilePathView));
        // no device yet: the row says so and Upload stays off
        assertEquals(activity.getString(R.string.rtk_toast_no_device), sub(activity, R.id.mDeviceView));
        assertFalse(activity.findViewById(R.id.btnUpload).isEnabled());
    }
}
