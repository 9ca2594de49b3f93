package com.realsil.sdk.core.usb.connector.att.impl;

import com.realsil.sdk.core.usb.connector.att.callback.WriteAttributeCommandCallback;

/**
 * An ATT command: sent without a response, so it is not queued like a request.
 */
public abstract class BaseWriteAttributeCommand {
    public byte[] sendData;
    public WriteAttributeCommandCallback writeAttributeCommandCallback;

    public byte[] getSendData() {
        return sendData;
    }

    public WriteAttributeCommandCallback getWriteAttributeCommandCallback() {
        return writeAttributeCommandCallback;
    }
}
