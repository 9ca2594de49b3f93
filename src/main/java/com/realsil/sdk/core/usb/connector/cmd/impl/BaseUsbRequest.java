/*
 * Builds USB command packets and decodes their replies for the command subclasses. createRequest
 * sizes requestBuffer as messageLength plus two opcode bytes and passes that same array to the
 * connector as sendData. parseResponse pulls the echoed opcode and the status byte out of a reply,
 * and each subclass compares them with its own requestOpcode.
 */
package com.realsil.sdk.core.usb.connector.cmd.impl;

import android.util.Log;

import com.realsil.sdk.core.usb.connector.BaseRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class BaseUsbRequest extends BaseRequest {
    public static final byte STATUS_SUCCESS = 0;

    public short requestOpcode; // short

    public short responseOpcode; // short

    /**
     * Starts at 0xFF rather than STATUS_SUCCESS, so a reply of 8 bytes or fewer, which
     * parseResponse does not decode, leaves the command counted as failed.
     */
    public byte statusCode = ((byte)0xFF);

    @Override public void createRequest() {

        // messageLength must already be set by the subclass; with the value 4 used by the
        // subclasses the buffer is 6 bytes.
        int length = this.messageLength + 2; // extra 2 opcode size

        this.requestBufferLength = length;
        this.requestBuffer = new byte[this.requestBufferLength];

        this.packetType = 4;
        // the connector sends sendData and reports to requestCallback: same array, same callback
        this.sendData = this.requestBuffer;
        this.requestCallback = this.callback;
    }

    public short getRequestOpcode() {
        return requestOpcode;
    }

    @Override public void parseResponse(byte[] value) {
        // An empty array throws ArrayIndexOutOfBoundsException here, before the length check.
        this.responseHeader = value[0];

        if (value.length > 8) {
            this.responseLength = value[1] & 0xff;
            // read response opcode and status code
            ByteBuffer byteBuffer = ByteBuffer.wrap(value);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // Reads bytes 5 and 6 as one little-endian short, then byte 7 as the status.
            this.responseOpcode = byteBuffer.getShort(5);
            this.statusCode = byteBuffer.get(7);

            Log.d("NAT",String.format("response_opcode=%02X, status_code=%02X",
                    this.responseOpcode, this.statusCode));
        }
    }
}
