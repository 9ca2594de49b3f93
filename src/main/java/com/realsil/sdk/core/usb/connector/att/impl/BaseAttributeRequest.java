/*
 * Subclasses fill attOpcode and attParams. setMessageLength must run before createRequest, because
 * the buffer size and the length byte both come from messageLength.
 */
package com.realsil.sdk.core.usb.connector.att.impl;

import com.realsil.sdk.core.usb.connector.BaseRequest;
import com.realsil.sdk.core.usb.connector.BaseRequestCallback;

/**
 * An ATT request in a USB report: report id, length of what follows, ATT opcode, parameters.
 */
public abstract class BaseAttributeRequest extends BaseRequest {
    public int reportId = 16;
    public byte attOpcode;
    public byte[] attParams = new byte[0];

    public void addRequestCallback(BaseRequestCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setMessageLength() {
        // Counts the opcode and the parameters but not the report id or the length byte; a read of
        // one handle gives 1 + 2 = 3.
        messageLength = 1 + attParams.length;
    }

    @Override
    public void createRequest() {
        // Two more bytes hold the report id and the length. With messageLength 3 the buffer is 5
        // bytes: 16, 3, opcode, handle low, handle high.
        requestBufferLength = messageLength + 2;
        requestBuffer = new byte[requestBufferLength];
        requestBuffer[0] = (byte) reportId;
        requestBuffer[1] = (byte) messageLength;
        requestBuffer[2] = attOpcode;
        System.arraycopy(attParams, 0, requestBuffer, 3, attParams.length);
        packetType = reportId;
        // the connector sends sendData and reports to requestCallback
        sendData = requestBuffer;
        requestCallback = callback;
    }

    @Override
    public void parseResponse(byte[] value) {
        responseHeader = value[0];
        // Masked so a length byte above 127 reads as a positive count.
        responseLength = value[1] & 0xFF;
    }

    /**
     * The handle goes little-endian, then the value: handle 0x0012 with value {7} gives 12 00 07;
     * a null value gives only the two handle bytes.
     */
    public static byte[] handleParams(short handle, byte[] value) {
        byte[] params = new byte[2 + (value == null ? 0 : value.length)];
        params[0] = (byte) handle;
        params[1] = (byte) (handle >> 8);
        if (value != null) {
            System.arraycopy(value, 0, params, 2, value.length);
        }
        return params;
    }
}
