/*
 * Parses an event whose parameters hold a type byte, a length byte and then that many name bytes,
 * after the base EventPacket parse has filled mEventParams and paramsLen.
 */
package com.realsil.sdk.dfu.quality.dump.core;

import com.realsil.sdk.bbpro.core.transportlayer.EventPacket;
import com.realsil.sdk.core.utility.DataConverter;

import app.util2.LogUtil;

public class ReportName extends EventPacket {
    public byte type;
    public int nameLength;
    public byte[] name;

    /**
     * Returns null when the base parse rejects the data.
     */
    public static ReportName builder(byte[] data) {
        ReportName packet = new ReportName();
        if (packet.parse(data)) {
            return packet;
        }
        return null;
    }

    @Override
    public boolean parse(byte[] value) {
        if (!super.parse(value)) {
            return false;
        }

        if (paramsLen > 0) {
            type = mEventParams[0];
        }
        if (paramsLen > 1) {
            nameLength = mEventParams[1] & 0xFF;
        }
        // Copies the name only when all nameLength bytes follow the two header bytes; otherwise
        // name stays null.
        if (paramsLen >= 2 + nameLength) {
            name = new byte[nameLength];
            System.arraycopy(mEventParams, 2, name, 0, nameLength);
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = LogUtil.builderOf("type=").append(type);
        builder.append(",name=").append(DataConverter.bytes2HexWithSeparate(name));

        return builder.toString();
    }
}
