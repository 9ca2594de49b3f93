package transport;

import com.realsil.sdk.core.utility.DataConverter;

import java.util.Locale;

/**
 * A transport packet: mac ids (-1 = filled in by the transceiver when sent), opcode (the module)
 * and the upper layer data.
 */
public class UdpPacket {
    public int macSrcId;
    public int macDstId;
    public int opcode;
    public byte[] data;

    public UdpPacket(int macSrcId, int macDstId, int opcode, byte[] data) {
        this.macSrcId = macSrcId;
        this.macDstId = macDstId;
        this.opcode = opcode;
        this.data = data;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "src=%d, dst=%d, opcode=0x%02X, data=%s",
                macSrcId, macDstId, opcode, DataConverter.bytes2Hex(data));
    }
}
