// Stand-in for the vendor SDK class com.realsil.sdk.dfu.j.a (absent; an obfuscated version checker), written from its
// callers: 0 when the target reports the image's version as installed.
package com.realsil.sdk.dfu.j;

import com.realsil.sdk.dfu.image.stream.BaseBinInputStream;
import com.realsil.sdk.dfu.model.ImageVersionInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

public class a {

    public static int checkPackImageVersion(int bitNumber, BaseBinInputStream stream, OtaDeviceInfo deviceInfo) {
        if (stream == null || deviceInfo == null) return 1;
        for (ImageVersionInfo v : deviceInfo.getImageVersionInfos()) {
            if (v.getBitNumber() == bitNumber) return v.getVersion() == stream.otaVersion ? 0 : 1;
        }
        return 1;
    }

    public static int checkSingleImageVersion(BaseBinInputStream stream, OtaDeviceInfo deviceInfo) {
        if (stream == null || deviceInfo == null) return 1;
        return deviceInfo.getAppVersion() == stream.otaVersion ? 0 : 1;
    }
}
