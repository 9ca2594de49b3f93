// Stand-in for the vendor SDK class com.realsil.sdk.dfu.image.LoadParams (absent), written from its callers: what
// FirmwareLoaderX needs to open and check an image file.
package com.realsil.sdk.dfu.image;

import android.content.Context;

import com.realsil.sdk.dfu.model.OtaDeviceInfo;

public class LoadParams {
    /** fileLocation 1: the path names a file in the app's assets (under images/). */
    public static final int FILE_LOCATION_ASSETS = 1;

    public Context context;
    public String filePath;
    public String fileSuffix;
    public OtaDeviceInfo otaDeviceInfo;
    public int workMode;
    public int primaryIcType;
    public int fileLocation;
    public boolean icCheckEnabled;
    public boolean sectionSizeCheckEnabled;
    public boolean versionCheckEnabled;
    public int versionCheckMode;

    public static class Builder {
        private final LoadParams p = new LoadParams();

        public Builder with(Context context) { p.context = context; return this; }
        public Builder setFilePath(String v) { p.filePath = v; return this; }
        public Builder setFileSuffix(String v) { p.fileSuffix = v; return this; }
        public Builder setOtaDeviceInfo(OtaDeviceInfo v) { p.otaDeviceInfo = v; return this; }
        public Builder setWorkMode(int v) { p.workMode = v; return this; }
        public Builder setPrimaryIcType(int v) { p.primaryIcType = v; return this; }
        public Builder fileLocation(int v) { p.fileLocation = v; return this; }
        public Builder setIcCheckEnabled(boolean v) { p.icCheckEnabled = v; return this; }
        public Builder setSectionSizeCheckEnabled(boolean v) { p.sectionSizeCheckEnabled = v; return this; }
        public Builder setVersionCheckEnabled(boolean v) { p.versionCheckEnabled = v; return this; }
        public Builder versionCheckEnabled(boolean v, int mode) { p.versionCheckEnabled = v; p.versionCheckMode = mode; return this; }
        public LoadParams build() { return p; }
    }
}
