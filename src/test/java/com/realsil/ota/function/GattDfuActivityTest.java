package com.realsil.ota.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.realsil.ota.R;
import com.realsil.ota.ui.MainActivity;
import com.realsil.sdk.core.bluetooth.RtkBluetoothManager;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.settings.SettingsActivity;
import com.realsil.sdk.dfu.support.settings.SettingsHelper;
import com.realsil.sdk.dfu.support.ui.SelectWorkmodeFragment;
import com.realsil.sdk.dfu.support.view.ProgressView;
import com.realsil.sdk.dfu.utils.GattDfuAdapter;
import com.realsil.sdk.dfu.utils.SppDfuAdapter;
import com.realsil.sdk.support.scanner.ScannerActivity;
import com.realsil.sdk.support.view.SettingsItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import ota.ui.DfuNameConsumer;
import sdk.DfuSdk;
import settings.ScanSettingsPrefs;

/** Issue 5, and issue 9's return path: GATT OTA opened from the home list. */
@RunWith(RobolectricTestRunner.class)
public class GattDfuActivityTest {

    /** Binds the singletons to this test's application, turns Bluetooth on, installs a file manager. */
    @Before
    public void prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        DfuSdk.instance = new DfuSdk(app);
        SettingsHelper.instance = null;
        SettingsHelper.initialize(app);
        ScanSettingsPrefs.instance = new ScanSettingsPrefs(app, false);
        for (Class<?> c : new Class<?>[]{RtkBluetoothManager.class, GattDfuAdapter.class, SppDfuAdapter.class}) {
            java.lang.reflect.Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        RtkBluetoothManager.initial(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ComponentName files = new ComponentName("com.example.files", "com.example.files.Pick");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(files);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(files, filter);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in devices answer from worker threads: idle the main looper for up to 5 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2500 && !done.getAsBoolean(); i++) {
            Thread.sleep(2);
            idle();
        }
    }

