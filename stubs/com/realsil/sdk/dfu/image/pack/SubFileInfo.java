// Stand-in for the vendor SDK class com.realsil.sdk.dfu.image.pack.SubFileInfo (absent), written from its callers:
// one image inside a firmware file. Its size is in 4-byte words for IC types up to 3, in bytes otherwise.
package com.realsil.sdk.dfu.image.pack;

import android.content.Context;

import com.realsil.sdk.dfu.image.stream.BaseBinInputStream;

public class SubFileInfo {
    public int bitNumber;
    public int icType;
    public int size;
    public int version;

    private final Context context;
    private final String path;
    private final int fileLocation;
    private final int byteSize;

    public SubFileInfo(Context context, String path, int fileLocation, int icType, int bitNumber, int byteSize, int version) {
        this.context = context;
        this.path = path;
        this.fileLocation = fileLocation;
        this.icType = icType;
        this.bitNumber = bitNumber;
        this.byteSize = byteSize;
        this.size = icType <= 3 ? byteSize / 4 : byteSize;
        this.version = version;
    }

    /** The file-indicator bit of this image. */
    public int wrapperBitNumber() {
        return 1 << bitNumber;
    }

    public BaseBinInputStream getBinInputStream(int icType) {
        return getBinInputStream(context, icType);
    }

    public BaseBinInputStream getBinInputStream(Context context, int icType) {
        BaseBinInputStream s = new BaseBinInputStream(context, path, fileLocation, byteSize, BaseBinInputStream.BIN_ID_APP);
        s.otaVersion = version;
        return s;
    }
}
