// Stand-in for the vendor SDK class com.realsil.sdk.bbpro.core.protocol.CommandContract (absent), written from its
// callers. The stand-in's command packet: 0xAA, length (2 bytes LE, opcode + parameters), opcode (2 bytes LE),
// parameters, checksum (the byte that makes the sum of all bytes after 0xAA zero).
package com.realsil.sdk.bbpro.core.protocol;

public class CommandContract {
    public static final byte SYNC = (byte) 0xAA;

    public static byte[] buildPacket(short opcode) {
        return buildPacket(opcode, new byte[0]);
    }

    public static byte[] buildPacket(short opcode, byte param) {
        return buildPacket(opcode, new byte[]{param});
    }

    public static byte[] buildPacket(short opcode, byte[] params) {
        if (params == null) params = new byte[0];
        int len = 2 + params.length;
        byte[] p = new byte[4 + len];
        p[0] = SYNC;
        p[1] = (byte) len;
        p[2] = (byte) (len >> 8);
        p[3] = (byte) opcode;
        p[4] = (byte) (opcode >> 8);
        System.arraycopy(params, 0, p, 5, params.length);
        int sum = 0;
        for (int i = 1; i < p.length - 1; i++) sum += p[i];
        p[p.length - 1] = (byte) -sum;
        return p;
    }

    /** The opcode of a packet built here, or -1 if the bytes are not one. */
    public static int parseOpcode(byte[] p) {
        if (p == null || p.length < 6 || p[0] != SYNC) return -1;
        int len = (p[1] & 0xFF) | ((p[2] & 0xFF) << 8);
        int sum = 0;
        for (int i = 1; i < p.length; i++) sum += p[i];
        if (len + 4 != p.length || (byte) sum != 0) return -1;
        return (p[3] & 0xFF) | ((p[4] & 0xFF) << 8);
    }

    public static byte[] parseParams(byte[] p) {
        byte[] params = new byte[p.length - 6];
        System.arraycopy(p, 5, params, 0, params.length);
        return params;
    }
}
