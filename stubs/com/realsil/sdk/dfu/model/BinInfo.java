// Stand-in for the vendor SDK class com.realsil.sdk.dfu.model.BinInfo (absent), written from its callers: the result
// of loading a firmware file. The pack format is not known here: the whole file is one image.
package com.realsil.sdk.dfu.model;

import com.realsil.sdk.dfu.image.pack.SubFileInfo;
import com.realsil.sdk.dfu.image.stream.BaseBinInputStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BinInfo {
    public static final int STATUS_OK = 4096;
    /** The file's suffix is not the expected one. */
    public static final int STATUS_INVALID_SUFFIX = 4097;
    /** The file is empty. */
    public static final int STATUS_EMPTY_FILE = 4098;
    /** The image is larger than the target's bank (section size check). */
    public static final int STATUS_SECTION_SIZE_EXCEEDED = 4099;
    /** The image is for another IC type (IC check). */
    public static final int STATUS_IC_NOT_MATCH = 4100;

    public int status;
    public String fileName;
    public long fileSize;
    public boolean isPackFile;
    public int updateBank = 0xF;
    public int icType;
    public int version;
    public List<BaseBinInputStream> supportBinInputStreams;
    public List<SubFileInfo> supportSubFileInfos;
    public List<SubFileInfo> forceCopyImages = new ArrayList<>();

    public ArrayList<SubFileInfo> getSubFileInfos(int bank) {
        return supportSubFileInfos == null ? new ArrayList<SubFileInfo>() : new ArrayList<>(supportSubFileInfos);
    }

    public BaseBinInputStream getSingleBinInputStream() {
        return supportSubFileInfos == null || supportSubFileInfos.isEmpty() ? null
                : supportSubFileInfos.get(0).getBinInputStream(icType);
    }

    public int getOtaHeaderImageVersion(int bank) {
        return version;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "BinInfo{status=0x%04X, fileName=%s, fileSize=%d, icType=%d, version=0x%08X, updateBank=0x%X}",
                status, fileName, fileSize, icType, version, updateBank);
    }
}
