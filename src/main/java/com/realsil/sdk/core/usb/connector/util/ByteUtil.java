/*
 * Formats bytes as uppercase hex, two digits each with no separators; null gives an empty string,
 * and {0x0A, -1} gives "0AFF".
 */
package com.realsil.sdk.core.usb.connector.util;

public final class ByteUtil {
    public static String convertHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }
}
