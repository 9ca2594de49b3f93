/*
 * Both methods are no-ops; subclasses override only the send outcome they need.
 */
package com.realsil.sdk.core.usb.connector.att.callback;

public class WriteAttributeCommandCallback {
    public void onSendSuccess() {
    }

    public void onSendFailed(int errorCode) {
    }
}
