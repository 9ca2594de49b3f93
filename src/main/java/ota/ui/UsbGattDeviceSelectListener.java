/*
 * Handles a device picked in the USB device dialog for the GATT activity: its name becomes the DFU
 * local name, and then the activity either connects directly or first asks the system for USB
 * permission.
 */
package ota.ui;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import com.realsil.ota.function.BaseUsbGattDfuActivity;
import com.realsil.ota.function.UsbGattDfuActivity;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.support.usb.UsbDevicesDialogFragment;

public final class UsbGattDeviceSelectListener implements UsbDevicesDialogFragment.DeviceSelectedListener {
    public final UsbGattDfuActivity activity;

    public UsbGattDeviceSelectListener(UsbGattDfuActivity usbGattDfuActivity) {
        this.activity = usbGattDfuActivity;
    }

    @Override
    public final void onDeviceSelected(UsbDevice usbDevice) {
        DfuConfig dfuConfig = this.activity.getDfuConfig();
        dfuConfig.setLocalName(usbDevice.getDeviceName());
        // The local name is set before the permission check, so it is recorded even when the
        // connection has to wait for a grant.
        if (!this.activity.usbManager.hasPermission(usbDevice)) {
            // Without permission usbDevice is cleared and access is requested; the outcome arrives
            // as a broadcast with the USB_PERMISSION action rather than being returned here.
            ZLogger.w("no permission, start to request permission");
            BaseUsbGattDfuActivity activity = this.activity;
            activity.usbDevice = null;
            PendingIntent broadcast = PendingIntent.getBroadcast(activity, 0,
                    new Intent("com.realsil.quality.usb.USB_PERMISSION"), 0);
            activity.usbManager.requestPermission(usbDevice, broadcast);
        } else {
            // With permission already held the activity connects straight away, with no broadcast
            // round trip.
            this.activity.connectUsbDevice(usbDevice);
        }
    }
}
