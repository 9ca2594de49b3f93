package usbhelper;

import android.content.Context;
import android.hardware.usb.UsbManager;

/**
 * Holds the system UsbManager for the USB device list.
 */
public final class UsbDeviceManager {
    public static volatile UsbDeviceManager instance;

    public UsbManager usbManager;

    public UsbDeviceManager(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }
}
