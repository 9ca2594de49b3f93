// Stand-in for the vendor SDK class com.realsil.sdk.dfu.model.DeviceInfo (absent), written from its callers: the
// identity a target reports (IC type, OTA spec version, protocol, mode).
package com.realsil.sdk.dfu.model;

import java.util.Locale;

public class DeviceInfo {
    public int icType;
    public int specVersion;
    public int protocolType;
    public int mode;

    /** Reads the basic info block: icType, specVersion, mode, protocolType (little endian 16 bits). */
    public void parseX0000(byte[] data) {
        if (data == null) return;
        if (data.length > 0) icType = data[0] & 0xFF;
        if (data.length > 1) specVersion = data[1] & 0xFF;
        if (data.length > 2) mode = data[2] & 0xFF;
        if (data.length > 4) protocolType = (data[3] & 0xFF) | ((data[4] & 0xFF) << 8);
    }

    public int getProtocolType() {
        return protocolType;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "icType=0x%02X, specVersion=%d, protocolType=0x%04X, mode=%d", icType, specVersion, protocolType, mode);
    }
}
