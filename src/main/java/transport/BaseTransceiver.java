package transport;

import android.content.Context;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.DataConverter;

import java.util.Arrays;
import java.util.Locale;

import handler.PacketHandler;

/**
 * Transport framing shared by the transceivers. A data packet is a 9-byte header
 * (macSrcId, macDstId, 0x5A, length of the rest little-endian, 0x00, opcode & 0x1F, CID 0x0000)
 * followed by the upper layer data (type, command, payload). An ack is 2 bytes: the dst and src
 * ids of the packet it acknowledges.
 */
public abstract class BaseTransceiver implements Transceiver {
    public Context context;
    public TransceiverListener listener;
    /**
     * Sequence id put in the next packet sent, and the id of the peer last heard from.
     */
    public int macSrcId = 0;
    public int macDstId = 0;

    public PacketHandler packetHandler = new PacketHandler() {
        @Override
        public void onReceive(byte[] data) {
            parsePacket(data);
        }

        @Override
        public void onStateChanged(int state) {
            if (listener != null) {
                listener.onConnectionStateChanged(state);
            }
        }
    };

    public BaseTransceiver(Context context, TransceiverListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static String formatMicros(Long micros) {
        return micros >= 1000 ? String.format(Locale.US, "%.3f ms", micros / 1000.0) : micros + " us";
    }

    public void parsePacket(byte[] data) {
        if (data == null) {
            return;
        }
        if (data.length == 2) {
            ZLogger.v(String.format(Locale.US, ">> [ACK] %s", DataConverter.bytes2Hex(data)));
            onAckReceived(data[1] & 0xFF);
            return;
        }
        if (data.length < 9 || (data[2] & 0xFF) != 0x5A) {
            ZLogger.w("invalid packet: " + DataConverter.bytes2Hex(data));
            return;
        }
        int length = (data[3] & 0xFF) | ((data[4] & 0xFF) << 8);
        UdpPacket packet = new UdpPacket(data[0] & 0xFF, data[1] & 0xFF, data[6] & 0x1F,
                Arrays.copyOfRange(data, 9, Math.max(9, Math.min(data.length, length + 5))));
        HrpMessage message = null;
        if (packet.data.length >= 2) {
            message = new HrpMessage(packet.data[0] & 0xFF, packet.data[1] & 0xFF,
                    Arrays.copyOfRange(packet.data, 2, packet.data.length));
        }
        onPacketReceived(packet, new ReceivedData(packet.opcode, message));
    }

    /**
     * @param macSrcId the src id of the packet the peer acknowledged
     */
    public abstract void onAckReceived(int macSrcId);

    /**
     * A data packet arrived: it is to be acked and its data handed on.
     */
    public abstract void onPacketReceived(UdpPacket packet, ReceivedData data);
}
