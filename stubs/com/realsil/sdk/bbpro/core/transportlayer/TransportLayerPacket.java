// Stand-in for the vendor SDK class com.realsil.sdk.bbpro.core.transportlayer.TransportLayerPacket (absent), written
// from its callers: an event from the device; its payload is the opcode (2 bytes LE) followed by the parameters.
package com.realsil.sdk.bbpro.core.transportlayer;

public class TransportLayerPacket {
    private final int opcode;
    private final byte[] parameters;

    public TransportLayerPacket(int opcode, byte[] parameters) {
        this.opcode = opcode;
        this.parameters = parameters == null ? new byte[0] : parameters;
    }

    public int getOpcode() {
        return opcode;
    }

    public byte[] getParameters() {
        return parameters;
    }

    public byte[] getPayload() {
        byte[] p = new byte[2 + parameters.length];
        p[0] = (byte) opcode;
        p[1] = (byte) (opcode >> 8);
        System.arraycopy(parameters, 0, p, 2, parameters.length);
        return p;
    }
}
