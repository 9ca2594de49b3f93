/*
 * Tracks one dump transfer from the device and saves its bytes to a file. initialize opens an
 * output stream for a file under the "OTA/dump" save folder. transferStart then records the
 * expected total and the type bitmask and zeroes the received count. Each trasfer call accepts a
 * chunk only when its bitmask matches, adds the chunk length to the count and passes the chunk to
 * writeDumpData. If initialize was not called or failed, the stream stays null, so chunks are
 * counted and logged but not saved.
 */
package com.realsil.sdk.dfu.quality.dump;

import androidx.annotation.NonNull;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.DataConverter;
import com.realsil.sdk.core.utility.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class DumpProgressInfo {
    public int maxDumpCount;

    public int curDumpIndex;
    public int curDumpBitmask;
    public int curDumpTotalSize;
    public int curDumpReceivedSize;

    public String curDumpFileName;

    public FileOutputStream dumpStream = null;

    public int getCurDumpBitmask() {
        return curDumpBitmask;
    }

    public String getCurDumpFileName() {
        return curDumpFileName;
    }

    public int getCurDumpIndex() {
        return curDumpIndex;
    }

    public int getCurDumpReceivedSize() {
        return curDumpReceivedSize;
    }

    public int getCurDumpTotalSize() {
        return curDumpTotalSize;
    }

    public int getMaxDumpCount() {
        return maxDumpCount;
    }

    public boolean initialize(String dumpFileName) {
        this.curDumpFileName = dumpFileName;

        File logFile;
        // Cleared first so that a failed open reports false instead of leaving a stream from an
        // earlier call in place.
        dumpStream = null;
        try {
            logFile = FileUtils.getSaveFile("OTA/dump", curDumpFileName);

            // A FileOutputStream opened on a path replaces any existing file of that name instead
            // of appending to it.
            dumpStream = new FileOutputStream(logFile.getPath());
        } catch (IOException e) {
            e.printStackTrace();
        }

        ZLogger.d("curDumpFileName=" + curDumpFileName);

        return dumpStream != null;
    }

    public void setCurDumpBitmask(int curDumpBitmask) {
        this.curDumpBitmask = curDumpBitmask;
    }

    public void setCurDumpFileName(String curDumpFileName) {
        this.curDumpFileName = curDumpFileName;
    }

    public void setCurDumpIndex(int curDumpIndex) {
        this.curDumpIndex = curDumpIndex;
    }

    public void setCurDumpReceivedSize(int curDumpReceivedSize) {
        this.curDumpReceivedSize = curDumpReceivedSize;
    }

    public void setCurDumpTotalSize(int curDumpTotalSize) {
        this.curDumpTotalSize = curDumpTotalSize;
    }

    public void setMaxDumpCount(int maxDumpCount) {
        this.maxDumpCount = maxDumpCount;
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(String.format(Locale.US, "bitMask:0x%02X, progress=%d/%d", curDumpBitmask,
                curDumpReceivedSize, curDumpTotalSize));
        return stringBuilder.toString();
    }

    public void transferStart(byte bitMask, int totalSize) {
        // The byte is sign-extended into the int, so a mask byte of 0x80 is stored as -128.
        this.curDumpBitmask = bitMask;
        this.curDumpTotalSize = totalSize;
        this.curDumpReceivedSize = 0;
        ZLogger.v(toString());
    }

    /**
     * Synchronized so that the count update and the file write of one chunk finish before the next
     * chunk is handled.
     */
    public synchronized void trasfer(byte bitMask, byte[] data) {
        // data for another dump type is ignored
        if (bitMask != curDumpBitmask) {
            ZLogger.w(String.format("ignore bitMask:0x%02X", bitMask));
            return;
        }

        // The count grows by the chunk length even when the write below fails. For example, chunks
        // of 20 and 12 bytes against a total of 64 log progress=32/64.
        this.curDumpReceivedSize += data.length;

        ZLogger.v(toString());
        writeDumpData(data);
    }

    /**
     * Returns true when the data was written to the stream. Returns false for null data, no stream
     * or a failed write.
     */
    public final boolean writeDumpData(byte[] data) {
        if (data == null) {
            return false;
        }
        // The whole chunk is logged as hex before it is written.
        String hex = DataConverter.bytes2Hex(data);
        String msg = String.format(Locale.US, "saveDump2Hex:(%d) %s", data.length, hex);
        ZLogger.v(msg);

        if (dumpStream != null) {
            try {
                dumpStream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }
}
