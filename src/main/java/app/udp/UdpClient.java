/*
 * Binds a UDP socket to the endpoint's host and port, then on a background ReceiveThread receives
 * datagrams in a loop. For each one it records the sender as remoteAddress/remotePort and hands a
 * copy of each non-empty payload to the packet handler. The thread reports state 1 while binding,
 * 2 once bound and 0 when it ends. It ends when binding fails, when a stop request or interrupt is
 * seen after a receive returns, or on any I/O error other than a receive timeout. A Wi-Fi
 * multicast lock, when one exists, is acquired and released around each receive.
 */
package app.udp;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.DataConverter;

import handler.PacketHandler;
import transport.UdpEndpoint;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Locale;

/**
 * implement a UDP client, only responsible for packet exchange
 */
public class UdpClient extends UdpEndpoint {

    /**
     * Reused for every receive and backed by receiveBuffer, so each payload must be copied out
     * before the next receive overwrites it.
     */
    public DatagramPacket receivePacket = null;
    /**
     * DatagramSocket.receive truncates datagrams longer than 4096 bytes to this size.
     */
    public byte[] receiveBuffer = new byte[4096];
    /**
     * UdpTransceiver.start sets this and disconnect clears it; a non-null value is what marks the
     * client as already started.
     */
    public ReceiveThread receiveThread = null;

    /**
     * instantiate a constructor
     *
     * @param context       Context
     * @param packetHandler PacketHandler
     */
    public UdpClient(final Context context, PacketHandler packetHandler) {
        super(packetHandler);
        // The multicast lock is created only when both a context and the Wi-Fi service are
        // available; otherwise it is not assigned here, and each use below checks it for null.
        if (context != null) {
            WifiManager wifiManager =
                    (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                multicastLock = wifiManager.createMulticastLock("UDP WIFI");
            }
        }
    }


    public class ReceiveThread extends Thread {
        /**
         * Checked once per loop pass, so a stop takes effect only after the current receive
         * returns: within the 15 s timeout, or at once if the socket is closed from outside.
         */
        public boolean stopRequested = false;

        @Override
        public void run() {
            String localHost = host; // local IP
            int localPort = port; // local port
            String message = "createDatagramSocket: " + localHost + " :" + localPort;
            ZLogger.v(message);
            InetSocketAddress inetSocketAddress = new InetSocketAddress(localHost, localPort);
            DatagramSocket socket = null;
            try {
                setState(1); // connecting
                socket = new DatagramSocket(inetSocketAddress);
                // The timeout makes receive return periodically so the loop can re-check
                // stopRequested and the interrupt flag; the resulting SocketTimeoutException is
                // ignored below.
                socket.setSoTimeout(15000);
                InetAddress inetAddress = socket.getInetAddress();
                InetAddress localAddress = socket.getLocalAddress();
                ZLogger.v(String.format(Locale.US,
                        "Inet: %s:%d, \n" +
                                "Local: %s:%d, \n" +
                                "isConnected=%b, isClosed=%b, isBound=%b",
                        ((inetAddress != null) ? inetAddress.getHostAddress() : "--"), socket.getPort(),
                        ((localAddress != null) ? localAddress.getHostAddress() : "--"), socket.getLocalPort(),
                        socket.isConnected(), socket.isClosed(), socket.isBound()));
            } catch (SocketException e) {
                e.printStackTrace();
                if (socket != null) {
                    socket.close();
                }
                socket = null;
            }
            // Published to the shared field so another thread can close it to unblock a pending
            // receive.
            datagramSocket = socket;

            if (datagramSocket == null) {
                if (datagramSocket != null) {
                    datagramSocket.close();
                }
                setState(0); // disconnected
                return;
            } else {
                setState(2); // connected
            }

            receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
            while (!Thread.currentThread().isInterrupted() && !stopRequested) {
                try {
                    WifiManager.MulticastLock multilock = multicastLock;
                    if (multilock != null) {
                        multilock.acquire();
                    }
                    // Blocks until a datagram arrives or the timeout passes; on success it also
                    // shrinks the packet's length to the datagram's size.
                    datagramSocket.receive(receivePacket);
                    if (receivePacket == null) {
                        ZLogger.w("mDatagramPacket == null");
                    } else {
                        // The sender is recorded even for empty datagrams, and it becomes the
                        // address the transmit side replies to.
                        remoteAddress = receivePacket.getAddress();
                        remotePort = receivePacket.getPort();
                        if (receivePacket.getLength() == 0) {
                            ZLogger.w("mDatagramPacket == null || mDatagramPacket.getLength() == 0");
                        } else {
                            if (!stopRequested) {
                                // The packet was built with offset 0, so this copies exactly the
                                // received bytes into an array that later receives cannot
                                // overwrite.
                                byte[] data = Arrays.copyOfRange(receivePacket.getData(),
                                        receivePacket.getOffset(), receivePacket.getLength());

                                ZLogger.v(String.format(Locale.US, ">> %s:%d : %s",
                                        remoteAddress.getHostAddress(), remotePort, DataConverter.bytes2Hex(data)));

                                if (handler != null) {
                                    handler.onReceive(data);
                                }
                            }
                        }
                        // Restores the full buffer length; without it, the length left by a short
                        // datagram would cap and truncate the next one.
                        receivePacket.setLength(4096);
                    }

                    multilock = multicastLock;
                    if (multilock != null) {
                        multilock.release();
                    }
                } catch (IOException e) {
                    WifiManager.MulticastLock heldLock = multicastLock;
                    if (heldLock != null && heldLock.isHeld()) {
                        heldLock.release();
                    }
                    // Timeouts just loop again; any other I/O error ends the thread, including the
                    // SocketException thrown when the socket is closed from another thread.
                    if (!(e instanceof SocketTimeoutException)) {
                        e.printStackTrace();
                        ZLogger.e(String.format("Rx: %s", e.toString()));
                        DatagramSocket tempSocket = datagramSocket;
                        if (tempSocket != null) {
                            boolean isBound = tempSocket.isBound();
                            boolean isClosed = datagramSocket.isClosed();
                            boolean isConnected = datagramSocket.isConnected();
                            ZLogger.v(String.format("isBound:%b, isClosed:%b, isConnected:%b", isBound, isClosed, isConnected));
                        }
                        break;
                    }
                }
            }

            if (datagramSocket != null) {
                datagramSocket.close();
            }
            setState(0); // disconnected
        }
    }


}
