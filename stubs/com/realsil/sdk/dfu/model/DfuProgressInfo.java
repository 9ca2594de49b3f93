// Stand-in for the vendor SDK class com.realsil.sdk.dfu.model.DfuProgressInfo (absent), written from its callers:
// the progress of a DFU run, computed from the bytes sent over the total.
package com.realsil.sdk.dfu.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class DfuProgressInfo implements Parcelable {
    private int currentFileIndex;
    private int maxFileCount = 1;
    private int bytesSent;
    private int imageSize;
    private int activeImageSize;

    public DfuProgressInfo(int currentFileIndex, int maxFileCount, int bytesSent, int imageSize, int activeImageSize) {
        this.currentFileIndex = currentFileIndex;
        this.maxFileCount = maxFileCount;
        this.bytesSent = bytesSent;
        this.imageSize = imageSize;
        this.activeImageSize = activeImageSize;
    }

    /** Percent of the current image sent. */
    public int getProgress() {
        return imageSize <= 0 ? 0 : (int) (100L * bytesSent / imageSize);
    }

    /** Percent of all images sent. */
    public int getTotalProgress() {
        return maxFileCount <= 0 ? 0 : (100 * currentFileIndex + getProgress()) / maxFileCount;
    }

    public int getCurrentFileIndex() { return currentFileIndex; }
    public int getMaxFileCount() { return maxFileCount; }
    public int getImageSize() { return imageSize; }
    public int getActiveImageSize() { return activeImageSize; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(currentFileIndex);
        dest.writeInt(maxFileCount);
        dest.writeInt(bytesSent);
        dest.writeInt(imageSize);
        dest.writeInt(activeImageSize);
    }

    public static final Creator<DfuProgressInfo> CREATOR = new Creator<DfuProgressInfo>() {
        @Override
        public DfuProgressInfo createFromParcel(Parcel in) {
            return new DfuProgressInfo(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public DfuProgressInfo[] newArray(int size) {
            return new DfuProgressInfo[size];
        }
    };

    @Override
    public String toString() {
        return String.format(Locale.US, "DfuProgressInfo{file %d/%d, %d/%d bytes, progress=%d%%, total=%d%%}",
                currentFileIndex + 1, maxFileCount, bytesSent, imageSize, getProgress(), getTotalProgress());
    }
}
