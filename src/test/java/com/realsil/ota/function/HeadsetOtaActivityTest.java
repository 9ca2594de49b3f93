/*
 * Headset OTA tests with the SPP channel preselected. openWithBondedHeadset stores the channel,
 * registers a bonded AUDIO_VIDEO device, opens home row 0 and picks the device through the legacy
 * scanner. Each test then picks or loads a file and either uploads it, reconnecting afterwards, or
 * checks that Upload turns off once the chosen file is gone.
 */
package com.realsil.ota.function;

import static com.realsil.ota.function.HidOtaActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothClass;
import android.os.Looper;
import android.widget.ListView;

import com.realsil.ota.R;
import com.realsil.sdk.support.file.AssetsFileDialogFragment;
import com.realsil.sdk.support.scanner.LegacyScannerActivity;
import com.realsil.sdk.support.view.SettingsItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import sdk.DfuSdk;

/** Headset OTA from the SPP list: pick a bonded BR/EDR headset, a firmware file, upload, connect back. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetOtaActivityTest {
    private static final String ADDRESS = "00:11:22:33:44:88";

    @Before
    public void setUp() throws Exception {
        new HidOtaActivityTest().setUp();
    }

    /** Opens Headset OTA from the SPP list and picks the bonded headset. */
    private static HeadsetOtaActivity openWithBondedHeadset() throws Exception {
        DfuSdk.instance.set("rtk_last_ota_channel", 1); // SPP
        bondedDevice(ADDRESS, "Headset", BluetoothClass.Device.Major.AUDIO_VIDEO);
        // Row 0 must open HeadsetOtaActivity, else the cast throws.
        HeadsetOtaActivity headset = (HeadsetOtaActivity) openRow(0);
        pickDevice(headset, LegacyScannerActivity.class);
        return headset;
    }

    @Test
    public void updatesPickedHeadsetAndConnectsBack() throws Exception {
        // Set before the screen is opened, for the run that ends with the connect-back check.
        DfuSdk.instance.set("switch_dfu_bank_link", true);
        HeadsetOtaActivity headset = openWithBondedHeadset();
        // The subtitle joins name and address with a slash and no spaces.
        assertEquals("Headset/" + ADDRESS, ((SettingsItem) headset.findViewById(R.id.mDeviceView)).getSubTitle().toString());
        File image = firmware("headset.bin", 64 * 1024);
        pickFile(headset, image);
        uploadAndConnectBack(headset, image);
    }

    @Test
    public void workModeChangeDropsAnImageThatNoLongerLoads() throws Exception {
        HeadsetOtaActivity headset = openWithBondedHeadset();
        File image = firmware("headset.bin", 64 * 1024);
        pickFile(headset, image);
        assertTrue(headset.findViewById(R.id.btnUpload).isEnabled());
        assertTrue(image.delete());
        // Re-applying the current work mode reloads the picked file; the deleted file no longer
        // loads, so Upload turns off.
        headset.changeWorkMode(headset.getDfuConfig().getOtaWorkMode());
        assertFalse(headset.findViewById(R.id.btnUpload).isEnabled());
    }

    @Test
    public void loadsAndUploadsTheBundledImage() throws Exception {
        // File location "1" makes the file row open the bundled-assets dialog, found by its tag
        // FileDialogFragment.
        DfuSdk.instance.set(DfuSdk.KEY_FILE_LOCATION, "1");
        HeadsetOtaActivity headset = openWithBondedHeadset();
        headset.findViewById(R.id.mFilePathView).performClick();
        idle();
        AssetsFileDialogFragment assets = (AssetsFileDialogFragment)
                headset.getSupportFragmentManager().findFragmentByTag("FileDialogFragment");
        ListView list = assets.getDialog().findViewById(android.R.id.list);
        assertEquals("app_image.bin", assets.adapter.files.get(0).fileName);
        // Clicks position 0 of the list, the first asset, app_image.bin.
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals("app_image.bin", ((SettingsItem) headset.findViewById(R.id.mFilePathView)).getSubTitle().toString());
        // a second tap within a second is taken as a double click and dropped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        headset.findViewById(R.id.mFilePathView).performClick();
        idle();
        // The later tap, past the double-click window, opens the image info sheet instead of the
        // asset dialog.
        assertTrue(headset.binInfoFragment.isAdded());
        headset.binInfoFragment.dismiss();
        upload(headset);
    }
}
