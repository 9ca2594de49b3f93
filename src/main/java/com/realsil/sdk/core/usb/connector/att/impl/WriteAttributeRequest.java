package com.realsil.sdk.core.usb.connector.att.impl;

/**
 * ATT Write request (0x12); the server answers with a Write response (0x13).
 */
public class WriteAttributeRequest extends BaseAttributeRequest {
    public boolean written;

    public WriteAttributeRequest(short handle, byte[] value) {
        attParams = handleParams(handle, value);
    }

    @Override
    public void setRequestOpcode() {
        attOpcode = 0x12;
    }

    @Override
    public void parseResponse(byte[] value) {
        super.parseResponse(value);
        written = value.length > 2 && value[2] == 0x13;
    }
}
