/*
 * Turns raw version bytes into display strings. Each method first checks that the array is
 * non-null and long enough, returns null otherwise, and ignores any bytes past the ones it needs.
 * Single bytes are printed as signed values, so a byte above 0x7F shows as negative. The final
 * field is a 16-bit number built from two bytes: high byte first in the patch, app and config tool
 * formats, and low byte first in the two DSP formats.
 */
package com.realsil.sdk.dfu.quality.dump;

import java.util.Locale;

public class VersionWrapper {


    public static String formatPatchVersion(byte[] localVerion) {
        if (localVerion != null && localVerion.length >= 4) {
            // For example, {1, 2, 0x01, 0x2C} gives "1.2.300", since 0x012C is 300. Masking the
            // low byte keeps its sign from spilling into the high bits.
            return String.format(Locale.US, "%d.%d.%d", localVerion[0],
                    localVerion[1], ((localVerion[2] << 8) & 0xff00) | localVerion[3] & 0x00ff);
        } else {
            return null;
        }
    }

    public static String formatAppVersion(byte[] localVerion) {
        if (localVerion != null && localVerion.length >= 5) {
            return String.format(Locale.US, "%d.%d.%d.%d", localVerion[0],
                    localVerion[1], localVerion[2], ((localVerion[3] << 8) & 0xff00) | localVerion[4] & 0x00ff);
        } else {
            return null;
        }
    }

    public static String formatMcuConfigToolVersion(byte[] localVerion) {
        if (localVerion != null && localVerion.length >= 6) {
            return String.format(Locale.US, "%d.%d.%d.%d(%d)", localVerion[0],
                    localVerion[1], localVerion[2], localVerion[3], ((localVerion[4] << 8) & 0xff00) | localVerion[5] & 0x00ff);
        }
        return null;
    }

    public static String formatDspSystemVersion(byte[] localVerion) {
        if (localVerion != null && localVerion.length >= 2) {
            // Low byte first: {0x2C, 0x01} gives "300".
            return String.format(Locale.US, "%d", ((localVerion[1] << 8) & 0xff00) | localVerion[0] & 0x00ff);
        }
        return null;
    }

    public static String formatDspAppVersion(byte[] localVerion) {
        if (localVerion != null && localVerion.length >= 2) {
            return String.format(Locale.US, "%d", ((localVerion[1] << 8) & 0xff00) | localVerion[0] & 0x00ff);
        }
        return null;
    }

    public static String formatDspConfigToolVersion(byte[] localVerion) {
        if (localVerion != null && localVerion.length >= 6) {
            return String.format(Locale.US, "%d.%d.%d.%d(%d)", localVerion[0],
                    localVerion[1], localVerion[2], localVerion[3], ((localVerion[4] << 8) & 0xff00) | localVerion[5] & 0x00ff);
        }
        return null;
    }
}
