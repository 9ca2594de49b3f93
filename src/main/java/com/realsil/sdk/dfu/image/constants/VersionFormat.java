/*
 * Numeric codes for upgrade file version formats; as interface fields they are implicitly public
 * static final constants.
 */
package com.realsil.sdk.dfu.image.constants;

public interface VersionFormat {
    /**************** 升级文件版本控制参数  ****************/
    public int FORMAT_L_8_8_8_8 = 0x01;
    public int FORMAT_B_8_8_8_8 = 0x02;
    public int FORMAT_L_4_8_15_5 = 0x03;
    public int FORMAT_L_32 = 0x04;
    public int FORMAT_L_4_8_9_11 = 0x05;
    public int FORMAT_UNIT16 = 0x07;

    /**
     * In the first two display codes the high byte repeats a format code, e.g. 0x0201 carries 0x02
     * of FORMAT_B_8_8_8_8.
     */
    public int DISPLAY_FORMAT_L_8_8_8_8 = 0x0101;
    public int DISPLAY_FORMAT_B_8_8_8_8 = 0X0201;
    public int FORMAT_L_Min8_Maj8_CMin8_CMaj8 = 0x0202;
    public int FORMAT_L_Rsv_Rsv_Min8_Maj8 = 0x0203;

}
