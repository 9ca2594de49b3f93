package com.realsil.sdk.core.usb.connector.att.impl;

/**
 * ATT Exchange MTU request (0x02); the response (0x03) carries the server MTU.
 */
public class ExchangeMtuRequest extends BaseAttributeRequest {
    public int serverMtu;

    public ExchangeMtuRequest(int clientMtu) {
        attParams = new byte[]{(byte) clientMtu, (byte) (clientMtu >> 8)};
    }

    @Override
    public void setRequestOpcode() {
        attOpcode = 0x02;
    }

    @Override
    public void parseResponse(byte[] value) {
        super.parseResponse(value);
        if (value.length >= 5) {
            serverMtu = (value[3] & 0xFF) | ((value[4] & 0xFF) << 8);
        }
    }
}
