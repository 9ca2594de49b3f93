// Stand-in for the vendor SDK class com.realsil.sdk.bbpro.core.transportlayer.EventPacket (absent), written from its
// callers: parses an event payload (opcode, 2 bytes LE, then the parameters).
package com.realsil.sdk.bbpro.core.transportlayer;

public class EventPacket {
    protected int opcode;
    protected int paramsLen;
    protected byte[] mEventParams;

    public boolean parse(byte[] payload) {
        if (payload == null || payload.length < 2) return false;
        opcode = (payload[0] & 0xFF) | ((payload[1] & 0xFF) << 8);
        paramsLen = payload.length - 2;
        mEventParams = new byte[paramsLen];
        System.arraycopy(payload, 2, mEventParams, 0, paramsLen);
        return true;
    }
}
