/*
 * Read request for one handle; parseResponse keeps only the bytes after the response opcode.
 */
package com.realsil.sdk.core.usb.connector.att.impl;

import java.util.Arrays;

/**
 * ATT Read request (0x0A); the response (0x0B) carries the attribute value.
 */
public class ReadAttributeRequest extends BaseAttributeRequest {
    public byte[] attributeValue;

    public ReadAttributeRequest(short handle) {
        attParams = handleParams(handle, null);
    }

    @Override
    public void setRequestOpcode() {
        attOpcode = 0x0A;
    }

    @Override
    public void parseResponse(byte[] value) {
        super.parseResponse(value);
        // Copies from byte 3 to responseLength + 2, clamped to the packet. For example, length 4
        // in a 6-byte packet yields bytes 3 to 5, and a short packet yields an empty array.
        attributeValue = Arrays.copyOfRange(value, 3, Math.max(3, Math.min(value.length, responseLength + 2)));
    }
}
