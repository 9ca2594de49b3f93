// Stand-in for the vendor SDK class com.realsil.sdk.core.utility.DataConverter (absent), written from its callers:
// upper-case hex to and from bytes.
package com.realsil.sdk.core.utility;

public class DataConverter {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String bytes2Hex(byte[] data) {
        if (data == null) return null;
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        return sb.toString();
    }

    /** "0A 1B 2C"; "" for null. */
    public static String bytes2HexWithSeparate(byte[] data) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append(' ');
            sb.append(HEX[(data[i] >> 4) & 0xF]).append(HEX[data[i] & 0xF]);
        }
        return sb.toString();
    }

    /** Parses hex digits (spaces, "0x" and ":" are skipped); an odd last digit is ignored. */
    public static byte[] hex2Bytes(String hex) {
        if (hex == null) return new byte[0];
        String s = hex.replace("0x", "").replace("0X", "").replaceAll("[\\s:]", "");
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
