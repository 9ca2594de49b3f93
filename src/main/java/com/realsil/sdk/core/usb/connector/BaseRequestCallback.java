package com.realsil.sdk.core.usb.connector;

/**
 * Events of one request; override the ones needed.
 */
public class BaseRequestCallback {
    public void onSendSuccess() {
    }

    public void onSendFailed(int errorCode) {
    }

    public void onReceiveTimeout() {
    }

    public void onReceiveFailed(byte attOpcode, byte error, short handle, byte requestOpcode) {
    }
}
