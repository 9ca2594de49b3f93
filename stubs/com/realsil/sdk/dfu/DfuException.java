// Stand-in for the vendor SDK class com.realsil.sdk.dfu.DfuException (absent), written from its callers.
package com.realsil.sdk.dfu;

public class DfuException extends Exception {
    /** The image file could not be found or opened. */
    public static final int ERROR_FILE_NOT_FOUND = 0x0401;
    /** The image file could not be read. */
    public static final int ERROR_FILE_READ = 0x0402;
    /** No file path (or no Context for an asset) was given. */
    public static final int ERROR_INVALID_PARAMS = 0x0403;

    private final int errorNumber;

    public DfuException(String message, int errorNumber) {
        super(message);
        this.errorNumber = errorNumber;
    }

    public int getErrorNumber() {
        return errorNumber;
    }

    public int getErrCode() {
        return errorNumber;
    }
}
