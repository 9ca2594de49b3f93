/*
 * Holds what a dump session learns about one device: two names, an address, IC and package ids, a
 * support bitmask and six firmware version byte arrays. setFwVersion cuts one raw version reply
 * into the six arrays at fixed offsets, while every other field is set directly. toString renders
 * everything as multi-line text, with the arrays in hex.
 */
package com.realsil.sdk.dfu.quality.dump.core;

import androidx.annotation.NonNull;

import com.realsil.sdk.core.utility.DataConverter;

public class DumpDeviceInfo {
    public String leName;
    public String legacyName;
    public String bdAddr;

    /**
     * firmware version
     */
    public byte[] appVersion;      // 5

    public byte[] patchVersion;      // 4

    public byte[] mcuConfigToolVersion; //16

    public byte[] dspConfigToolVersion; //6

    public byte[] dspAppVersion; //4

    public byte[] dspSysVersion; //4

    public byte packageId;
    public byte icId;

    /**
     * Stays 0 until setSupportBitmask is called; toString prints at least four hex digits, so 0x25
     * shows as 0x0025.
     */
    public int supportBitmask = 0;

    /**
     * Returns the field's own array, not a copy, so a caller writing into it changes this object;
     * the other array getters behave the same way.
     */
    public byte[] getAppVersion() {
        return appVersion;
    }

    public String getBdAddr() {
        return bdAddr;
    }

    public byte[] getDspAppVersion() {
        return dspAppVersion;
    }

    public byte[] getDspConfigToolVersion() {
        return dspConfigToolVersion;
    }

    public byte[] getDspSysVersion() {
        return dspSysVersion;
    }

    public byte getIcId() {
        return icId;
    }

    public String getLeName() {
        return leName;
    }

    public String getLegacyName() {
        return legacyName;
    }

    public byte[] getMcuConfigToolVersion() {
        return mcuConfigToolVersion;
    }

    public byte getPackageId() {
        return packageId;
    }

    public byte[] getPatchVersion() {
        return patchVersion;
    }

    public int getSupportBitmask() {
        return supportBitmask;
    }

    public void setBdAddr(String bdAddr) {
        this.bdAddr = bdAddr;
    }

    /**
     * Replaces all six arrays with new zero-filled ones before reading, so nothing from an earlier
     * call survives, and a null or short value leaves zeros rather than null fields. The value is
     * read as 39 contiguous bytes: app 0–4, patch 5–8, MCU config tool 9–24, DSP config tool
     * 25–30, DSP app 31–34, DSP sys 35–38.
     */
    public void setFwVersion(byte[] value) {
        appVersion = new byte[5];
        patchVersion = new byte[4];
        mcuConfigToolVersion = new byte[16];
        dspConfigToolVersion = new byte[6];
        dspAppVersion = new byte[4];
        dspSysVersion = new byte[4];
        if (value == null) {
            return;
        }

        // Each block is copied only when the value reaches that block's last byte. For a 20-byte
        // value, app and patch are filled, and the four later arrays stay all zero because 20 is
        // below 25.
        if (value.length >= 5) {
            System.arraycopy(value, 0, appVersion, 0, 5);
        }

        if (value.length >= 9) {
            System.arraycopy(value, 5, patchVersion, 0, 4);
        }

        if (value.length >= 25) {
            System.arraycopy(value, 9, mcuConfigToolVersion, 0, 16);
        }

        if (value.length >= 31) {
            System.arraycopy(value, 25, dspConfigToolVersion, 0, 6);
        }
        if (value.length >= 35) {
            System.arraycopy(value, 31, dspAppVersion, 0, 4);
        }
        if (value.length >= 39) {
            System.arraycopy(value, 35, dspSysVersion, 0, 4);
        }
    }

    public void setIcId(byte icId) {
        this.icId = icId;
    }

    public void setLeName(String leName) {
        this.leName = leName;
    }

    public void setLegacyName(String legacyName) {
        this.legacyName = legacyName;
    }

    public void setPackageId(byte packageId) {
        this.packageId = packageId;
    }

    public void setSupportBitmask(int supportBitmask) {
        this.supportBitmask = supportBitmask;
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("leName=%s", leName));
        builder.append(String.format(", legacyName=%s", legacyName));
        builder.append(String.format(", bdAddr=%s", bdAddr));
        builder.append(String.format("\nsupportBitmask=0x%04X", supportBitmask));
        builder.append(String.format("\nappVersion=%s", DataConverter.bytes2Hex(appVersion)));
        builder.append(String.format("\npatchVersion=%s", DataConverter.bytes2Hex(patchVersion)));
        builder.append(String.format("\nmcuConfigToolVersion=%s", DataConverter.bytes2Hex(mcuConfigToolVersion)));
        builder.append(String.format("\ndspConfigToolVersion=%s", DataConverter.bytes2Hex(dspConfigToolVersion)));
        builder.append(String.format("\ndspAppVersion=%s", DataConverter.bytes2Hex(dspAppVersion)));
        builder.append(String.format("\ndspSysVersion=%s", DataConverter.bytes2Hex(dspSysVersion)));
        // %02X prints a byte as its unsigned value, so an icId of 0x0B shows as ic=0x0B.
        builder.append(String.format("\nic=0x%02X, package=0x%02X", icId, packageId));
        return builder.toString();
    }
}
