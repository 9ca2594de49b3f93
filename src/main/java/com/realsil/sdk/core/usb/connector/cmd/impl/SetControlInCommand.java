/*
 * Builds the 6-byte request that enables or disables the USB control in endpoint and reports the
 * outcome through SetControlInCommandCallback. The packet has the same layout as the bulk in
 * command but carries its own opcode. A reply counts as success only when it echoes that opcode
 * with status zero; the success callback then receives the mode that was sent. Both length and
 * opcode setters must run before createRequest.
 */
package com.realsil.sdk.core.usb.connector.cmd.impl;

import com.realsil.sdk.core.usb.connector.cmd.callback.SetControlInCommandCallback;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * this command using to enable or disable usb control in endpoint data transfer
 */
public class SetControlInCommand extends BaseUsbRequest {

    public static final int WORK_MODE_DISABLE_USB_CONTROL_IN = 0x00;
    public static final int WORK_MODE_ENABLE_USB_CONTROL_IN = 0x01;

    @Retention(RetentionPolicy.SOURCE)
    public @interface WorkMode {

    }

    @WorkMode
    public byte workMode;

    public SetControlInCommand(int mode) {
        // The int is narrowed to a byte, so only 0x00 or 0x01 survive unchanged.
        this.workMode = (byte) mode;
    }

    public void addSetControlInCommandCallback(SetControlInCommandCallback callback) {
        this.callback = callback;
    }

    @Override
    public void createRequest() {
        super.createRequest();

        ByteBuffer byteBuffer = ByteBuffer.wrap(requestBuffer);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        this.packetType = 4;

        byteBuffer.put((byte) 4);
        byteBuffer.put(1, (byte) messageLength);
        // The opcode is written little-endian into bytes 2 and 3, matching the order in which
        // BaseUsbRequest reads it back from the reply.
        byteBuffer.putShort(2, requestOpcode);
        byteBuffer.put(4, (byte) 1);
        byteBuffer.put(5, workMode);
    }

    @Override
    public void setRequestOpcode() {
        requestOpcode = -887;
    }

    @Override
    public void setMessageLength() {
        // cmd:2byte + unknown 1byte  + work mode 1byte
        messageLength = 4;
    }

    public SetControlInCommandCallback getControlInCommandCallback() {
        return (SetControlInCommandCallback) this.callback;
    }

    @Override
    public void parseResponse(byte[] value) {
        super.parseResponse(value);
        // If the reply was too short to decode, responseOpcode keeps its field default of 0, which
        // differs from -887, so onSetFailed is called.
        if (this.responseOpcode == this.requestOpcode && this.statusCode == STATUS_SUCCESS) {
            if (getControlInCommandCallback() != null)
                getControlInCommandCallback().onSetSuccess(this.workMode);
        } else {
            if (getControlInCommandCallback() != null)
                getControlInCommandCallback().onSetFailed();
        }
    }
}
