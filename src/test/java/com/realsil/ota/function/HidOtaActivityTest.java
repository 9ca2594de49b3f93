/*
 * Drives the HID OTA screen end to end under Robolectric. Setup resets the shared singletons,
 * grants the Bluetooth permissions and saves channel 0. Each test then opens MainActivity's first
 * row, picks a bonded device through the scanner and, in the update test, picks a generated
 * firmware file through a faked file picker before uploading. Nothing queued on the main looper
 * runs until a helper idles it, so the helpers interleave taps with idle(), waitFor() or single
 * looper steps. The SPP, USB and home screen tests reuse these static helpers.
 */
package com.realsil.ota.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.realsil.ota.R;
import com.realsil.ota.ui.MainActivity;
import com.realsil.sdk.core.bluetooth.RtkBluetoothManager;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.settings.SettingsHelper;
import com.realsil.sdk.dfu.support.view.ProgressView;
import com.realsil.sdk.dfu.utils.DfuAdapter;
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
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import sdk.DfuSdk;
import settings.ScanSettingsPrefs;

/** HID OTA from the GATT list: pick a bonded remote, a firmware file, upload, connect back. */
@RunWith(RobolectricTestRunner.class)
public class HidOtaActivityTest {
    /**
     * The bonded remote's address; the device row's subtitle is expected to end with it.
     */
    private static final String ADDRESS = "00:11:22:33:44:77";

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so this test's application holds them before any screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Replaced by an instance bound to this test's application, because the static field
        // outlives one test.
        ScanSettingsPrefs.instance = new ScanSettingsPrefs(app, false);
        DfuSdk.instance = new DfuSdk(app);
        // Channel 0 is saved so MainActivity opens on the list whose row 0 leads to
        // HidOtaActivity.
        DfuSdk.instance.set("rtk_last_ota_channel", 0);
        // Cleared before initialize so the helper is built again for this test's application.
        SettingsHelper.instance = null;
        SettingsHelper.initialize(app);
        // Must run before RtkBluetoothManager.initial, so that it starts from a null instance
        // field.
        resetSingletons(RtkBluetoothManager.class, GattDfuAdapter.class, SppDfuAdapter.class);
        RtkBluetoothManager.initial(app);
        // Both are shadow settings: the default adapter reports enabled and the package manager
        // reports BLE support.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** The singletons hold the first test's context: bind them to this test's. */
    public static void resetSingletons(Class<?>... classes) throws Exception {
        // Each class must declare a static field named instance, or getDeclaredField throws
        // NoSuchFieldException and setUp fails.
        for (Class<?> c : classes) {
            java.lang.reflect.Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            // The null receiver works only because the field is static; the next getInstance-style
            // call has to build it anew.
            instance.set(null, null);
        }
    }

