/*
 * Adds set-outcome events to the request callback; success carries no extra value.
 */
package com.realsil.sdk.core.usb.connector.cmd.callback;

import com.realsil.sdk.core.usb.connector.BaseRequestCallback;

public class SetEndpointEnableCommandCallback extends BaseRequestCallback {
    public void onSetSuccess() {
    }

    public void onSetFailed() {
    }
}
