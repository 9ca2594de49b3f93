/*
 * Listener interface that is handed a server indication as raw bytes.
 */
package com.realsil.sdk.core.usb.connector.att.callback;

public interface OnReceiveServerIndicationCallback {
    void onReceiveServerIndication(byte[] data);
}
