// Stand-in for the vendor SDK class com.realsil.sdk.dfu.model.ImageVersionInfo (absent), written from its callers.
package com.realsil.sdk.dfu.model;

public class ImageVersionInfo {
    private final int bitNumber;
    private final int indication;
    private final int imageId;
    private final int version;
    private final int sectionSize;

    public ImageVersionInfo(int bitNumber, int indication, int imageId, int version, int sectionSize) {
        this.bitNumber = bitNumber;
        this.indication = indication;
        this.imageId = imageId;
        this.version = version;
        this.sectionSize = sectionSize;
    }

    public int getBitNumber() { return bitNumber; }
    public int getIndication() { return indication; }
    public int getImageId() { return imageId; }
    public int getVersion() { return version; }
    public int getSectionSize() { return sectionSize; }
}
