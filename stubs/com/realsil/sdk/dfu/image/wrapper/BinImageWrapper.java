// Stand-in for the vendor SDK class com.realsil.sdk.dfu.image.wrapper.BinImageWrapper (absent), written from its
// callers: the display name and formatted version of an image in a file.
package com.realsil.sdk.dfu.image.wrapper;

import java.util.Locale;

public class BinImageWrapper {
    int imageVersion;
    int otaVersion;
    String name = "Image";

    public int getImageVersion() {
        return imageVersion;
    }

    /** The version as four bytes, least significant first; "--" for none (0xFFFFFFFF). */
    public String getFormatedVersion() {
        if (imageVersion == -1) return "--";
        int v = imageVersion;
        return String.format(Locale.US, "%d.%d.%d.%d", v & 0xFF, (v >> 8) & 0xFF, (v >> 16) & 0xFF, (v >>> 24));
    }

    public String getFlashLayoutName() {
        return name;
    }

    public static class Builder {
        private final BinImageWrapper w = new BinImageWrapper();

        public Builder setOtaVersion(int v) { w.otaVersion = v; return this; }
        public Builder setImageVersion(int v) { w.imageVersion = v; return this; }

        /** binId 512 is the patch, 768 the application, -1 the patch extension. */
        public Builder setFormatWithBinId(int icType, int binId) {
            w.name = binId == 512 ? "Patch" : binId == 768 ? "App" : binId == -1 ? "Patch Extension" : String.format(Locale.US, "Bin 0x%04X", binId);
            return this;
        }

        public Builder setFormatWithBitNumber(int icType, int bitNumber) {
            w.name = "Image " + bitNumber;
            return this;
        }

        public BinImageWrapper build() { return w; }
    }
}
