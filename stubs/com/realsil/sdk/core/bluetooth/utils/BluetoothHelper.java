// Stand-in for the vendor SDK class com.realsil.sdk.core.bluetooth.utils.BluetoothHelper (absent), written from its
// callers: address formatting and small Bluetooth queries.
package com.realsil.sdk.core.bluetooth.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Locale;

public class BluetoothHelper {

    /** Address bytes, least significant first (as the device sends them), to "AA:BB:CC:DD:EE:FF". */
    public static String convertMac(byte[] mac) {
        if (mac == null || mac.length < 6) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 5; i >= 0; i--) {
            sb.append(String.format(Locale.US, "%02X", mac[i]));
            if (i > 0) sb.append(':');
        }
        return sb.toString();
    }

    /** Address bytes in the order given to "AA:BB:CC:DD:EE:FF". */
    public static String formatAddressPositive(byte[] mac) {
        if (mac == null || mac.length < 6) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            sb.append(String.format(Locale.US, "%02X", mac[i]));
            if (i < 5) sb.append(':');
        }
        return sb.toString();
    }

    /** With mask set, the middle bytes are hidden: "AA:BB:**:**:EE:FF". */
    public static String formatAddress(String address, boolean mask) {
        if (address == null || !mask || address.length() != 17) return address;
        return address.substring(0, 6) + "**:**" + address.substring(11);
    }

    public static String getBluetoothAddress(Context context, BluetoothAdapter adapter) {
        if (adapter == null) return null;
        try {
            return adapter.getAddress();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static boolean isBleSupported(Context context) {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static String parseDeviceType(int type) {
        switch (type) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC: return "CLASSIC";
            case BluetoothDevice.DEVICE_TYPE_LE: return "LE";
            case BluetoothDevice.DEVICE_TYPE_DUAL: return "DUAL";
            default: return "UNKNOWN";
        }
    }

    public static String parseProfileState(int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED: return "DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING: return "CONNECTING";
            case BluetoothProfile.STATE_CONNECTED: return "CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING: return "DISCONNECTING";
            default: return String.format(Locale.US, "UNKNOWN(%d)", state);
        }
    }
}
