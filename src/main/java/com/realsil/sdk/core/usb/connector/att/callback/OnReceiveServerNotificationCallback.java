package com.realsil.sdk.core.usb.connector.att.callback;

/**
 * Registered with the connector; handle value notifications reach
 * OnUsbDeviceStatusChangeCallback.onReceiveHandleValueNotification.
 */
public interface OnReceiveServerNotificationCallback {
}
