/*
 * Defines the integer IDs that mark each image kind in an OTA upgrade bin file, in two nested
 * constant holders, BB2 and Bbpro, that a caller picks between. The two tables agree on every ID
 * from 10126 to 10139 and on 10144, and differ only for 10140 to 10143.
 */
package com.realsil.sdk.dfu.image.constants;

/**
 * 对应OTA升级bin文件的ID
 */

public final class ImageId {

    /**
     * In this table, IDs 10140 to 10143 name platform, stack and framework images.
     */
    public final static class BB2 {
        /**
         * OCCD and BOOTPATCH share 10126, so a lookup of that number cannot tell them apart.
         */
        public final static int OCCD = 10126;
        public final static int BOOTPATCH = 10126;
        public final static int OTA_HEADER = 10128;
        public final static int SECURE_BOOT_LOADER = 10129;
        public final static int MCU_PATCH = 10130;
        public final static int MCU_APP = 10131;
        public final static int DSP_PATCH = 10132;
        public final static int DSP_APP = 10133;
        public final static int MCU_DATA = 10134;
        public final static int DSP_DATA = 10135;
        public final static int EXT0_ANC = 10136;
        public final static int EXT1 = 10137;
        public final static int EXT2 = 10138;
        public final static int EXT3 = 10139;
        public final static int PLATFORM = 10140;
        public final static int LOWER_STACK = 10141;
        public final static int UPPER_STACK = 10142;
        public final static int FRAMEWORK = 10143;
        public final static int SYS_DATA = 10144;
    }
    public final static class Bbpro {
        public final static int OCCD = 10126;
        public final static int BOOTPATCH = 10126;
        public final static int OTA_HEADER = 10128;
        public final static int SECURE_BOOT_LOADER = 10129;
        public final static int MCU_PATCH = 10130;
        public final static int MCU_APP = 10131;
        public final static int DSP_PATCH = 10132;
        public final static int DSP_APP = 10133;
        public final static int MCU_DATA = 10134;
        public final static int DSP_DATA = 10135;
        public final static int EXT0_ANC = 10136;
        public final static int EXT1 = 10137;
        public final static int EXT2 = 10138;
        public final static int EXT3 = 10139;
        /**
         * Here 10140 to 10143 are extension slots EXT4 to EXT7, so the same ID reads differently
         * than under BB2.
         */
        public final static int EXT4 = 10140;
        public final static int EXT5 = 10141;
        public final static int EXT6 = 10142;
        public final static int EXT7 = 10143;
        public final static int SYS_DATA = 10144;

    }

}
