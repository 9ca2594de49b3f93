/*
 * Covers the USB screen. Setup saves channel 2, so MainActivity's row 0 opens UsbDfuActivity, then
 * clears UsbDeviceManager and resets both USB adapter singletons. plugIn registers shadow USB
 * devices without permission. pickAndAllow picks a row in the device dialog, marks the device
 * granted in the shadow manager and sends the permission broadcast. One test uploads to a device
 * picked from two; the other shows the no-device path.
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
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.realsil.ota.R;
import com.realsil.sdk.dfu.support.view.ProgressView;
import com.realsil.sdk.dfu.usb.UsbDfuAdapter;
import com.realsil.sdk.dfu.utils.UsbGattDfuAdapter;
import com.realsil.sdk.support.usb.UsbDevicesDialogFragment;
import com.realsil.sdk.support.view.SettingsItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import sdk.DfuSdk;
import usbhelper.UsbDeviceManager;

/** USB OTA from the USB list: the device dialog, the USB permission, a firmware file, upload. */
@RunWith(RobolectricTestRunner.class)
public class UsbDfuActivityTest {

    @Before
    public void setUp() throws Exception {
        // Bound to this test's application, with channel 2 saved for openRow.
        DfuSdk.instance = new DfuSdk(RuntimeEnvironment.getApplication());
        DfuSdk.instance.set("rtk_last_ota_channel", 2);
        // Cleared so the manager is built again for this test's application.
        UsbDeviceManager.instance = null;
        // the adapters are singletons holding the first test's context: bind them to this one
        HidOtaActivityTest.resetSingletons(UsbDfuAdapter.class, UsbGattDfuAdapter.class);
    }

    /** A Realtek USB device (vendor 0x0BDA, product 0x8773) plugged in at {@code name}. */
    static UsbDevice plugIn(String name, String product) {
        // The builder's name and path become the device name, and "Dongle A"/"Dongle B" style text
        // becomes the product name.
        UsbDevice device = new UsbDevice.Builder(name, 3034, 34675, 0, 0, 0, "Realtek", product, "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Added with permission false, so the screen has to ask for it.
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        return device;
    }

    /** Picks row {@code row} of the USB device dialog and answers the permission request with Allow. */
    static UsbDevice pickAndAllow(BaseDfuActivity activity, int row) {
        UsbDevicesDialogFragment dialog = (UsbDevicesDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("UsbDevicesDialogFragment");
        // The device is read from the dialog's own list before the tap, because the row order is
        // the dialog's, not the plug-in order.
        UsbDevice device = dialog.adapter.devices.get(row);
        click(dialog.dialog.findViewById(R.id.devices_list), row);
        UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // Permission is set to true in the shadow manager first, so checks after the broadcast see
        // it granted.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        // The broadcast carries the device and the granted flag under the app's permission action;
        // idle() then delivers it.
        activity.sendBroadcast(new Intent("com.realsil.quality.usb.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        return device;
    }

    @Test
    public void updatesDevicePickedFromTheDialog() throws Exception {
        // B is plugged in first at /003 and A second at /002.
        plugIn("/dev/bus/usb/001/003", "Dongle B");
        plugIn("/dev/bus/usb/001/002", "Dongle A");
        UsbDfuActivity activity = (UsbDfuActivity) openRow(0);

        activity.findViewById(R.id.mDeviceView).performClick();
        idle();
        UsbDevicesDialogFragment dialog = (UsbDevicesDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("UsbDevicesDialogFragment");
        RecyclerView list = dialog.dialog.findViewById(R.id.devices_list);
        // Lays the list out and taps row 0, so getChildAt below returns bound rows.
        click(list, 0);
        assertEquals(2, list.getAdapter().getItemCount());
        // Row 0 is Dongle A and row 1 is the /003 path, so the dialog order is the reverse of
        // plug-in order.
        assertEquals("Dongle A", ((TextView) list.getChildAt(0).findViewById(R.id.textview_name)).getText().toString());
        assertEquals("/dev/bus/usb/001/003",
                ((TextView) list.getChildAt(1).findViewById(R.id.textview_address)).getText().toString());

        // Row 1 is Dongle B at /dev/bus/usb/001/003; the device row then shows that path.
        UsbDevice device = pickAndAllow(activity, 1);
        assertTrue(waitFor(() -> activity.deviceInfo != null));
        assertEquals(device.getDeviceName(), ((SettingsItem) activity.findViewById(R.id.mDeviceView)).getSubTitle().toString());

        // 60000 bytes, not a multiple of 1024, so the last block is partial.
        pickFile(activity, firmware("usb.bin", 60000));
        assertEquals("usb.bin", ((SettingsItem) activity.findViewById(R.id.mFilePathView)).getSubTitle().toString());
        assertTrue(activity.findViewById(R.id.btnUpload).isEnabled());

        activity.findViewById(R.id.btnUpload).performClick();
        ProgressView message = activity.findViewById(R.id.mMessageView);
        List<Integer> progress = new ArrayList<>();
        // Each poll records any new positive progress; the wait ends when processState reaches
        // 2049.
        assertTrue(waitFor(() -> {
            int p = message.getProgress();
            if (p > 0 && !progress.contains(p)) progress.add(p);
            return activity.processState == 2049;
        }));
        // At least three distinct positive values must have been seen along the way.
        assertTrue(progress.toString(), progress.size() > 2);
        assertEquals(activity.getString(R.string.rtk_dfu_state_ota_success), message.getMessage().toString());
    }

    @Test
    public void uploadWithoutDeviceSaysNoDevice() {
        UsbDfuActivity activity = (UsbDfuActivity) openRow(0);
        // With nothing plugged in, the device row shows the no-device text.
        assertEquals(activity.getString(R.string.rtk_toast_no_device),
                ((SettingsItem) activity.findViewById(R.id.mDeviceView)).getSubTitle().toString());
        activity.findViewById(R.id.mDeviceView).performClick();
        idle();
        UsbDevicesDialogFragment dialog = (UsbDevicesDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("UsbDevicesDialogFragment");
        // The dialog still opens, but its list is empty.
        assertEquals(0, dialog.adapter.getItemCount());
        // performClick reaches the listener on its own, so the screen must answer with the toast
        // and leave processState at 0.
        activity.findViewById(R.id.btnUpload).performClick();
        assertEquals(activity.getString(R.string.rtk_toast_no_device), ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.processState);
    }
}
