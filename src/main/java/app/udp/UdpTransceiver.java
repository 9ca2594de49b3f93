/*
 * Exchanges packets over UDP with stop-and-wait: queued packets go out one at a time, resent about
 * once a second until the peer acks their source id or the retry limit is hit. Packets passed to
 * onPacketReceived are acked. start binds a UdpClient and launches its ReceiveThread, an RxThread
 * that passes ReceivedData to the listener, and a TxThread that sends acks and data. Shared state
 * is pendingPackets under LOCK, the single pendingAck slot, and the base class's
 * macSrcId/macDstId. Replies go to the address last heard from.
 */
package app.udp;

import android.content.Context;

import com.realsil.sdk.core.base.BaseThread;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.DataConverter;

import transport.BaseTransceiver;
import transport.ReceivedData;
import transport.UdpEndpoint;
import transport.UdpPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * packet transceiver via UDP
 */
public class UdpTransceiver extends BaseTransceiver {

    /**
     * Guards pendingPackets, which TxThread, sendData, onAckReceived and disconnect reach from
     * different threads.
     */
    public static final Object LOCK = new Object();

    public ArrayList<UdpPacket> pendingPackets; // packets waiting to be sent
    /**
     * One slot only: a newer received packet overwrites an ack not yet sent, so just the latest
     * one gets acked.
     */
    public volatile UdpPacket pendingAck = null;
    /**
     * Lets TxThread take and clear pendingAck in one atomic step.
     */
    private static final AtomicReferenceFieldUpdater<UdpTransceiver, UdpPacket> PENDING_ACK =
            AtomicReferenceFieldUpdater.newUpdater(UdpTransceiver.class, UdpPacket.class, "pendingAck");
    /**
     * Whether a data packet has been received since start, so macDstId holds its src id.
     */
    public boolean lastReceived = false;

    public RxThread rxThread; // packet receive thread
    public TxThread txThread = null; // packet transmit thread

    public UdpClient udpClient = null; // packet transmit socket client
    public Long lastSendNanos = System.nanoTime(); // time (nano seconds) for last packet send

    /**
     * constructor
     *
     * @param context  Context
     * @param listener TransceiverListener
     */
    public UdpTransceiver(final Context context, BaseTransceiver.TransceiverListener listener) {
        super(context, listener);
        this.udpClient = new UdpClient(context, packetHandler);
        this.pendingPackets = new ArrayList<>(100);
    }

    /**
     * Addition binds tighter than &, so this is ((p + 1) & 0xFF) % 255 and ids stay in 0..254: 253
     * gives 254, while 254 and 255 both wrap to 0.
     */
    public int nextSequence(int p) {
        return (p + 1 & 0xFF) % 0xFF;
    }

    /**
     * Binds the local host:port and starts the receive, rx and tx threads.
     */
    @Override
    public boolean start(String ip, String port) {
        if (udpClient == null) {
            udpClient = new UdpClient(context, packetHandler);
        }
        // A non-null receive thread means disconnect has not run since the last start, so the call
        // succeeds without rebinding.
        if (udpClient.receiveThread != null) {
            ZLogger.d("already started");
            return true;
        }
        try {
            udpClient.port = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            ZLogger.w("invalid port: " + port);
            return false;
        }
        udpClient.host = ip;
        // Reset so the first packet after a restart is never mistaken for a resend from an earlier
        // session.
        lastReceived = false;
        udpClient.receiveThread = udpClient.new ReceiveThread();
        udpClient.receiveThread.start();
        rxThread = new RxThread();
        rxThread.start();
        txThread = new TxThread();
        txThread.start();
        return true;
    }

    /**
     * Queues data for the HRP module (opcode 3) to the peer last heard from.
     */
    @Override
    public boolean sendData(byte[] data) {
        // remoteAddress is only set once a datagram has arrived, so nothing can be queued before
        // the peer has sent something.
        if (udpClient == null || udpClient.remoteAddress == null) {
            ZLogger.w("no peer to send to");
            return false;
        }
        synchronized (LOCK) {
            // Ids of -1 are filled in by TxThread from the current macSrcId/macDstId when the
            // packet is first sent.
            pendingPackets.add(new UdpPacket(-1, -1, 3, data));
        }
        return true;
    }

    /**
     * The peer acked the packet in flight: drop it and move to the next sequence id.
     */
    @Override
    public void onAckReceived(int ackedSrcId) {
        synchronized (LOCK) {
            // Only the head packet is ever in flight, so an ack for any other id, such as a late
            // one for a dropped packet, is ignored.
            if (pendingPackets.size() > 0 && pendingPackets.get(0).macSrcId == ackedSrcId) {
                // The next source id follows the acked one, e.g. 7 becomes 8, and is stamped on
                // the next packet sent.
                macSrcId = nextSequence(pendingPackets.remove(0).macSrcId);
            }
        }
    }

