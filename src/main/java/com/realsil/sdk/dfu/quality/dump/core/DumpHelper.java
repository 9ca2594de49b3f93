/*
 * Turns numbers read from the device into lists and text for display. wrapperFlashTypeInfo expands
 * a dump bitmask, built from the DumpProfile DUMP_MASK constants, into one FlashTypeInfo per
 * recognized set bit. parseIcInfo maps an IC id plus a package id to a part name using the
 * PackageId tables. Neither method keeps state, so both can be called in any order.
 */
package com.realsil.sdk.dfu.quality.dump.core;

import java.util.ArrayList;
import java.util.List;

public class DumpHelper {

    /**
     * These are the only IC ids parseIcInfo recognizes; each one selects which PackageId table the
     * package id is looked up in.
     */
    public static final byte IC_ID_BBPRO = 0x0B;
    public static final byte IC_ID_BBLITE = 0x16;

    /**
     * Tests ten mask bits in a fixed order and appends an entry for each bit that is set, so the
     * list order never depends on how the bits were combined. For dumpMask 0x25 (0x1 | 0x4 | 0x20)
     * the result is SysConfig, App, FTL. Other bits produce nothing, and a mask of 0 gives an
     * empty list. Each call builds a new list, and every entry starts unselected.
     */
    public static List<FlashTypeInfo> wrapperFlashTypeInfo(int dumpMask) {
        List<FlashTypeInfo> flashTypes = new ArrayList<>();
        if ((dumpMask & DumpProfile.DUMP_MASK_SYSTEM_CONFIG) == DumpProfile.DUMP_MASK_SYSTEM_CONFIG) {
            flashTypes.add(new FlashTypeInfo(DumpProfile.DUMP_MASK_SYSTEM_CONFIG, "SysConfig"));
        }
        if ((dumpMask & DumpProfile.DUMP_MASK_ROM_PATCH_IMAGE) == DumpProfile.DUMP_MASK_ROM_PATCH_IMAGE) {
            flashTypes.add(new FlashTypeInfo(DumpProfile.DUMP_MASK_ROM_PATCH_IMAGE, "RomPatch"));
        }
        if ((dumpMask & DumpProfile.DUMP_MASK_APP_IMAGE) == DumpProfile.DUMP_MASK_APP_IMAGE) {
            flashTypes.add(new FlashTypeInfo(DumpProfile.DUMP_MASK_APP_IMAGE, "App"));
        }
        if ((dumpMask & DumpProfile.DUMP_MASK_DSP_SYSTEM_IMAGE) == DumpProfile.DUMP_MASK_DSP_SYSTEM_IMAGE) {
            flashTypes.add(new FlashTypeInfo(DumpProfile.DUMP_MASK_DSP_SYSTEM_IMAGE, "DspSys"));
        }
        if ((dumpMask & DumpProfile.DUMP_MASK_DSP_APP_IMAGE) == DumpProfile.DUMP_MASK_DSP_APP_IMAGE) {
            flashTypes.add(new FlashTypeInfo(DumpProfile.DUMP_MASK_DSP_APP_IMAGE, "DspApp"));
        }
        if ((dumpMask & DumpProfile.DUMP_MASK_FTL_DATA) == DumpProfile.DUMP_MASK_FTL_DATA) {
            flashTypes.add(new FlashTypeInfo(DumpProfile.DUMP_MASK_FTL_DATA, "FTL"));
        }
        if ((dumpMask & DumpProfile.DUMP_MASK_ANC_IMAGE) == DumpProfile.DUMP_MASK_ANC_IMAGE) {
            flashTypes.add(new FlashTypeInfo(DumpProfile.DUMP_MASK_ANC_IMAGE, "ANC"));
        }
        if ((dumpMask & DumpProfile.DUMP_MASK_LOG_PARTITION) == DumpProfile.DUMP_MASK_LOG_PARTITION) {
            flashTypes.add(new FlashTypeInfo(DumpProfile.DUMP_MASK_LOG_PARTITION, "LogPartition"));
        }
        if ((dumpMask & DumpProfile.DUMP_MASK_CORE_DUMP_PARTITION) == DumpProfile.DUMP_MASK_CORE_DUMP_PARTITION) {
            flashTypes.add(new FlashTypeInfo(DumpProfile.DUMP_MASK_CORE_DUMP_PARTITION, "CoreDumpPartition"));
        }
        // DUMP_MASK_WHOLE_FLASH is bit 31, so as an int it is negative. The equality test still
        // works because the AND keeps exactly that bit: a mask of 0x80000000 alone gives a single
        // WholeFlash entry.
        if ((dumpMask & DumpProfile.DUMP_MASK_WHOLE_FLASH) == DumpProfile.DUMP_MASK_WHOLE_FLASH) {
            flashTypes.add(new FlashTypeInfo(DumpProfile.DUMP_MASK_WHOLE_FLASH, "WholeFlash"));
        }
        return flashTypes;
    }

