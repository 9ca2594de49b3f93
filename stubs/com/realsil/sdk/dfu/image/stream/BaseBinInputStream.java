// Stand-in for the vendor SDK class com.realsil.sdk.dfu.image.stream.BaseBinInputStream (absent), written from its
// callers: the byte stream of one image of a firmware file. The file is opened on the first read.
package com.realsil.sdk.dfu.image.stream;

import android.content.Context;

import com.realsil.sdk.dfu.image.FirmwareLoaderX;

import java.io.IOException;
import java.io.InputStream;

public class BaseBinInputStream extends InputStream {
    /** Bin id of an application image (512 is a patch). */
    public static final int BIN_ID_APP = 768;

    public int otaVersion;

    private final Context context;
    private final String path;
    private final int fileLocation;
    private final int imageSize;
    private final int binId;
    private InputStream in;

    public BaseBinInputStream(Context context, String path, int fileLocation, int imageSize, int binId) {
        this.context = context;
        this.path = path;
        this.fileLocation = fileLocation;
        this.imageSize = imageSize;
        this.binId = binId;
    }

    public int getBinId() {
        return binId;
    }

    public int getImageSize() {
        return imageSize;
    }

    private InputStream source() throws IOException {
        if (in == null) in = FirmwareLoaderX.open(context, path, fileLocation);
        return in;
    }

    @Override
    public int read() throws IOException {
        return source().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return source().read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        if (in != null) in.close();
        in = null;
    }
}
