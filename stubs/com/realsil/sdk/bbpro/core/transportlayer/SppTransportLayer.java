// Stand-in for the vendor SDK class com.realsil.sdk.bbpro.core.transportlayer.SppTransportLayer (absent), written
// from its callers: the SPP command/event link to a BBPro device. The device is acted out: it connects while
// Bluetooth is on, acks every command with its opcode and answers the queries the dump uses (names 23, LE address 28,
// firmware version 776, dump 781, IC/package 783), reading dumps from a flash byte array it keeps. Answers come
// from a background thread after the link's latency.
package com.realsil.sdk.bbpro.core.transportlayer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.realsil.sdk.bbpro.BeeProManager;
import com.realsil.sdk.bbpro.core.protocol.CommandContract;
import com.realsil.sdk.dfu.internal.base.DfuTarget;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SppTransportLayer {
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 512;

    /** Dump partitions 0..8 of the acted-out flash, PARTITION_SIZE bytes each; id 0xFF is the whole flash. */
    private static final int PARTITIONS = 9;
    private static final int PARTITION_SIZE = 8 * 1024;
    private static final int CHUNK_SIZE = 512;
    private static final long LATENCY_MS = 20;

    private static volatile SppTransportLayer instance;

    private final List<TransportLayerCallback> callbacks = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private volatile BluetoothDevice device;
    private volatile int state = STATE_DISCONNECTED;
    private byte[] flash;
    private byte dumpPartition;
    private int dumpOffset, dumpEnd;

    public static synchronized SppTransportLayer getInstance() {
        if (instance == null) instance = new SppTransportLayer();
        return instance;
    }

    public void register(TransportLayerCallback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public void unregister(TransportLayerCallback callback) {
        callbacks.remove(callback);
    }

    public int getConnectionState() {
        return state;
    }

    public boolean connect(final BluetoothDevice target, Object unused) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (target == null || adapter == null || !adapter.isEnabled()) return false;
        device = target;
        worker.schedule(new Runnable() {
            @Override
            public void run() {
                if (device != target) return;
                flash = new byte[PARTITIONS * PARTITION_SIZE];
                new Random(target.getAddress().hashCode()).nextBytes(flash);
                state = STATE_CONNECTED;
                for (TransportLayerCallback cb : callbacks) cb.onConnectionStateChanged(target, true, STATE_CONNECTED);
            }
        }, LATENCY_MS, TimeUnit.MILLISECONDS);
        return true;
    }

    public void disconnect() {
        final BluetoothDevice d = device;
        device = null;
        if (d == null || state == STATE_DISCONNECTED) return;
        state = STATE_DISCONNECTED;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                for (TransportLayerCallback cb : callbacks) cb.onConnectionStateChanged(d, false, STATE_DISCONNECTED);
            }
        });
    }

    /** Sends a packet built by CommandContract; false when not connected or the bytes are not a packet. */
    public boolean sendCmd(final byte[] packet) {
        final int opcode = CommandContract.parseOpcode(packet);
        if (state != STATE_CONNECTED || opcode < 0) return false;
        final byte[] params = CommandContract.parseParams(packet);
        worker.schedule(new Runnable() {
            @Override
            public void run() {
                if (state == STATE_CONNECTED) answer(opcode, params);
            }
        }, LATENCY_MS, TimeUnit.MILLISECONDS);
        return true;
    }

    private void answer(int opcode, byte[] params) {
        BluetoothDevice d = device;
        if (d == null) return;
        switch (opcode) {
            case 23: {
                String name = d.getName() != null ? d.getName() : "BBPro";
                byte[] n = name.getBytes(StandardCharsets.UTF_8);
                byte[] p = new byte[2 + n.length];
                p[0] = params.length > 0 ? params[0] : 0;
                p[1] = (byte) n.length;
                System.arraycopy(n, 0, p, 2, n.length);
                reply(opcode, 0, 24, p);
                break;
            }
            case 28: {
                String le = BeeProManager.leAddressOf(d.getAddress());
                byte[] p = new byte[6];
                for (int i = 0; i < 6; i++) p[5 - i] = (byte) Integer.parseInt(le.substring(3 * i, 3 * i + 2), 16);
                reply(opcode, 0, 26, p);
                break;
            }
            case 776: {
                int v = DfuTarget.get(d.getAddress(), false, 4, 17).readInfo().appVersion;
                reply(opcode, 0, 2313, new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24), 0});
                break;
            }
            case 783: // IC 0x0B (BBPro), package 0x02: an RTL8763BF
                reply(opcode, 0, 2321, new byte[]{0x0B, 0x02});
                break;
            case 781:
                dump(params);
                break;
            default:
                reply(opcode, 2, -1, null);
                break;
        }
    }

    /** 781: {0x02} support mask, {0x00, partition} start, {0x01} next chunk. */
    private void dump(byte[] params) {
        int type = params.length > 0 ? params[0] : -1;
        if (type == 0x02) {
            int mask = 0x80000000 | ((1 << PARTITIONS) - 1);
            reply(781, 0, 2318, new byte[]{3, (byte) mask, (byte) (mask >> 8), (byte) (mask >> 16), (byte) (mask >> 24)});
        } else if (type == 0x00 && params.length > 1 && ((params[1] & 0xFF) < PARTITIONS || params[1] == (byte) 0xFF)) {
            dumpPartition = params[1];
            boolean whole = params[1] == (byte) 0xFF;
            dumpOffset = whole ? 0 : (params[1] & 0xFF) * PARTITION_SIZE;
            dumpEnd = whole ? flash.length : dumpOffset + PARTITION_SIZE;
            reply(781, 0, 2318, header(0, dumpEnd - dumpOffset, 0));
        } else if (type == 0x01 && dumpOffset < dumpEnd) {
            int n = Math.min(CHUNK_SIZE, dumpEnd - dumpOffset);
            boolean last = dumpOffset + n == dumpEnd;
            byte[] p = header(last ? 2 : 1, whole() ? flash.length : PARTITION_SIZE, n);
            System.arraycopy(flash, dumpOffset, p, 6, n);
            dumpOffset += n;
            reply(781, 0, 2318, p);
        } else {
            reply(781, 1, -1, null);
        }
    }

    private boolean whole() {
        return dumpPartition == (byte) 0xFF;
    }

    /** type, flag (the partition id), total length (4 bytes LE), then room for the data. */
    private byte[] header(int type, int total, int dataLen) {
        byte[] p = Arrays.copyOf(new byte[]{(byte) type, dumpPartition, (byte) total, (byte) (total >> 8), (byte) (total >> 16), (byte) (total >> 24)}, 6 + dataLen);
        return p;
    }

    private void reply(int opcode, int status, int event, byte[] params) {
        AckPacket ack = new AckPacket(opcode, (byte) status);
        for (TransportLayerCallback cb : callbacks) cb.onAckReceive(ack);
        if (event < 0) return;
        TransportLayerPacket packet = new TransportLayerPacket(event, params);
        for (TransportLayerCallback cb : callbacks) cb.onDataReceive(packet);
    }
}
