// Stand-in for the vendor SDK class com.realsil.sdk.dfu.DfuConstants (absent), written from its callers: names of
// the OTA modes and bank states a target reports.
package com.realsil.sdk.dfu;

import java.util.Locale;

public class DfuConstants {

    public static String parseOtaMode(int mode) {
        switch (mode) {
            case 0: return "NORMAL";
            case 16: return "SILENT";
            default: return String.format(Locale.US, "0x%02X", mode);
        }
    }

    public static String parseAppBankInfo(int bank) {
        return parseBank(bank);
    }

    public static String parsePatchBankInfo(int bank) {
        return parseBank(bank);
    }

    private static String parseBank(int bank) {
        switch (bank) {
            case 0: return "BANK0";
            case 1: return "BANK1";
            case 0xF: return "SINGLE";
            default: return String.format(Locale.US, "0x%02X", bank);
        }
    }
}
