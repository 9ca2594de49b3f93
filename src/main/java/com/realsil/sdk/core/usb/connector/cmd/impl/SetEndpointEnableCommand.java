/*
 * Enables whichever inbound endpoint the local connector reports as usable: bulk in when
 * available, control in otherwise. The constructor samples availability once. setRequestOpcode,
 * createRequest and parseResponse then all branch on that stored flag, so the request opcode and
 * the expected reply opcode stay consistent for the object's lifetime. Success or failure is
 * reported through SetEndpointEnableCommandCallback.
 */
package com.realsil.sdk.core.usb.connector.cmd.impl;

import com.realsil.sdk.core.usb.connector.LocalUsbConnector;
import com.realsil.sdk.core.usb.connector.cmd.callback.SetEndpointEnableCommandCallback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * this command enables the bulk in endpoint when it is available,
 * otherwise the control in endpoint
 */
public class SetEndpointEnableCommand extends BaseUsbRequest {

    public boolean endpointAvailable = false;

    public SetEndpointEnableCommand() {
        // Queried once here; a later change in endpoint availability does not affect this
        // instance.
        endpointAvailable = LocalUsbConnector
                .getInstance()
                .checkBulkInEndpointIsAvailable();
    }

    public void addSetEndpointEnableCommandCallback(SetEndpointEnableCommandCallback callback) {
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
        byteBuffer.putShort(2, requestOpcode);
        byteBuffer.put(4, (byte) 1);
        // Both constants equal 0x01, so byte 5 is 1 either way; only the opcode tells the device
        // which endpoint to enable.
        if (endpointAvailable) {
            byteBuffer.put(5, (byte) SetBulkInCommand.WORK_MODE_ENABLE_USB_BULK_IN);
        } else {
            byteBuffer.put(5, (byte) SetControlInCommand.WORK_MODE_ENABLE_USB_CONTROL_IN);
        }
    }

    @Override
    public void setRequestOpcode() {
        if (endpointAvailable) {
            // Reuses the opcodes of SetBulkInCommand and SetControlInCommand, so the reply is
            // checked against the same value the matching single-purpose command would use.
            requestOpcode = -880;
        } else {
            requestOpcode = -887;
        }
    }

    @Override
    public void setMessageLength() {
        // Both branches give 4, so the buffer is 6 bytes whichever endpoint is chosen.
        if (endpointAvailable) {
            // cmd:2byte + unknown 1byte  + work mode 1byte
            messageLength = 4;
        } else {
            messageLength = 4;
        }
    }

    public SetEndpointEnableCommandCallback getEndpointEnableCommandCallback() {
        return (SetEndpointEnableCommandCallback) this.callback;
    }

    @Override
    public void parseResponse(byte[] value) {
        super.parseResponse(value);
        if (this.responseOpcode == this.requestOpcode && this.statusCode == STATUS_SUCCESS) {
            // No mode is passed because the enabled endpoint follows from endpointAvailable.
            if (getEndpointEnableCommandCallback() != null)
                getEndpointEnableCommandCallback().onSetSuccess();
        } else {
            if (getEndpointEnableCommandCallback() != null)
                getEndpointEnableCommandCallback().onSetFailed();
        }
    }
}
