// Stand-in for the vendor SDK class com.realsil.sdk.dfu.exception.OtaException (absent), written from its callers.
package com.realsil.sdk.dfu.exception;

import com.realsil.sdk.dfu.DfuException;

public class OtaException extends DfuException {
    public OtaException(String message, int errorNumber) {
        super(message, errorNumber);
    }
}
