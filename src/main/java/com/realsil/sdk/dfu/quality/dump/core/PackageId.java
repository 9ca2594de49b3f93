/*
 * Package id bytes as reported by the device, grouped by IC. DumpHelper.parseIcInfo picks BBPro or
 * Bblite from the IC id and switches on these values to get a name. Values repeat across the two
 * groups, so a package id means nothing without its IC id.
 */
package com.realsil.sdk.dfu.quality.dump.core;

public class PackageId {
    // RTK BB Pro
    public static final class BBPro {
        /**
         * parseIcInfo uses these constants as switch cases, so values within one group must stay
         * distinct or that switch will not compile. Gaps such as 0x01, 0x03–0x05 and 0x07 have no
         * name here and resolve to "Unknown".
         */
        public static final byte RTL8763BM = 0x00;
        public static final byte RTL8763BF = 0x02;
        public static final byte RTL8763BO = 0x06;
        public static final byte RTL8763BFR = 0x08;
        public static final byte RTL8763BOM = 0x0A;
        public static final byte RTL8763BOA = 0x0B;
        public static final byte RTL8763BFS = 0x0C;
        public static final byte RTL8763BFL = 0x0D;
        public static final byte RTL8763BFP = 0x0E;
        public static final byte RTL8763BMF = 0x0F;
        public static final byte RTL8763BFR_VLS = 0x10;
        public static final byte RTL8763BMF_VS = 0x11;
        public static final byte RTL8763BRC = 0x12;
        public static final byte XM1001 = 0x13;
        public static final byte RTL8763BFR_VHP = 0x14;
        public static final byte XM1000 = 0x15;
        public static final byte RTL8763BFR_VHC = 0x16;
        public static final byte RTL8763BFP_VSG = 0x17;
        public static final byte RTL8763BFR_VXP = 0x18;
        public static final byte RTL8763BFR_VXC = 0x19;
        public static final byte RTL8763BFJ = 0x1A;
        public static final byte RTL8763BF_VB = 0x1B;
        public static final byte RTL8763BFP_VJ = 0x1C;
    }

    // RTK BB lite
    public static final class Bblite {
        public static final byte RTL8773BF = 0x01;
        public static final byte RTL8773BFR = 0x02;
        public static final byte XM2000 = 0x03;
        public static final byte XM3000 = 0x04;
        public static final byte RTL8753BFR = 0x05;
        public static final byte HQ3000 = 0x06;
        public static final byte XM3700 = 0x07;
        public static final byte HQ3700 = 0x08;
        public static final byte RTL8773BFR_VF = 0x09;
        public static final byte AP2000 = 0x0B;
        public static final byte AP3000 = 0x0C;
        public static final byte RTL8753BAK = 0x0D;
    }
}
