/*
 * Plays a PC tool against HrpApplicationLayer over UDP loopback. Setup connects the layer, drains
 * its two connection-state callbacks, reads the port its socket got, and opens a plain
 * DatagramSocket as the PC side with a 3 s receive timeout. Each callback puts a marker string or
 * the OtaParams into a blocking queue. The test polls that queue with a timeout, so a missing
 * callback fails instead of hanging. send frames a command with the transport header and returns
 * the two-byte ack the layer sends back.
 */
package com.realsil.sdk.dfu.quality.hrp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.realsil.sdk.dfu.quality.hrp.base.HrpApplicationLayer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.HrpCommandBuilder;
import ota.OtaParams;

/**
 * A PC tool's packets, built with HrpCommandBuilder and framed by the transport, go over
 * loopback to the HRP application layer, which parses them; its replies come back framed.
 */
@RunWith(RobolectricTestRunner.class)
public class HrpUdpRoundTripTest {
    /**
     * Callback events in arrival order; this test produces four, well under the capacity of 10.
     */
    private final BlockingQueue<Object> events = new ArrayBlockingQueue<>(10);
    private HrpApplicationLayer layer;
    private DatagramSocket pc;
    private int port;

    @Before
    public void bind() throws Exception {
        layer = new HrpApplicationLayer(null, new HrpApplicationLayer.LayerCallback() {
            public void onDisableBluetooth() { events.add("disable"); }
            public void onEnableBluetooth() { events.add("enable"); }
            public void onExitApp() { events.add("exit"); }
            public void onStartOta(OtaParams ota) { events.add(ota); }
            public void onConnectionStateChanged(int state) { events.add("state" + state); }
            public void onQueryDeviceInfo() { events.add("query"); }
        });
        // The port is given as "0"; the port actually bound is read from the layer's socket below,
        // so the PC side knows where to send.
        assertTrue(layer.connect("127.0.0.1", "0"));
        // Connect reports state 1 and then state 2; both are taken here, so the test method sees
        // only its own events.
        assertEquals("state1", events.poll(3, TimeUnit.SECONDS));
        assertEquals("state2", events.poll(3, TimeUnit.SECONDS));
        port = layer.transport.udpClient.datagramSocket.getLocalPort();
        pc = new DatagramSocket();
        pc.setSoTimeout(3000);
    }

    @After
    public void close() {
        layer.close();
        pc.close();
    }

    /** header: src, dst, 0x5A, length of the rest (LE), 0, opcode (module), CID 0x0000 */
    private byte[] send(int src, byte[] message) throws Exception {
        // The header is 9 bytes: a 14-byte message makes a 23-byte packet with 18 in byte 3. Only
        // the low length byte is written and byte 4 stays zero, so this helper fits messages of up
        // to 251 bytes.
        byte[] packet = new byte[9 + message.length];
        packet[0] = (byte) src;
        packet[1] = 1;
        packet[2] = 0x5A;
        packet[3] = (byte) (message.length + 4);
        packet[6] = 3;
        System.arraycopy(message, 0, packet, 9, message.length);
        pc.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), port));
        return receive();
    }

    private byte[] receive() throws Exception {
        // A datagram longer than 256 bytes would be cut to this buffer; the copy keeps only the
        // bytes actually received.
        DatagramPacket reply = new DatagramPacket(new byte[256], 256);
        pc.receive(reply);
        return Arrays.copyOf(reply.getData(), reply.getLength());
    }

    @Test
    public void startOtaAndDeviceInfoRoundTrip() throws Exception {
        byte[] payload = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 3, 0, 0, 0, 1, 1, 1, 0};
        // The ack is two bytes, the request's addresses swapped: the layer's address 1, then the
        // sender's address 7.
        byte[] ack = send(7, HrpCommandBuilder.buildCommand((byte) 115, 0, payload));
        assertArrayEquals(new byte[]{1, 7}, ack);
        OtaParams params = (OtaParams) events.poll(3, TimeUnit.SECONDS);
        assertNotNull(params);
        // The first six payload bytes come back as the address; from the remaining eight bytes the
        // asserts expect loop count 3, block-size mode 1 and both bond-removal flags set.
        assertArrayEquals(Arrays.copyOf(payload, 6), params.address);
        assertEquals(3, params.loopCount);
        assertEquals(1, params.blockSizeMode);
        assertTrue(params.removeBondBeforeOta && params.removeBond);

        // The same command number with 3 and an empty payload triggers onQueryDeviceInfo; it is
        // sent from peer 8, which becomes the peer that the next reply goes to.
        send(8, HrpCommandBuilder.buildCommand((byte) 115, 3, new byte[0]));
        assertEquals("query", events.poll(3, TimeUnit.SECONDS));

        // the reply goes to the peer last heard from, framed, until that peer acks it
        assertTrue(layer.sendData(HrpCommandBuilder.buildDeviceInfo((byte) 1, (byte) 0)));
        byte[] reply = receive();
        // The reply carries the same 0x5A marker and opcode 3 as requests, with the device-info
        // message from byte 9 on.
        assertEquals(0x5A, reply[2] & 0xFF);
        assertEquals(3, reply[6]);
        assertArrayEquals(new byte[]{(byte) 0x82, 3, 1, 0}, Arrays.copyOfRange(reply, 9, reply.length));
        // The ack is the reply's two address bytes swapped; after it arrives, and 300 ms for the
        // layer to handle it, no packet may be left pending.
        pc.send(new DatagramPacket(new byte[]{reply[1], reply[0]}, 2, InetAddress.getLoopbackAddress(), port));
        Thread.sleep(300);
        assertEquals(0, layer.transport.pendingPackets.size());
    }
}
