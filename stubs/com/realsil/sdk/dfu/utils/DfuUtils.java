// Stand-in for the vendor SDK class com.realsil.sdk.dfu.utils.DfuUtils (absent), written from its callers.
package com.realsil.sdk.dfu.utils;

import com.realsil.sdk.core.utility.DataConverter;
import com.realsil.sdk.dfu.image.wrapper.BinImageWrapper;

import java.util.Locale;

public class DfuUtils {

    public static String formatImageVersionWithBinId(int icType, int binId, int specVersion, int version) {
        return new BinImageWrapper.Builder().setFormatWithBinId(icType, binId).setImageVersion(version).build().getFormatedVersion();
    }

    public static String formatBatteryLevel(int level) {
        return level < 0 ? "--" : String.format(Locale.US, "%d%%", Math.min(level, 100));
    }

    /** The level (0 to 100) for a battery LevelListDrawable. */
    public static int getBatteryLevel(int level) {
        return Math.max(0, Math.min(level, 100));
    }

    public static String formatLinkKey(byte[] key) {
        return key == null ? "" : DataConverter.bytes2HexWithSeparate(key);
    }
}