    /**
     * Acks every data packet; a resent one (same src id as the last) is not handed on again.
     */
    @Override
    public void onPacketReceived(UdpPacket packet, ReceivedData data) {
        // Set before the duplicate check so a resent packet is acked again, which covers a peer
        // that missed the first ack.
        pendingAck = packet;
        // A src id equal to the last accepted one marks a resend; lastReceived stops the initial
        // macDstId from matching by chance.
        if (packet.macSrcId == macDstId && lastReceived) {
            ZLogger.v("duplicate packet: " + packet);
            return;
        }
        macDstId = packet.macSrcId;
        lastReceived = true;
        if (rxThread != null) {
            rxThread.addQueue(data);
        }
    }

    /**
     * disconnect
     */
    public void disconnect() {
        ZLogger.d("disconnect");

        if (udpClient != null) {
            ZLogger.d("disconnect");
            UdpClient.ReceiveThread receiveThread = udpClient.receiveThread;
            if (receiveThread != null) {
                // The flag alone would wait out the receive timeout; closing the socket below
                // makes the blocked receive throw, so the thread exits at once.
                receiveThread.stopRequested = true;
                udpClient.receiveThread = null;
            }
            DatagramSocket socket = udpClient.datagramSocket;
            if (socket != null) {
                socket.close();
            }
            udpClient.state = 0;

            // Dropping the client makes the next start build a fresh one with no leftover host,
            // port or socket.
            udpClient = null;
        }
        if (txThread != null) {

            synchronized (txThread.stopped) {
                // TxThread reads this flag at the top of each pass, so it stops after any send or
                // sleep already under way.
                txThread.stopped = true;
            }

            txThread = null;
        }

        synchronized (LOCK) {
            pendingPackets.clear();
        }

        if (rxThread != null) {
            // The run loop checks both isCanceled and the interrupt flag, so both are set.
            rxThread.cancel(true);
            rxThread.interrupt();
            rxThread = null;
        }
    }

    /***************************************** Thread ************************************************/
    public class RxThread extends BaseThread<ReceivedData> {
        @Override
        public void run() {
            ZLogger.d(true, "RxThread is running...");
            // The listener is called on this thread, not on the socket's receive thread.
            while (!Thread.currentThread().isInterrupted() && !isCanceled()) {
                ReceivedData data = take();
                if (data != null) {
                    BaseTransceiver.TransceiverListener transceiverListener = listener;
                    if (transceiverListener != null) {
                        transceiverListener.onDataReceive(data);
                    }
                }
            }
            ZLogger.d(true, "RxThread stop");
        }
    }

    public class TxThread extends Thread {
        public Boolean stopped = false;
        public UdpPacket currentPacket = null;
        public UdpPacket lastPacket = null;
        /**
         * Counts resends of the current head packet; it resets to 0 when a different packet or an
         * empty queue is seen.
         */
        public int retryCount = 0;

        /**
         * Each call opens a new unbound socket and closes it in finally, so datagrams leave from
         * an ephemeral local port rather than the bound receive port.
         */
        public final boolean sendBytes(byte[] bytesToSend) {
            UdpEndpoint client = udpClient;
            if (client == null) {
                ZLogger.w("mUDPClient != null");
                return false;
            }

            DatagramSocket socket;
            try {
                socket = new DatagramSocket();
            } catch (SocketException e) {
                ZLogger.e("create DatagramSocket failed: " + e.toString());
                e.printStackTrace();
                return false;
            }
            DatagramPacket packet =
                    new DatagramPacket(bytesToSend, bytesToSend.length, client.remoteAddress, client.remotePort);
            try {
                InetAddress inetAddress = socket.getInetAddress();
                InetAddress localAddress = socket.getLocalAddress();
                ZLogger.v(String.format(Locale.US,
                        "Inet: %s:%d, \n" +
                                "Local: %s:%d, \n" +
                                "isConnected=%b, isClosed=%b, isBound=%b",
                        ((inetAddress != null) ? inetAddress.getHostAddress() : "--"), socket.getPort(),
                        ((localAddress != null) ? localAddress.getHostAddress() : "--"), socket.getLocalPort(),
                        socket.isConnected(), socket.isClosed(), socket.isBound()));
                ZLogger.v(String.format(Locale.US, "<< %s:%d %s", packet.getAddress().toString(),
                        packet.getPort(), DataConverter.bytes2Hex(packet.getData())));
                socket.send(packet);
                return true;
            } catch (IOException e) {
                ZLogger.e("send failed: " + e.toString());
                e.printStackTrace();
                return false;
            } finally {
                socket.close();
            }
        }