    /**
     * The IC id picks the table, then the package id picks the name within it. The same package
     * byte names different parts on the two ICs: 0x02 gives RTL8763BF under icId 0x0B but
     * RTL8773BFR under 0x16. Any other IC id, or a package id missing from the chosen table,
     * returns "Unknown".
     */
    public static String parseIcInfo(byte icId, byte packageId) {
        if (icId == IC_ID_BBPRO) {
            switch (packageId) {
                case PackageId.BBPro.RTL8763BM:
                    return "RTL8763BM";
                case PackageId.BBPro.RTL8763BF:
                    return "RTL8763BF";
                case PackageId.BBPro.RTL8763BO:
                    return "RTL8763BO";
                case PackageId.BBPro.RTL8763BFR:
                    return "RTL8763BFR";
                case PackageId.BBPro.RTL8763BOM:
                    return "RTL8763BOM";
                case PackageId.BBPro.RTL8763BOA:
                    return "RTL8763BOA";
                case PackageId.BBPro.RTL8763BFS:
                    return "RTL8763BFS";
                case PackageId.BBPro.RTL8763BFL:
                    return "RTL8763BFL";
                case PackageId.BBPro.RTL8763BFP:
                    return "RTL8763BFP";
                case PackageId.BBPro.RTL8763BMF:
                    return "RTL8763BMF";
                case PackageId.BBPro.RTL8763BFR_VLS:
                    return "RTL8763BFR-VLS";
                case PackageId.BBPro.RTL8763BMF_VS:
                    return "RTL8763BMF-VS";
                case PackageId.BBPro.RTL8763BRC:
                    return "RTL8763BRC";
                case PackageId.BBPro.XM1001:
                    return "XM1001";
                case PackageId.BBPro.RTL8763BFR_VHP:
                    return "RTL8763BFR-VHP/HL2001";
                case PackageId.BBPro.XM1000:
                    return "XM1000";
                case PackageId.BBPro.RTL8763BFR_VHC:
                    return "RTL8763BFR-VHC/HL2000";
                case PackageId.BBPro.RTL8763BFP_VSG:
                    return "RTL8763BFP-VSG";
                case PackageId.BBPro.RTL8763BFR_VXP:
                    return "RTL8763BFR-VXP";
                case PackageId.BBPro.RTL8763BFR_VXC:
                    return "RTL8763BFR-VXC";
                case PackageId.BBPro.RTL8763BFJ:
                    return "RTL8763BFJ";
                case PackageId.BBPro.RTL8763BF_VB:
                    return "RTL8763BF-VB";
                case PackageId.BBPro.RTL8763BFP_VJ:
                    return "RTL8763BFP-VJ";
                default:
                    return "Unknown";
            }
        } else if (icId == IC_ID_BBLITE) {
            switch (packageId) {
                case PackageId.Bblite.RTL8773BF:
                    return "RTL8773BF";
                case PackageId.Bblite.RTL8773BFR:
                    return "RTL8773BFR";
                case PackageId.Bblite.XM2000:
                    return "XM2000";
                case PackageId.Bblite.XM3000:
                    return "XM3000";
                case PackageId.Bblite.RTL8753BFR:
                    return "RTL8753BFR";
                case PackageId.Bblite.HQ3000:
                    return "HQ3000";
                case PackageId.Bblite.XM3700:
                    return "XM3700";
                case PackageId.Bblite.HQ3700:
                    return "HQ3700";
                case PackageId.Bblite.RTL8773BFR_VF:
                    return "RTL8773BFR_VF";
                case PackageId.Bblite.AP2000:
                    return "AP2000";
                case PackageId.Bblite.AP3000:
                    return "AP3000";
                case PackageId.Bblite.RTL8753BAK:
                    return "RTL8753BAK";
                // Bblite defines no 0x00 or 0x0A, so those package ids end here as "Unknown".
                default:
                    return "Unknown";
            }
        }
        return "Unknown";
    }
}
