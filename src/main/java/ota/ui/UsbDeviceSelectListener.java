/*
 * Handles a device picked in the USB device dialog: records its name as the DFU local name, then
 * connects at once when permission is already held, or requests permission otherwise.
 */
package ota.ui;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import com.realsil.ota.function.BaseUsbDfuActivity;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.support.usb.UsbDevicesDialogFragment;

public class UsbDeviceSelectListener implements UsbDevicesDialogFragment.DeviceSelectedListener {
    public final BaseUsbDfuActivity activity;

    public UsbDeviceSelectListener(BaseUsbDfuActivity baseUsbDfuActivity) {
        this.activity = baseUsbDfuActivity;
    }

    @Override
    public void onDeviceSelected(UsbDevice usbDevice) {
        this.activity.getDfuConfig().setLocalName(usbDevice.getDeviceName());
        if (this.activity.usbManager.hasPermission(usbDevice)) {
            this.activity.connectUsbDevice(usbDevice);
            return;
        }
        ZLogger.d("no permission, start to request permission");
        // usbDevice is cleared before the request; the answer comes back as a broadcast carrying
        // the USB_PERMISSION action, not through this method.
        this.activity.usbDevice = null;
        this.activity.usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(this.activity, 0, new Intent("com.realsil.quality.usb.USB_PERMISSION"), 0));
    }
}
