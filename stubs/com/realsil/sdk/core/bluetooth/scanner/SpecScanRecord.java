// Stand-in for the vendor SDK class com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord (absent), written from its
// callers: the advertising data structures of a scan record (service UUIDs and local name).
package com.realsil.sdk.core.bluetooth.scanner;

import android.os.ParcelUuid;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SpecScanRecord {
    private static final long BASE_LSB = 0x800000805F9B34FBL;

    private final List<ParcelUuid> serviceUuids;
    private final String deviceName;
    private final byte[] bytes;

    private SpecScanRecord(List<ParcelUuid> serviceUuids, String deviceName, byte[] bytes) {
        this.serviceUuids = serviceUuids;
        this.deviceName = deviceName;
        this.bytes = bytes;
    }

    /** Null when the bytes are null or malformed. */
    public static SpecScanRecord parseFromBytes(byte[] record) {
        if (record == null) return null;
        List<ParcelUuid> uuids = null;
        String name = null;
        int i = 0;
        try {
            while (i < record.length) {
                int len = record[i++] & 0xFF;
                if (len == 0) break;
                int type = record[i] & 0xFF;
                int start = i + 1, dataLen = len - 1;
                if (start + dataLen > record.length) return null;
                switch (type) {
                    case 0x02: case 0x03: case 0x04: case 0x05: case 0x06: case 0x07: {
                        int size = type <= 0x03 ? 2 : type <= 0x05 ? 4 : 16;
                        if (uuids == null) uuids = new ArrayList<>();
                        for (int p = start; p + size <= start + dataLen; p += size) uuids.add(parseUuid(record, p, size));
                        break;
                    }
                    case 0x08: case 0x09:
                        name = new String(record, start, dataLen, StandardCharsets.UTF_8);
                        break;
                    default:
                        break;
                }
                i += len;
            }
        } catch (RuntimeException e) {
            return null;
        }
        return new SpecScanRecord(uuids, name, record);
    }

    private static ParcelUuid parseUuid(byte[] b, int off, int size) {
        if (size == 16) {
            long lsb = 0, msb = 0;
            for (int k = 7; k >= 0; k--) lsb = (lsb << 8) | (b[off + k] & 0xFF);
            for (int k = 15; k >= 8; k--) msb = (msb << 8) | (b[off + k] & 0xFF);
            return new ParcelUuid(new UUID(msb, lsb));
        }
        long v = 0;
        for (int k = size - 1; k >= 0; k--) v = (v << 8) | (b[off + k] & 0xFF);
        return new ParcelUuid(new UUID((v << 32) | 0x1000L, BASE_LSB));
    }

    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
