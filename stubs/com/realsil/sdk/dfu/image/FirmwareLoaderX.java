// Stand-in for the vendor SDK class com.realsil.sdk.dfu.image.FirmwareLoaderX (absent), written from its callers:
// opens the chosen file (a path, or an asset when the file location is 1) and checks it as one image.
package com.realsil.sdk.dfu.image;

import android.content.Context;
import android.text.TextUtils;

import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.image.pack.SubFileInfo;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.ImageVersionInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.CRC32;

public class FirmwareLoaderX {
    public static final String DEFAULT_SUFFIX = "bin";

    /** Opens the file: from the assets (tried as given, then under images/) when fileLocation is 1. */
    public static InputStream open(Context context, String path, int fileLocation) throws IOException {
        if (fileLocation != LoadParams.FILE_LOCATION_ASSETS) return new FileInputStream(path);
        if (context == null) throw new IOException("no context to open asset " + path);
        try {
            return context.getAssets().open(path);
        } catch (IOException e) {
            return context.getAssets().open("images/" + path);
        }
    }

    public static BinInfo loadImageBinInfo(LoadParams params) throws DfuException {
        if (params == null || TextUtils.isEmpty(params.filePath)) {
            throw new DfuException("no image file given", DfuException.ERROR_INVALID_PARAMS);
        }
        if (params.fileLocation != LoadParams.FILE_LOCATION_ASSETS) {
            File f = new File(params.filePath);
            if (!f.isFile() || !f.canRead()) {
                throw new DfuException("cannot open " + params.filePath, DfuException.ERROR_FILE_NOT_FOUND);
            }
        }
        int size = 0;
        CRC32 crc = new CRC32();
        try (InputStream in = open(params.context, params.filePath, params.fileLocation)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                size += n;
                crc.update(buf, 0, n);
            }
        } catch (IOException e) {
            throw new DfuException("cannot read " + params.filePath + ": " + e.getMessage(), DfuException.ERROR_FILE_NOT_FOUND);
        }

        OtaDeviceInfo device = params.otaDeviceInfo;
        BinInfo info = new BinInfo();
        info.fileName = new File(params.filePath).getName();
        info.fileSize = size;
        // A raw file carries no version field: its CRC-32 identifies the image (and is what the
        // stand-in target reports once the image is installed).
        info.version = (int) crc.getValue();
        info.icType = params.primaryIcType != 0 ? params.primaryIcType : device != null ? device.icType : 0;
        if (device != null && device.isBankEnabled()) info.updateBank = device.getInactiveBank();

        String expected = TextUtils.isEmpty(params.fileSuffix) ? DEFAULT_SUFFIX : params.fileSuffix;
        String suffix = FileUtils.getSuffix(params.filePath);
        if (suffix == null || !suffix.equalsIgnoreCase(expected)) {
            info.status = BinInfo.STATUS_INVALID_SUFFIX;
        } else if (size == 0) {
            info.status = BinInfo.STATUS_EMPTY_FILE;
        } else if (params.icCheckEnabled && device != null && params.primaryIcType != 0 && params.primaryIcType != device.icType) {
            info.status = BinInfo.STATUS_IC_NOT_MATCH;
        } else if (params.sectionSizeCheckEnabled && device != null && size > sectionSize(device)) {
            info.status = BinInfo.STATUS_SECTION_SIZE_EXCEEDED;
        } else {
            info.status = BinInfo.STATUS_OK;
            SubFileInfo sub = new SubFileInfo(params.context, params.filePath, params.fileLocation, info.icType, 0, size, info.version);
            info.supportSubFileInfos = Collections.singletonList(sub);
            info.supportBinInputStreams = new ArrayList<>(Collections.singletonList(sub.getBinInputStream(info.icType)));
        }
        return info;
    }

    /** The size of the target's first image section; no limit when it reports none. */
    private static int sectionSize(OtaDeviceInfo device) {
        for (ImageVersionInfo v : device.getImageVersionInfos()) {
            if (v.getSectionSize() > 0) return v.getSectionSize();
        }
        return Integer.MAX_VALUE;
    }
}
