// Stand-in for the vendor SDK class com.realsil.sdk.dfu.image.BinFactory (absent), written from its callers: loads
// a firmware file from a path, as FirmwareLoaderX does.
package com.realsil.sdk.dfu.image;

import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

public class BinFactory {

    public static BinInfo loadImageBinInfo(String path, OtaDeviceInfo deviceInfo, boolean versionCheck) throws DfuException {
        return FirmwareLoaderX.loadImageBinInfo(new LoadParams.Builder()
                .setFilePath(path)
                .setOtaDeviceInfo(deviceInfo)
                .setVersionCheckEnabled(versionCheck)
                .build());
    }
}
