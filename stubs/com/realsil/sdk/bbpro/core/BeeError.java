// Stand-in for the vendor SDK class com.realsil.sdk.bbpro.core.BeeError (absent), written from its callers.
package com.realsil.sdk.bbpro.core;

public class BeeError {
    public static final int SUCCESS = 0;
    public static final int BLUETOOTH_DISABLED = 1;
    public static final int INVALID_DEVICE = 2;

    public final int code;
    public final String message;

    public BeeError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
