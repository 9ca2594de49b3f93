/*
 * Covers the USB-GATT screen, reached from row 1 of the USB list. Setup reuses the USB setUp
 * (channel 2, fresh singletons) and rebuilds SettingsHelper with automatic activation off. The
 * single test plugs in one dongle, allows it and opens the device info dialog. It then sets work
 * mode 0 and uploads a file, waits for mode 523 and confirms the activation dialog before checking
 * for success. tearDown clears the helper again.
 */
package com.realsil.ota.function;

import static com.realsil.ota.function.HidOtaActivityTest.click;
import static com.realsil.ota.function.HidOtaActivityTest.firmware;
import static com.realsil.ota.function.HidOtaActivityTest.idle;
import static com.realsil.ota.function.HidOtaActivityTest.openRow;
import static com.realsil.ota.function.HidOtaActivityTest.pickFile;
import static com.realsil.ota.function.HidOtaActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.realsil.ota.R;
import com.realsil.sdk.dfu.support.settings.SettingsHelper;
import com.realsil.sdk.dfu.support.ui.SelectWorkmodeFragment;
import com.realsil.sdk.dfu.support.view.ProgressView;
import com.realsil.sdk.support.view.SettingsItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** USB-GATT OTA from the USB list: device, work mode, file, upload, activate the image. */
@RunWith(RobolectricTestRunner.class)
public class UsbGattDfuActivityTest {

    @Before
    public void setUp() throws Exception {
        new UsbDfuActivityTest().setUp();
        SettingsHelper.instance = null;
        SettingsHelper.Companion.initialize(RuntimeEnvironment.getApplication());
        // Turned off before the screen opens; with it off, the test confirms activation through
        // the dialog below.
        SettingsHelper.Companion.getInstance().set("switch_dfu_automatic_active", false);
    }

    @After
    public void tearDown() {
        // Cleared even on failure, so a leftover helper cannot carry this test's setting into the
        // next one.
        SettingsHelper.instance = null; // the next test's application makes a fresh one
    }

    private static String subTitle(UsbGattDfuActivity activity, int id) {
        return ((SettingsItem) activity.findViewById(id)).getSubTitle().toString();
    }

    @Test
    public void updatesDongleInTheChosenWorkModeAndActivatesImage() throws Exception {
        UsbDfuActivityTest.plugIn("/dev/bus/usb/002/004", "RTL8761BRU");
        UsbGattDfuActivity activity = (UsbGattDfuActivity) openRow(1);
        activity.findViewById(R.id.mDeviceView).performClick();
        idle();
        UsbDfuActivityTest.pickAndAllow(activity, 0);
        assertTrue(waitFor(() -> activity.deviceInfo != null));
        // The device row shows the product name and the path on two lines.
        assertEquals("RTL8761BRU\n/dev/bus/usb/002/004", subTitle(activity, R.id.mDeviceView));
        assertEquals(activity.getString(R.string.rtk_dfu_work_mode_silence), subTitle(activity, R.id.mWorkModeView));
        // A second tap on a connected device opens the info dialog instead of the picker.
        activity.findViewById(R.id.mDeviceView).performClick(); // connected: shows the device info
        idle();
        assertTrue(activity.deviceInfoDialog.isAdded());
        activity.deviceInfoDialog.dismiss();

        activity.findViewById(R.id.mWorkModeView).performClick();
        idle();
        SelectWorkmodeFragment modes = (SelectWorkmodeFragment)
                activity.getSupportFragmentManager().findFragmentByTag("SelectWorkmodeFragment");
        // Row 0 of the work mode list sets mode 0, shown as the normal mode.
        click(modes.recyclerView, 0);
        assertEquals(0, activity.getDfuConfig().getOtaWorkMode());
        assertEquals(activity.getString(R.string.rtk_dfu_work_mode_normal), subTitle(activity, R.id.mWorkModeView));

        pickFile(activity, firmware("dongle.bin", 40000));
        assertEquals("dongle.bin", subTitle(activity, R.id.mFilePathView));
        activity.findViewById(R.id.btnUpload).performClick();
        // Waits for mode 523, then confirms the newest dialog with its positive button.
        assertTrue(waitFor(() -> activity.mode == 523));
        AlertDialog activate = (AlertDialog) ShadowDialog.getLatestDialog();
        activate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> activity.processState == 2049));
        assertEquals(activity.getString(R.string.rtk_dfu_state_ota_success),
                ((ProgressView) activity.findViewById(R.id.mMessageView)).getMessage().toString());
        // After success the timeout dialog must already be on screen.
        assertTrue(activity.timeoutDialog.isShowing());
    }
}