    /**
     * Runs the main-looper tasks due now without moving the shadow clock, so delayed posts stay
     * queued until idleFor.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 2500 times, sleeping 2 ms and idling the main looper between checks: at least
     * about 5 s of real time (2500 × 2 ms). The gap lets worker threads post to the main looper,
     * and the idle runs those posts. It returns the last check instead of throwing, so a caller
     * that ignores the result gets no failure here.
     */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2500 && !done.getAsBoolean(); i++) {
            Thread.sleep(2);
            idle();
        }
        return done.getAsBoolean();
    }

    public static RecyclerView laidOut(RecyclerView list) {
        // An exact 1080 × 1920 pass makes the RecyclerView bind holders. Without it,
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    public static void click(RecyclerView list, int position) {
        // The position must be on the laid-out 1920-px screen; otherwise the holder is null and
        // this throws NullPointerException.
        laidOut(list).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    public static BluetoothDevice device(String address, String name, int major) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The parcel carries a single int, read back as the device class, so only the major bits
        // are set. For example, PERIPHERAL gives a class with zero minor and service bits.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(major);
        parcel.setDataPosition(0);
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
        return device;
    }

    /** A device the Bluetooth shadow lists as bonded. */
    public static void bondedDevice(String address, String name, int major) {
        BluetoothDevice device = device(address, name, major);
        // setBondedDevices replaces the whole set, so after this call only this device is listed
        // as bonded.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
    }

    /** Launches MainActivity on the saved channel, taps row {@code row} and opens the screen it starts. */
    static Activity openRow(int row) {
        // setup() runs create, start and resume. The idle then lets posted work fill the list
        // before the tap.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        click(main.findViewById(R.id.mRecyclerView), row);
        // Pops the intent the tap started; it is null if the row started nothing, and the next
        // line would then throw.
        Intent started = shadowOf(main).getNextStartedActivity();
        try {
            // Builds the started class from its component name with the same intent, so extras
            // such as the title reach the screen. A missing class surfaces as an AssertionError,
            // so callers need not declare it.
            return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class), started).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the device row, picks the bonded device in the scanner it opens and waits for the link. */
    static void pickDevice(BaseBluetoothDfuActivity<?> screen, Class<? extends Activity> scannerClass) throws Exception {
        screen.findViewById(R.id.mDeviceView).performClick();
        // The tap must start the scanner for a result; the checks below pin the scanner class and
        // request code 36.
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(scannerClass.getName(), scan.intent.getComponent().getClassName());
        assertEquals(36, scan.requestCode);
        // The scanner runs in its own controller with the request intent, as the real launch would
        // do.
        Activity scanner = Robolectric.buildActivity(scannerClass, scan.intent).setup().get();
        idle();
        click(scanner.findViewById(R.id.devices_list), 1);
        // The scanner's result intent is handed back as RESULT_OK under the same request intent,
        // which is how the screen receives the pick.
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        // deviceInfo is filled only after the connection completes off the main thread, hence the
        // polling wait.
        assertTrue(waitFor(() -> screen.deviceInfo != null));
    }

    public static File firmware(String name, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        byte[] data = new byte[size];
        // Each byte is i*7 truncated, so the data is not all zero and its CRC varies with size.
        // For example, i = 40 gives 280, stored as 24.
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 7);
        // The file goes in the app's cache directory; a file of the same name is overwritten.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** Picks {@code file} through the system file picker, as a user would. */
    public static void pickFile(Activity screen, File file) throws Exception {
        ComponentName picker = new ComponentName("com.android.documentsui", "Picker");
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(picker, filter);
        screen.findViewById(R.id.mFilePathView).performClick();
        idle();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /** Taps Upload and follows the progress, one main-thread task at a time, to the success message. */
    static void upload(BaseBluetoothDfuActivity<?> screen) throws Exception {
        // Upload is expected enabled here, meaning the device and the file are already set.
        assertTrue(screen.findViewById(R.id.btnUpload).isEnabled());
        screen.findViewById(R.id.btnUpload).performClick();
        ProgressView message = screen.findViewById(R.id.mMessageView);
        List<Integer> progress = new ArrayList<>();
        // one main-thread task at a time, so each progress the screen shows is seen
        for (long end = System.currentTimeMillis() + 10000; screen.otaState != 2049 && System.currentTimeMillis() < end; ) {
            // With nothing queued, it sleeps 5 ms so workers can post. Otherwise it runs exactly
            // one task, so no progress update is skipped between samples.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            int p = message.getProgress();
            // Keeps only non-negative values above the last one kept. For example, 0, 12, 12, 40
            // records [0, 12, 40].
            if (p >= 0 && (progress.isEmpty() || progress.get(progress.size() - 1) < p)) progress.add(p);
        }
        // More than three distinct steps are required, so a jump straight to the end fails; the
        // recorded list is the failure message.
        assertTrue(progress.toString(), progress.size() > 3);
        // The final message must be the text for progress state 258.
        assertEquals(screen.getString(DfuHelperImpl.getProgressStateResId(258)), message.getMessage().toString());
    }

    /** Taps Upload, then Stop once the transfer has begun: the run ends short of 100 % with the abort error. */
    static void uploadAndStop(BaseBluetoothDfuActivity<?> screen) throws Exception {
        ProgressView progress = screen.findViewById(R.id.mMessageView);
        screen.findViewById(R.id.btnUpload).performClick();
        idle();
        // Stop is pressed only after some progress shows, so it lands mid-transfer.
        waitFor(() -> progress.getProgress() > 0);
        screen.findViewById(R.id.btnStop).performClick();
        idle();
        // Neither wait is asserted: a timeout falls through to the checks below, which then fail.
        waitFor(() -> !screen.isOtaProcessing());
        assertTrue(progress.getProgress() < 100);
        // The exact text of the abort error the stopped run must show.
        assertEquals("Error 0x0301 (type 1, code 0x0301)", progress.getMessage().toString());
    }

    /** Uploads, closes the success dialog and waits for the connect back. */
    static void uploadAndConnectBack(BaseBluetoothDfuActivity<?> screen, File image) throws Exception {
        // The picked file's name is expected as the file row's subtitle before uploading.
        assertEquals(image.getName(), ((SettingsItem) screen.findViewById(R.id.mFilePathView)).getSubTitle().toString());
        upload(screen);

        // The callback is added after the upload, so only states from the connect back are
        // recorded.
        List<Integer> states = new ArrayList<>();
        screen.getDfuAdapter().addDfuHelperCallback(new DfuAdapter.DfuHelperCallback() {
            @Override
            public void onStateChanged(int state) {
                states.add(state);
            }
        });
        // Moves the shadow clock 20 s so the success dialog's delayed button becomes usable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        screen.timeoutDialog.positiveButton.performClick();
        // A further 500 ms lets the work posted by the button click run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(waitFor(() -> screen.deviceInfo != null));
        // The exact order of states seen after the dialog closes.
        assertEquals(Arrays.asList(512, 2063, 527), states);
        // The reconnected device must report the file's CRC32, cast to int, as its app version.
        // This ties the version read back to the bytes sent.
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(image.toPath()));
        assertEquals((int) crc.getValue(), screen.deviceInfo.getAppVersion());
    }

    @Test
    public void updatesPickedRemoteAndConnectsBack() throws Exception {
        // the screen reconnects after the update only with bank link on
        DfuSdk.instance.set("switch_dfu_bank_link", true);
        // Bonded with a peripheral class, so the scanner lists it as the remote to pick.
        bondedDevice(ADDRESS, "Remote", BluetoothClass.Device.Major.PERIPHERAL);
        HidOtaActivity hid = (HidOtaActivity) openRow(0);
        pickDevice(hid, ScannerActivity.class);
        // The device row shows the name and the address with " / " between them.
        assertEquals("Remote / " + ADDRESS, ((SettingsItem) hid.findViewById(R.id.mDeviceView)).getSubTitle().toString());
        // 64 × 1024 = 65536 bytes, big enough for several progress steps.
        File image = firmware("remote.bin", 64 * 1024);
        pickFile(hid, image);
        uploadAndConnectBack(hid, image);
    }

    @Test
    public void startWithoutFileShowsTheLoadError() throws Exception {
        bondedDevice(ADDRESS, "Remote", BluetoothClass.Device.Major.PERIPHERAL);
        HidOtaActivity hid = (HidOtaActivity) openRow(0);
        pickDevice(hid, ScannerActivity.class);
        // No file picked: the file row reads text_no_file and Upload stays disabled.
        assertEquals(hid.getString(R.string.text_no_file), ((SettingsItem) hid.findViewById(R.id.mFilePathView)).getSubTitle().toString());
        assertFalse(hid.findViewById(R.id.btnUpload).isEnabled());

        // performClick calls the listener even on a disabled view, so this reaches the screen's
        // own missing-file handling.
        hid.findViewById(R.id.btnUpload).performClick();
        // The run must end in state 2048 with the parsed invalid-params error (type 1) as its
        // message.
        assertTrue(waitFor(() -> hid.otaState == 2048));
        assertEquals(DfuHelperImpl.parseError(hid, 1, DfuException.ERROR_INVALID_PARAMS),
                ((ProgressView) hid.findViewById(R.id.mMessageView)).getMessage().toString());
    }
}
