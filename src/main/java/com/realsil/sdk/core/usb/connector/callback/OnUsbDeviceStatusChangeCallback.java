/*
 * Listener for what a USB device reports: raw endpoint data, attach and connection status changes,
 * and decoded notifications by handle.
 */
package com.realsil.sdk.core.usb.connector.callback;

public interface OnUsbDeviceStatusChangeCallback {
    void onReceiveEndpointData(byte[] data, int endpointType);

    void onDeviceAttachStatusHasChanged(boolean attached);

    void onDeviceConnectionStatusHasChanged(boolean connected);

    void onReceiveHandleValueNotification(short handle, byte[] value);
}
