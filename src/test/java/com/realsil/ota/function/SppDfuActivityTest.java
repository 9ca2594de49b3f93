/*
 * Walks the SPP screen from the home list through two runs. The device comes from
 * LegacyScannerActivity, fed by ACTION_FOUND broadcasts, and the firmware from the faked picker.
 * The first run is a full upload. With bank link then on, closing the success dialog starts the
 * screen's own discovery; a fresh broadcast lets it find the device again, and the second run is
 * stopped midway. Setup reuses the HID test's setUp, so the singleton resets, permissions and
 * saved channel 0 are the same. The list and row-subtitle helpers come from GattDfuActivityTest.
 */
package com.realsil.ota.function;

import static com.realsil.ota.function.GattDfuActivityTest.openFromHome;
import static com.realsil.ota.function.GattDfuActivityTest.sub;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.realsil.ota.R;
import com.realsil.sdk.support.scanner.LegacyScannerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import sdk.DfuSdk;

/** SPP OTA opened from the home list. */
@RunWith(RobolectricTestRunner.class)
public class SppDfuActivityTest {

    @Before
    public void prepare() throws Exception {
        // setUp is an instance method, so a throwaway HID test instance runs it.
        new HidOtaActivityTest().setUp();
    }

    /**
     * Sends the broadcast discovery would send, with an AUDIO_VIDEO class and the RSSI as a short,
     * as EXTRA_RSSI is carried. Any receiver registered on this context sees it.
     */
    private static void announce(Context context, String address, String name, int rssi) {
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device(address, name, BluetoothClass.Device.Major.AUDIO_VIDEO))
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi));
    }

    @Test
    public void updateOverSppThenStopASecondRun() throws Exception {
        SppDfuActivity activity = openFromHome(R.id.fabSpp, SppDfuActivity.class);
        // no device picked yet: the row says so and Upload stays off
        assertEquals(activity.getString(R.string.rtk_toast_no_device), sub(activity, R.id.mDeviceView));
        assertFalse(activity.findViewById(R.id.btnUpload).isEnabled());

        // the device row: BR/EDR discovery finds two devices, the weaker one is picked
        activity.findViewById(R.id.mDeviceView).performClick();
        idle();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // The SPP screen uses the same request code, 36, as the GATT screen.
        assertEquals(36, scan.requestCode);
        LegacyScannerActivity scanner = Robolectric.buildActivity(LegacyScannerActivity.class, scan.intent).setup().get();
        announce(scanner, "BB:00:00:00:00:01", "Speaker", -70);
        announce(scanner, "BB:00:00:00:00:02", "Headset", -50);
        idle();
        // Two announced devices give three rows; position 2 holds Speaker, as the subtitle check
        // below shows.
        assertEquals(3, scanner.deviceAdapter.getItemCount());
        click(scanner.findViewById(R.id.devices_list), 2);
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        // Not asserted; the subtitle check right after fails if no link came up.
        waitFor(() -> activity.deviceInfo != null);
        // SPP shows the name and the address with "/" and no spaces, unlike the HID row.
        assertEquals("Speaker/BB:00:00:00:00:01", sub(activity, R.id.mDeviceView));
        activity.findViewById(R.id.fabSettings).performClick();
        idle();
        // The settings button opens a dialog fragment, which is dismissed before the file is
        // picked.
        assertTrue(activity.mSettingsDialog.isAdded());
        activity.mSettingsDialog.dismiss();

        pickFile(activity, firmware("headset.bin", 64 * 1024));
        assertEquals("headset.bin", sub(activity, R.id.mFilePathView));

        upload(activity);

        // with bank link on, closing the success dialog (its button wakes after 20 s) lets the screen's own BR/EDR discovery
        // find the reset device again; the second run is stopped midway
        DfuSdk.instance.set(DfuSdk.KEY_BANK_LINK, true);
        // 21 s moves past the 20 s after which the dialog's button wakes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        activity.timeoutDialog.positiveButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Closing the dialog with bank link on must start the screen's discovery, which this
        // announce then feeds.
        assertTrue(activity.mScannerPresenter.isScanning());
        announce(activity, "BB:00:00:00:00:01", "Speaker", -60);
        // Upload turns back on once the rediscovered device is linked again.
        waitFor(() -> activity.findViewById(R.id.btnUpload).isEnabled());
        uploadAndStop(activity);
    }
}