        @Override
        public void run() {
            ZLogger.d(true, "TxThread is run");

            while (!this.isInterrupted()) {

                synchronized (stopped) {
                    if (stopped) {
                        break;
                    }
                }

                // send ack first
                // Taken and cleared before sending, so an ack the RxThread sets meanwhile is kept for
                // the next pass.
                UdpPacket ack = PENDING_ACK.getAndSet(UdpTransceiver.this, null);
                if (ack != null) {
                    ZLogger.v(String.format(Locale.US, "<< [ACK] start (%s)", ack.toString()));
                    lastSendNanos = System.nanoTime();
                    // The ack is two bytes: the received packet's dstId, then its srcId.
                    byte[] array = new byte[2];
                    array[0] = (byte) ((ack.macDstId) & 0xFF); // macDstId
                    array[1] = (byte) ((ack.macSrcId) & 0xFF); // macSrcId
                    sendBytes(array);
                    Long diff = (System.nanoTime() - lastSendNanos) / 1000;
                    ZLogger.v(String.format(Locale.US, "<< [ACK] end (%s)", BaseTransceiver.formatMicros(diff)));
                    lastSendNanos = System.nanoTime(); // restart the counter
                    try {
                        Thread.sleep(300);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                }

                // fetch the pending packet
                currentPacket = null;
                // The head is only peeked, not removed; it leaves the queue when acked or at the
                // retry limit.
                synchronized (LOCK) {
                    if (pendingPackets.size() > 0) {
                        currentPacket = pendingPackets.get(0);
                    }
                }

                // With an empty queue the loop idles 100 ms, so a pending ack waits at most about
                // that long.
                if (currentPacket == null) {
                    // mark re-try time 0
                    retryCount = 0;
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                    continue;
                }

                // start to send this packet
                lastSendNanos = System.nanoTime();

                // modify packet re-train time
                boolean isRetrain = Objects.equals(lastPacket, currentPacket);
                // The first send leaves retryCount at 0 and resends raise it from 1 to 5, so on
                // the seventh pass of the same packet it is removed from the queue.
                if (isRetrain) {
                    if (retryCount >= 5) {
                        ZLogger.w("retrainsTimes:" + retryCount + " >= MAX_RETRAINS_TIMES: " + 5);
                        // skip to the next source id
                        macSrcId = nextSequence(currentPacket.macSrcId);
                        // remove the packet unconditionally
                        synchronized (LOCK) {
                            pendingPackets.remove(currentPacket);
                        }
                    } else {
                        retryCount++;
                    }
                } else {
                    retryCount = 0;
                }

                ZLogger.v(String.format(Locale.US, "<< [PAK %d] start %s",
                        retryCount, DataConverter.bytes2Hex(currentPacket.data)));

                // fill in missing ids with the transceiver's current ones
                if (currentPacket.macSrcId < 0) {
                    // Ids are stamped on the first send, so resends keep them and onAckReceived
                    // matches against this value.
                    currentPacket.macSrcId = macSrcId;
                }

                if (currentPacket.macDstId < 0) {
                    currentPacket.macDstId = macDstId;
                }

                int packetSrcId = currentPacket.macSrcId;
                int packetDstId = currentPacket.macDstId;
                int transportLayerOpcode = currentPacket.opcode;
                byte[] lowerLayerData = currentPacket.data;

                /* setup transport header */
                final int TRANSPORT_MARK = 0x5A;
                // Nine-byte header: src id, dst id, mark, a 16-bit little-endian length counting
                // everything after byte 5, a zero byte, opcode, and CID; a 10-byte payload gives
                // 19 bytes with length 14 (0x0E, 0x00).
                int packetLength = lowerLayerData.length + 9;
                int transportLayerLen = packetLength - 5;
                byte[] array = new byte[packetLength];
                array[0] = (byte) ((packetSrcId) & 0xFF); // macSrcId
                array[1] = (byte) ((packetDstId) & 0xFF); // macDstId
                array[2] = (byte) TRANSPORT_MARK; // mark
                array[3] = (byte) ((transportLayerLen) & 0xFF); // length low byte
                array[4] = (byte) ((transportLayerLen >> 8) & 0xFF); // length high byte
                array[5] = (byte) 0x00;
                // Only the low 5 bits of the opcode fit, so opcode 3 from sendData stays 3.
                array[6] = (byte) (transportLayerOpcode & 0x1F); // op code
                array[7] = (byte) 0x00; // CID low byte
                array[8] = (byte) 0x00; // CID high byte
                // copy upper layer data
                System.arraycopy(lowerLayerData, 0, array, 9, lowerLayerData.length);
                // send packet
                sendBytes(array);
                Long diff = (System.nanoTime() - lastSendNanos) / 1000;
                ZLogger.v(String.format(Locale.US, "<< [PAK %d] end (%s)", retryCount, BaseTransceiver.formatMicros(diff)));

                lastPacket = currentPacket;
                lastSendNanos = System.nanoTime(); // restart the counter

                try {
                    // This one-second wait is the resend interval while no ack arrives.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }

            ZLogger.d(true, "TxThread stop");
        }
    }
}
