package com.realsil.sdk.core.usb.connector.att.callback;

/**
 * Registered with the connector; receives each handle value notification packet.
 */
public interface OnReceiveServerNotificationCallback {
    void onReceiveServerNotification(byte[] data);
}
