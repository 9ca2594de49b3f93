/*
 * Adds set-outcome events to the request callback; success also reports a mode byte.
 */
package com.realsil.sdk.core.usb.connector.cmd.callback;

import com.realsil.sdk.core.usb.connector.BaseRequestCallback;

public class SetBulkInCommandCallback extends BaseRequestCallback {
    public void onSetSuccess(byte mode) {
    }

    public void onSetFailed() {
    }
}
