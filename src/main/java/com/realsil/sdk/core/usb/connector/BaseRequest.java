package com.realsil.sdk.core.usb.connector;

/**
 * A request sent to the USB device. The request classes build their packet in requestBuffer and
 * keep their callback in callback; the connector sends sendData and reports to requestCallback, so
 * {@link #createRequest()} implementations hand both on (see BaseUsbRequest / BaseAttributeRequest).
 */
public abstract class BaseRequest {
    public int messageLength;
    public byte[] requestBuffer;
    public int requestBufferLength;
    public int packetType;
    public byte responseHeader;
    public int responseLength;
    public byte[] sendData;
    public BaseRequestCallback callback;
    public BaseRequestCallback requestCallback;

    public abstract void createRequest();

    public abstract void parseResponse(byte[] value);

    public abstract void setRequestOpcode();

    public abstract void setMessageLength();
}
