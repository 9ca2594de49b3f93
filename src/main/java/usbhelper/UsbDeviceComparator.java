package usbhelper;

import android.hardware.usb.UsbDevice;

import java.util.Comparator;

/**
 * Orders USB devices by device name (bus path), so the list keeps a stable order between scans.
 */
public final class UsbDeviceComparator implements Comparator<UsbDevice> {
    @Override
    public int compare(UsbDevice a, UsbDevice b) {
        return a.getDeviceName().compareTo(b.getDeviceName());
    }
}
