/*
 * Constants for the dump protocol: command opcodes sent to the device, event opcodes it answers
 * with, parameter and report sub-codes for flash transfers, flash type ids, and the bitmask values
 * that DumpHelper turns into selectable entries. The class has no behavior.
 */
package com.realsil.sdk.dfu.quality.dump.core;

public class DumpProfile {

    public static final byte PARAM_START_TRANSPORT = 0x00;
    public static final byte PARAM_CONTINUE_TRANSPORT = 0x01;
    public static final byte PARAM_GET_SUPPORT_IMAGE_TYPE = 0x02;

    /**
     * 获取固件版本号
     */
    public static final short CMD_GET_FW_VERSION = 0x0308;

    /**
     * 获取配置设置(框图,配置包)
     */
    public static final short CMD_GET_CFG_SETTINGS = 0x0017;

    /**
     * 获取BD ADDR
     */
    public static final short CMD_GET_BD_ADDR = 0x001C;

    public static final short CMD_GET_PACKAGE_ID = 0x030F;

    /**
     * 从Flash中读取数据
     */
    public static final short CMD_GET_FLASH_DATA = 0x030D;

    public static final int EVENT_REPORT_CFG_SETTINGS = 0x0018;
    public static final int EVENT_FW_VERSION = 0x0909;
    public static final int EVENT_GET_BD_ADDR = 0x001A;
    public static final int EVENT_REPORT_FLASH_DATA = 0x90E;
    public static final int EVENT_REPORT_PACKAGE_ID = 0x911;


    /**
     * Each FLASH_TYPE number n from 0 to 8 matches the DUMP_MASK bit 1 << n below, so type 5 pairs
     * with mask 0x20. Whole flash breaks this pattern, pairing type 0xFF with mask bit 31.
     */
    public static final byte FLASH_TYPE_SYSTEM_CONFIG = 0;
    public static final byte FLASH_TYPE_ROM_PATCH_IMAGE = 1;
    public static final byte FLASH_TYPE_APP_IMAGE = 2;
    public static final byte FLASH_TYPE_DSP_SYSTEM_IMAGE = 3;
    public static final byte FLASH_TYPE_DSP_APP_IMAGE = 4;
    public static final byte FLASH_TYPE_FTL_DATA = 5;
    public static final byte FLASH_TYPE_ANC_IMAGE = 6;
    public static final byte FLASH_TYPE_LOG_PARTITION = 7;
    public static final byte FLASH_TYPE_CORE_DUMP_PARTITION = 8;
    public static final byte FLASH_TYPE_WHOLE_FLASH = (byte) 0xFF;

    public static final int DUMP_MASK_SYSTEM_CONFIG = 0x1;
    public static final int DUMP_MASK_ROM_PATCH_IMAGE = 0x2;
    public static final int DUMP_MASK_APP_IMAGE = 0x4;
    public static final int DUMP_MASK_DSP_SYSTEM_IMAGE = 0x8;
    public static final int DUMP_MASK_DSP_APP_IMAGE = 0x10;
    public static final int DUMP_MASK_FTL_DATA = 0x20;
    public static final int DUMP_MASK_ANC_IMAGE = 0x40;
    public static final int DUMP_MASK_LOG_PARTITION = 0x80;
    public static final int DUMP_MASK_CORE_DUMP_PARTITION = 0x100;
    /**
     * Bit 31 makes this int constant negative (Integer.MIN_VALUE). Test for it with an AND against
     * the mask, never with a sign or greater-than-zero check.
     */
    public static final int DUMP_MASK_WHOLE_FLASH = 0x80000000;
    public static final int DUMP_MASK = 0;

    public static final byte REPORT_FLASH_DATA_TRANS_DATA_INFO = 0x00;
    public static final byte REPORT_FLASH_DATA_CONTINUE_TRANS_DATA = 0x01;
    public static final byte REPORT_FLASH_DATA_END_TRANS_DATA = 0x02;
    public static final byte REPORT_FLASH_DATA_SUPPORT_IMAGE_TYPE = 0x03;


}