    static String sub(Activity activity, int id) {
        return ((SettingsItem) activity.findViewById(id)).getSubTitle().toString();
    }

    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static BluetoothDevice device(String address, String name, int major) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(major);
        parcel.setDataPosition(0);
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
        return device;
    }

    static File firmware(String name, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < size; i++) out.write(i);
        }
        return file;
    }

    /** Taps the home list's function-test row of the channel and opens the screen it starts. */
    static <T extends Activity> T openFromHome(int channelFab, Class<T> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(channelFab).performClick();
        laidOut(main.findViewById(R.id.mRecyclerView)).getChildAt(1).performClick();
        T activity = Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return activity;
    }

    /** Taps the file row; the system picker answers with the file. */
    static void pickFile(Activity activity, File file) {
        activity.findViewById(R.id.mFilePathView).performClick();
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /** Taps the device row; the LE scanner sees the device, it is picked and returned. */
    private static void pickDevice(GattDfuActivity activity) throws InterruptedException {
        activity.findViewById(R.id.mDeviceView).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(36, scan.requestCode);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan.intent).setup().get();
        idle();
        BluetoothDevice device = device("AA:BB:CC:00:00:01", "Remote", BluetoothClass.Device.Major.PERIPHERAL);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, new ScanResult(device, 1, 1, 0, 255, 127, -50, 0, null, 0L));
        }
        idle();
        laidOut(scanner.findViewById(R.id.devices_list)).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(scanner.isFinishing());
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        waitFor(() -> activity.deviceInfo != null);
    }

    private static GattDfuActivity connected(File file) throws Exception {
        GattDfuActivity activity = openFromHome(R.id.fabGatt, GattDfuActivity.class);
        pickFile(activity, file);
        pickDevice(activity);
        return activity;
    }

    @Test
    public void updateFromHomeRunsToSuccess() throws Exception {
        GattDfuActivity activity = openFromHome(R.id.fabGatt, GattDfuActivity.class);
        pickFile(activity, firmware("app_image.bin", 8192));
        assertEquals("app_image.bin", sub(activity, R.id.mFilePathView));
        activity.findViewById(R.id.mFilePathView).performClick();
        idle();
        assertEquals(8192, activity.binInfo.fileSize);
        SettingsItem imageName = activity.binInfoFragment.getDialog().findViewById(R.id.itemFileName);
        assertEquals("app_image.bin", imageName.getTitle().toString());
        activity.binInfoFragment.dismiss();

        pickDevice(activity);
        assertEquals("Remote / AA:BB:CC:00:00:01", sub(activity, R.id.mDeviceView));
        // the device's priority mode (silent) is taken without asking
        assertEquals(activity.getString(R.string.rtk_dfu_work_mode_silence), sub(activity, R.id.mWorkModeView));
        activity.findViewById(R.id.mDeviceView).performClick();
        idle();
        SettingsItem mac = activity.deviceInfoFragment.getDialog().findViewById(R.id.itemDeviceMac);
        assertEquals("AA:BB:CC:00:00:01", mac.getSubTitle().toString());
        activity.deviceInfoFragment.dismiss();

        ProgressView progress = activity.findViewById(R.id.mMessageView);
        activity.findViewById(R.id.btnUpload).performClick();
        int[] between = {0};
        waitFor(() -> {
            int p = progress.getProgress();
            if (p > 0 && p < 100) between[0] = p;
            return activity.selectedIndex == 258;
        });
        assertTrue(between[0] > 0);
        assertEquals(100, progress.getProgress());
        assertEquals(activity.getString(R.string.rtk_dfu_state_ota_success), progress.getMessage().toString());
        assertTrue(activity.timeoutDialog.isShowing());
    }

    @Test
    public void stopDuringTransferStopsIt() throws Exception {
        GattDfuActivity activity = connected(firmware("big_image.bin", 64 * 1024));
        ProgressView progress = activity.findViewById(R.id.mMessageView);
        activity.findViewById(R.id.btnUpload).performClick();
        waitFor(() -> progress.getProgress() > 0);
        activity.findViewById(R.id.btnStop).performClick();
        waitFor(() -> !activity.isOtaProcessing());
        assertTrue(progress.getProgress() < 100);
        assertEquals("Error 0x0301 (type 1, code 0x0301)", progress.getMessage().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnUpload).getVisibility());
    }

    @Test
    public void workModeRowOffersTheSupportedModesAndMenuOpensSettings() throws Exception {
        GattDfuActivity activity = connected(firmware("app_image.bin", 2048));
        activity.findViewById(R.id.mWorkModeView).performClick();
        idle();
        SelectWorkmodeFragment modes = (SelectWorkmodeFragment) activity.getSupportFragmentManager().findFragmentByTag("SelectWorkmodeFragment");
        assertEquals(2, modes.adapter.getItemCount());
        laidOut(modes.recyclerView).findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals(0, activity.getDfuConfig().getOtaWorkMode());
        assertEquals("Normal", sub(activity, R.id.mWorkModeView));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void fileChecksShowTheirVerdictOnTheFileRow() throws Exception {
        GattDfuActivity activity = openFromHome(R.id.fabGatt, GattDfuActivity.class);
        // the empty file through the picker, the others through the consumer the picker ends in
        pickFile(activity, firmware("empty.bin", 0));
        assertEquals("Image file check failed (0x1002)", sub(activity, R.id.mFilePathView));
        assertNull(activity.binInfo);
        String[][] cases = {
                {firmware("app_image.hex", 1024).getPath(), "Image file check failed (0x1001)"},
                {"/sdcard/missing.bin", "Error 0x0401"},
                {firmware("app_image.bin", 1024).getPath(), "app_image.bin"}};
        for (String[] c : cases) {
            new DfuNameConsumer(activity).accept(c[0]);
            assertEquals(c[1], sub(activity, R.id.mFilePathView));
        }
        // no device yet: the row says so and Upload stays off
        assertEquals(activity.getString(R.string.rtk_toast_no_device), sub(activity, R.id.mDeviceView));
        assertFalse(activity.findViewById(R.id.btnUpload).isEnabled());
    }

    @Test
    public void stateAndErrorTexts() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Connection lost (type 0, code 0x0100)", DfuHelperImpl.parseError(context, 0, 256));
        assertEquals("Sending the image", context.getString(DfuHelperImpl.getProgressStateResId(521)));
        assertEquals("Silent", context.getString(DfuHelperImpl.getWorkModeNameResId(16)));
        assertEquals("Disconnected", context.getString(DfuHelperImpl.getStateResId(4098)));
    }
}
