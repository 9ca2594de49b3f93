// Part of the stand-in for the vendor SDK (absent): the firmware target a DFU run talks to. The real targets are BLE,
// SPP and USB devices; this stand-in acts one out plainly. It is reachable while Bluetooth is on and the address is
// valid (USB: while the UsbManager lists the device), takes the image in chunks, checks the byte count and, when the
// image is activated, runs it: the other bank becomes active and the image's CRC-32 becomes the app version.
package com.realsil.sdk.dfu.internal.base;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.usb.UsbManager;

import com.realsil.sdk.dfu.model.ImageVersionInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

public class DfuTarget {
    /** Image id of the MCU application (ImageId.Bbpro.MCU_APP). */
    private static final int IMAGE_ID_APP = 10131;
    /** Size of one flash bank of the acted-out device. */
    public static final int SECTION_SIZE = 4 * 1024 * 1024;

    private static final Map<String, DfuTarget> TARGETS = new ConcurrentHashMap<>();

    public final String address;
    public final boolean usb;
    public final int icType;
    public final int protocolType;
    private int appVersion;
    private int activeBank;
    private volatile boolean linked;
    private final CRC32 crc = new CRC32();
    private int expected;
    private int received;

    private DfuTarget(String address, boolean usb, int icType, int protocolType) {
        this.address = address;
        this.usb = usb;
        this.icType = icType;
        this.protocolType = protocolType;
    }

    /** The target at this address (one per address, kept between connections). */
    public static DfuTarget get(String address, boolean usb, int icType, int protocolType) {
        DfuTarget t = TARGETS.get(address);
        if (t == null) {
            t = new DfuTarget(address, usb, icType, protocolType);
            TARGETS.put(address, t);
        }
        return t;
    }

    public boolean isReachable(Context context) {
        if (usb) {
            UsbManager m = context == null ? null : (UsbManager) context.getSystemService(Context.USB_SERVICE);
            return m != null && address != null && m.getDeviceList().containsKey(address);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled() && BluetoothAdapter.checkBluetoothAddress(address);
    }

    public boolean link(Context context) {
        linked = isReachable(context);
        return linked;
    }

    public void unlink() {
        linked = false;
    }

    public boolean isLinked(Context context) {
        return linked && isReachable(context);
    }

    /** What the target reports about itself. */
    public synchronized OtaDeviceInfo readInfo() {
        OtaDeviceInfo info = new OtaDeviceInfo();
        info.icType = icType;
        info.protocolType = protocolType;
        info.specVersion = protocolType == 17 ? 6 : 0;
        info.bankEnabled = true;
        info.activeBank = activeBank;
        info.appFreeBank = 1 - activeBank;
        info.appVersion = appVersion;
        info.otaHeaderImageVersion = appVersion;
        info.batteryLevel = 100;
        info.primaryBat = 100;
        info.budRole = 1;
        info.maxBufferchecksize = SECTION_SIZE;
        info.deviceMac = macBytes(address);
        info.imageVersionInfos.add(new ImageVersionInfo(0, 1, IMAGE_ID_APP, appVersion, SECTION_SIZE));
        return info;
    }

    public synchronized void beginImage(int size) {
        crc.reset();
        expected = size;
        received = 0;
    }

    public synchronized void write(byte[] data, int len) {
        crc.update(data, 0, len);
        received += len;
    }

    /** @return false when the bytes received are not the announced image */
    public synchronized boolean endImage(boolean activate) {
        if (received != expected) return false;
        if (activate) {
            appVersion = (int) crc.getValue();
            activeBank = 1 - activeBank;
            linked = false; // the target resets to run the new image
        }
        return true;
    }

    private static byte[] macBytes(String address) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) return null;
        byte[] mac = new byte[6];
        for (int i = 0; i < 6; i++) mac[i] = (byte) Integer.parseInt(address.substring(3 * i, 3 * i + 2), 16);
        return mac;
    }
}
