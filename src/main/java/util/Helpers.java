package util;

import com.realsil.sdk.dfu.model.DfuProgressInfo;

public final class Helpers {
    /**
     * The file number shown for a progress report, capped at the number of files.
     */
    public static int fileNumber(DfuProgressInfo progressInfo, int number) {
        return Math.min(number, progressInfo.getMaxFileCount());
    }
}
