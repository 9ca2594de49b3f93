/*
 * Builds the 6-byte request that turns bulk in transfer on or off and turns the device's reply
 * into a callback. The constructor's mode goes into the last request byte. parseResponse calls
 * onSetSuccess with that mode only when the reply echoes this opcode with status zero, and calls
 * onSetFailed otherwise. setMessageLength and setRequestOpcode must run before createRequest,
 * because it reads both fields.
 */
package com.realsil.sdk.core.usb.connector.cmd.impl;

import com.realsil.sdk.core.usb.connector.cmd.callback.SetBulkInCommandCallback;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * this command using to enable or disable bulk in data transfer
 */
public class SetBulkInCommand extends BaseUsbRequest {

    public static final int WORK_MODE_DISABLE_USB_BULK_IN = 0x00;
    public static final int WORK_MODE_ENABLE_USB_BULK_IN = 0x01;

    @Retention(RetentionPolicy.SOURCE)
    public @interface WorkMode {

    }

    @WorkMode
    public byte workMode;

    public SetBulkInCommand(int mode) {
        // Keeps only the low 8 bits of mode, so WORK_MODE_ENABLE_USB_BULK_IN is stored as 1.
        this.workMode = (byte) mode;
    }

    public void addSetBulkInCommandCallback(SetBulkInCommandCallback callback) {
        this.callback = callback;
    }

    @Override
    public void createRequest() {
        super.createRequest();

        ByteBuffer byteBuffer = ByteBuffer.wrap(requestBuffer);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        this.packetType = 4;

        // A newly wrapped buffer starts at position 0, so this relative put writes index 0; the
        // absolute puts below leave the position alone. Bytes become 4, messageLength, opcode low
        // byte, opcode high byte, 1, workMode.
        byteBuffer.put((byte) 4);
        byteBuffer.put(1, (byte)messageLength);
        byteBuffer.putShort(2, requestOpcode);
        byteBuffer.put(4, (byte) 1);
        byteBuffer.put(5, workMode);
    }

    @Override
    public void setRequestOpcode() {
        requestOpcode = -880;
    }

    @Override
    public void setMessageLength() {
        // cmd:2byte + unknown 1byte  + work mode 1byte
        messageLength = 4;
    }

    public SetBulkInCommandCallback getBulkInCommandCallback() {
        return (SetBulkInCommandCallback) this.callback;
    }

    @Override
    public void parseResponse(byte[] value) {
        super.parseResponse(value);
        // Both checks are needed: a short reply leaves statusCode at 0xFF and responseOpcode
        // unread, so it falls to onSetFailed.
        if (this.responseOpcode == this.requestOpcode && this.statusCode == STATUS_SUCCESS) {
            if (getBulkInCommandCallback() != null)
                getBulkInCommandCallback().onSetSuccess(this.workMode);
        } else {
            if (getBulkInCommandCallback() != null)
                getBulkInCommandCallback().onSetFailed();
        }
    }
}
