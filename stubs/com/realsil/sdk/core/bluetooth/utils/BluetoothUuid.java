// Stand-in for the vendor SDK class com.realsil.sdk.core.bluetooth.utils.BluetoothUuid (absent), written from its
// callers.
package com.realsil.sdk.core.bluetooth.utils;

import android.os.ParcelUuid;

import java.util.UUID;

public class BluetoothUuid {
    private static final long BASE_LSB = 0x800000805F9B34FBL;

    /** HID over GATT service, 0x1812. */
    public static final ParcelUuid HOGP = new ParcelUuid(fromShortValue(0x1812));

    /** The 16-bit value on the Bluetooth base UUID. */
    public static UUID fromShortValue(int value) {
        return new UUID(((long) (value & 0xFFFF) << 32) | 0x1000L, BASE_LSB);
    }
}
