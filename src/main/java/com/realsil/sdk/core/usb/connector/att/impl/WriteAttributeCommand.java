/*
 * Builds a write command packet from a handle and a value. createCommand must be called before
 * getSendData returns anything.
 */
package com.realsil.sdk.core.usb.connector.att.impl;

import com.realsil.sdk.core.usb.connector.att.callback.WriteAttributeCommandCallback;

/**
 * ATT Write command (0x52) in report 16: report id, length, opcode, handle, value.
 */
public class WriteAttributeCommand extends BaseWriteAttributeCommand {
    public final short handle;
    public final byte[] value;

    public WriteAttributeCommand(short handle, byte[] value, WriteAttributeCommandCallback callback) {
        this.handle = handle;
        this.value = value;
        this.writeAttributeCommandCallback = callback;
    }

    public void createCommand() {
        byte[] params = BaseAttributeRequest.handleParams(handle, value);
        sendData = new byte[3 + params.length];
        sendData[0] = 16;
        // The length counts the opcode, two handle bytes and the value: a 3-byte value gives 6, in
        // an 8-byte packet.
        sendData[1] = (byte) (1 + params.length);
        sendData[2] = 0x52;
        System.arraycopy(params, 0, sendData, 3, params.length);
    }
}
