package com.realsil.sdk.dfu.quality;

public final class BuildConfig {


    public static final String BUILD_TYPE = "release" ;
    public static final boolean DEBUG = false;
    public static final String ARTIFACT_ID = "rtk-dfu-quality";
    public static final String GROUP_ID = "com.realsil.sdk";
    public static final String LIBRARY_PACKAGE_NAME = "com.realsil.sdk.dfu.quality";
}
