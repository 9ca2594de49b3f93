// Stand-in for the vendor SDK class com.realsil.sdk.bbpro.core.transportlayer.AckPacket (absent), written from its
// callers: the device's ack of a command (event 0x0000 carrying the command's opcode and a status, 0 = OK).
package com.realsil.sdk.bbpro.core.transportlayer;

public class AckPacket extends TransportLayerPacket {
    public static final int OPCODE = 0x0000;

    private final int toAckId;
    private final byte status;

    public AckPacket(int toAckId, byte status) {
        super(OPCODE, new byte[]{(byte) toAckId, (byte) (toAckId >> 8), status});
        this.toAckId = toAckId;
        this.status = status;
    }

    public int getToAckId() {
        return toAckId;
    }

    public byte getStatus() {
        return status;
    }
}
