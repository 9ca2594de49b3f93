/*
 * Connects to a device over the shared SPP transport, reads its identity (names, address, firmware
 * version, supported dump mask, IC and package id), then dumps selected flash partitions into
 * files. Two worker threads drive this: ConnectThread sends each query and waits on stateLock, and
 * DumpThread requests each partition and then pulls it chunk by chunk. Replies arrive through
 * transportCallback, where handlePacket stores the values, moves the state and calls notifyAll so
 * the waiting thread goes on. Every wait ends after at most 8 s, so a missing reply only delays
 * the sequence. The single state field, changed through setState, tells the threads and callers
 * how far the sequence has got.
 */
package com.realsil.sdk.dfu.quality.dump;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import com.realsil.sdk.bbpro.core.protocol.CommandContract;
import com.realsil.sdk.bbpro.core.transportlayer.AckPacket;
import com.realsil.sdk.bbpro.core.transportlayer.SppTransportLayer;
import com.realsil.sdk.bbpro.core.transportlayer.TransportLayerCallback;
import com.realsil.sdk.bbpro.core.transportlayer.TransportLayerPacket;
import com.realsil.sdk.core.base.BaseThread;
import com.realsil.sdk.core.bluetooth.utils.BluetoothHelper;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.quality.dump.core.DumpDeviceInfo;
import com.realsil.sdk.dfu.quality.dump.core.ReportName;
import com.realsil.sdk.dfu.utils.ConnectParams;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Dumps flash and partition data from a device over SPP.
 */
public class DumpManager {
    /**
     * States with bit 0x0100 set are the resting or final states; isBusy and isDumping test that
     * bit, so new states in this group must keep it.
     */
    public static final int STATE_IDLE = 0x0100;

    public static final int STATE_COMPLETED = 0x0101;
    public static final int STATE_CONNECTED = 0x0102;
    public static final int STATE_PREPARED = 0x0103;
    public static final int STATE_DUMP_COMPLETED = 0x0104;
    public static final int STATE_DUMP_CANCELED = 0x0105;
    public static final int STATE_DISCONNECTING = 0x0106;
    public static final int STATE_DISCONNECTED = 0x0107;
    public static final int STATE_DUMP_START_ERROR = 0x0108;
    public static final int STATE_DUMP_ERROR = 0x0109;

    /**
     * States in this group leave bit 0x0100 clear, so isBusy reports true while any of them is
     * current and start() refuses a new dump.
     */
    public static final int STATE_BUSY = 0x0200;
    public static final int STATE_CONNECTING = 0x0201;
    public static final int STATE_GET_LE_NAME = 0x0202;
    public static final int STATE_GET_LEGACY_NAME = 0x0203;
    public static final int STATE_GET_BD_ADDR = 0x0204;
    public static final int STATE_GET_FW_VERSION = 0x0205;
    public static final int STATE_GET_SUPPORT_DUMP_MASK = 0x0206;
    public static final int STATE_GET_PACKAGE_ID = 0x0207;
    public static final int STATE_DUMP_INITIALIZE = 0x0208;
    public static final int STATE_DUMP_PENDING_START = 0x0209;
    public static final int STATE_DUMP_STARTED = 0x020A;
    public static final int STATE_DUMP_PROCESSING = 0x020B;
    public static final int STATE_DUMP_PROCESS_END = 0x020C;
    public static final int STATE_DUMP_PENDING_CANCEL = 0x020D;
    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built object to
     * another thread.
     */
    public static volatile DumpManager instance;

    /**
     * Shared monitor: worker threads wait on it after sending a command, and the transport
     * callbacks notifyAll on it when a reply or failure arrives.
     */
    public Object stateLock = new Object();
    public DumpManagerCallback callback;
    public BluetoothAdapter bluetoothAdapter;

    /**
     * Filled field by field from replies; set to null on connect and on disconnect, so stale
     * values from an earlier device are not reported.
     */
    public DumpDeviceInfo dumpDeviceInfo;
    /**
     * Reset on connect; getDumpProgressInfo creates it on demand and dumpPartition initializes it
     * once per partition.
     */
    public DumpProgressInfo dumpProgressInfo;

    /**
     * cancelDump sets this to null after interrupting it, and handleDumpData only queues data
     * while it is set.
     */
    public DumpThread dumpThread;
    /**
     * Compared by identity in ConnectThread.enterState: clearing or replacing it makes a running
     * ConnectThread stop at its next step.
     */
    public ConnectThread connectThread;
    /**
     * Set by cancelDump and cleared only by start(), so after a cancel every later transfer check
     * fails until a new dump starts.
     */
    public boolean cancelRequested;

    /**
     * Read by the worker loops after a wait; writes that must pair with notifyAll are made while
     * holding stateLock.
     */
    public int state = STATE_IDLE;

    /**
     * Single listener registered on the SPP transport; it turns acks, connection changes and data
     * packets into state changes and wake-ups.
     */
    public TransportLayerCallback transportCallback = new TransportLayerCallback() {
        @Override
        public void onAckReceive(AckPacket ackPacket) {
            super.onAckReceive(ackPacket);

            // An ack carries the id of the command it answers plus a status byte; only failure
            // statuses are acted on here, successful data comes through onDataReceive.
            int toAckId = ackPacket.getToAckId();
            byte status = ackPacket.getStatus();
            switch (toAckId) {
                case 23:
                case 28:
                case 776:
                case 783: {
                    // On status 1 or 2 the waiter is woken at once, so the query sequence moves to
                    // its next step instead of sitting out the 8 s timeout.
                    if (status == 2 || status == 1) {
                        ZLogger.d(String.format("get device info failed, commandId=0x%04X, status=0x%02X", toAckId, status));
                        synchronized (stateLock) {
                            stateLock.notifyAll();
                        }
                    }
                    break;
                }
                case 781: {
                    // Any non-zero status fails the request; only a waiting dumpPartition is
                    // switched to STATE_DUMP_START_ERROR, which makes its result false after the
                    // wake-up.
                    if (status != 0) {
                        ZLogger.d(String.format("start transport failed, commandId=0x%04X, status=0x%02X", toAckId, status));
                        synchronized (stateLock) {
                            if (state == STATE_DUMP_PENDING_START) {// failed while waiting for response
                                setState(STATE_DUMP_START_ERROR);
                            }

                            stateLock.notifyAll();
                        }
                    }
                }
                break;
            }
        }

        @Override
        public void onConnectionStateChanged(BluetoothDevice device, boolean connected, int state) {
            super.onConnectionStateChanged(device, connected, state);

            // transport layer connection states: 512 connected, 0 disconnected
            if (state == 512) {
                // The device queries start only when this manager began the connection, so a
                // connection opened elsewhere on the shared transport does not trigger them.
                if (DumpManager.this.state == STATE_CONNECTING) {
                    setState(STATE_CONNECTED);

                    // Assigning a new thread also retires any older ConnectThread, whose
                    // enterState will now return false.
                    connectThread = new ConnectThread();
                    connectThread.start();
                }
            } else if (state == 0) {
                // Clearing connectThread under the lock, then notifying, ends a ConnectThread that
                // is waiting: it wakes and its next enterState fails.
                synchronized (stateLock) {
                    connectThread = null;
                    setState(STATE_DISCONNECTED);
                    stateLock.notifyAll();
                }

                dumpDeviceInfo = null;
                // Also stops a running dump, because its transfer checks see cancelRequested.
                cancelDump();
            }
        }

        @Override
        public void onDataReceive(TransportLayerPacket packet) {
            super.onDataReceive(packet);

            // A malformed packet, such as a short payload that makes an array copy throw, is
            // logged and dropped instead of reaching the transport.
            try {
                handlePacket(DumpManager.this, packet);
            } catch (Exception e) {
                ZLogger.e(e.toString());
            }
        }

        @Override
        public void onError(int errorCode) {
            super.onError(errorCode);
        }
    };

    public SppTransportLayer transportLayer;

    /**
     * The context is not kept; the adapter may be null on a device without Bluetooth, which
     * connectDevice handles.
     */
    public DumpManager(Context context) {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        getTransportLayer();
    }

    /**
     * The application context is used, so a caller's Activity is not what gets passed to the
     * constructor.
     */
    public static DumpManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DumpManager.class) {
                if (instance == null) {
                    instance = new DumpManager(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    /**
     * Lazy so that the callback is registered exactly once per manager; destroy() unregisters it.
     */
    public final SppTransportLayer getTransportLayer() {
        if (transportLayer == null) {
            transportLayer = SppTransportLayer.getInstance();
            transportLayer.register(transportCallback);
        }

        return transportLayer;
    }

    /**
     * Returns the transport's connect result; the actual connected state arrives later through
     * onConnectionStateChanged.
     */
    public boolean connectDevice(ConnectParams connectParams) {
        if (connectParams == null) {
            ZLogger.w("ConnectParams can not be null");
            return false;
        }

        // Set before connecting so the connected event, which checks for STATE_CONNECTING, starts
        // the device queries.
        setState(STATE_CONNECTING);
        dumpDeviceInfo = null;
        dumpProgressInfo = null;

        BluetoothDevice btDevice = null;
        String address = connectParams.getAddress();
        // An empty address, a missing adapter or an address the adapter rejects all leave btDevice
        // null, which is still passed to connect.
        if (!TextUtils.isEmpty(address)) {
            if (bluetoothAdapter == null) {
                ZLogger.w("mBluetoothAdapter == null");
            } else {
                try {
                    btDevice = bluetoothAdapter.getRemoteDevice(address);
                } catch (Exception e) {
                    ZLogger.e(e.toString());
                }
            }
        }

        boolean result = getTransportLayer().connect(btDevice, null);
        // On a refused connect the state goes back to IDLE so start() and a later connect are not
        // blocked.
        if (!result) {
            setState(STATE_IDLE);
        }
        return result;
    }

    /**
     * Works from any thread; the interrupt makes a DumpThread blocked in stateLock.wait return
     * early and then see cancelRequested.
     */
    public final void cancelDump() {
        cancelRequested = true;
        if (dumpThread != null) {
            dumpThread.interrupt();
            dumpThread = null;
        }
    }

    /**
     * Dispatches on the packet opcode: rawData is the whole payload used to build a name report,
     * while payload is the parameter part read byte by byte below. Each branch stores what it
     * decoded and wakes the waiting worker thread.
     */
    public static void handlePacket(DumpManager dumpManager, TransportLayerPacket packet) {
        int eventId = packet.getOpcode();
        byte[] rawData = packet.getPayload();
        byte[] payload = packet.getParameters();

        switch (eventId) {
            case 24: {
                // Name bytes are decoded as UTF-8 and trimmed; report type 0 fills the LE name and
                // type 1 the legacy name, matching the two queries ConnectThread sends.
                ReportName report = ReportName.builder(rawData);
                if (report != null) {
                    byte type = report.type;
                    String name = null != report.name ? new String(report.name, 0, report.name.length, StandardCharsets.UTF_8).trim() : null;

                    if (type == 0) {
                        dumpManager.getDumpDeviceInfo().setLeName(name);
                    } else if (type == 1) {
                        dumpManager.getDumpDeviceInfo().setLegacyName(name);
                    }

                    synchronized (dumpManager.stateLock) {
                        dumpManager.stateLock.notifyAll();
                    }
                }
            }
            break;
            case 26: {
                // The parameters are turned into a MAC string by BluetoothHelper.convertMac and
                // saved as the device address.
                String leBdAddr = BluetoothHelper.convertMac(payload);
                dumpManager.getDumpDeviceInfo().setBdAddr(leBdAddr);

                synchronized (dumpManager.stateLock) {
                    dumpManager.stateLock.notifyAll();
                }
            }
            break;
            case 2313: {
                // The firmware version is kept as raw bytes; DumpDeviceInfo decides how to read
                // them.
                dumpManager.getDumpDeviceInfo().setFwVersion(payload);

                synchronized (dumpManager.stateLock) {
                    dumpManager.stateLock.notifyAll();
                }
            }
            break;
            case 2318: {
                // type, flag, 4-byte little-endian value, data
                if (payload != null) {
                    // Byte 0 selects the message: 0x00 start of a region, 0x01 a data chunk, 0x02
                    // the last chunk, 0x03 the supported dump mask; byte 1 is passed on as the
                    // flag or type.
                    byte type = payload[0];
                    byte flag = payload[1];

                    if (type == 0x00) {
                        // Bytes 2..5 hold a little-endian length: for 00 10 00 00 the result is
                        // 0x00001000, that is 4096.
                        int totalLength = (payload[5] & 0xff) << 24 & 0xff000000
                                | (payload[4] & 0xff) << 16 & 0x00ff0000
                                | (payload[3] & 0xff) << 8 & 0x0000ff00
                                | payload[2] & 0x000000ff;
                        ZLogger.d(String.format(Locale.US, "type=0x%02X, flag=0x%02X,totalLength=0x%08X(%d)", type, flag, totalLength, totalLength));

                        synchronized (dumpManager.stateLock) {
                            // The start reply is only taken while dumpPartition is waiting for it;
                            // a late reply after a timeout or error leaves the state unchanged.
                            if (dumpManager.state == STATE_DUMP_PENDING_START) {
                                dumpManager.getDumpProgressInfo().transferStart(flag, totalLength);
                                dumpManager.setState(STATE_DUMP_STARTED);
                                dumpManager.stateLock.notifyAll();
                            }
                        }
                    } else if (type == 0x01) {
                        int totalLength = (payload[5] & 0xff) << 24 & 0xff000000
                                | (payload[4] & 0xff) << 16 & 0x00ff0000
                                | (payload[3] & 0xff) << 8 & 0x0000ff00
                                | payload[2] & 0x000000ff;
                        // Everything after the six header bytes is chunk data; for a 6-byte
                        // payload the chunk is empty.
                        int length = payload.length - 6;
                        byte[] data = new byte[length];

                        System.arraycopy(payload, 6, data, 0, data.length);

                        DumpDataInfo info = new DumpDataInfo(flag, totalLength, data);
                        // Chunk data is handled before the wake-up so that progress and the queue
                        // are up to date when dumpPartition asks for the next chunk.
                        dumpManager.handleDumpData(info);

                        synchronized (dumpManager.stateLock) {
                            // Notifying only in PROCESSING lets dumpPartition's wait time out if
                            // the state has moved elsewhere.
                            if (dumpManager.state == STATE_DUMP_PROCESSING) {
                                dumpManager.stateLock.notifyAll();
                            }
                        }
                    } else if (type == 0x02) {
                        int totalLength = (payload[5] & 0xff) << 24 & 0xff000000
                                | (payload[4] & 0xff) << 16 & 0x00ff0000
                                | (payload[3] & 0xff) << 8 & 0x0000ff00
                                | payload[2] & 0x000000ff;
                        int length = payload.length - 6;
                        byte[] data = new byte[length];

                        System.arraycopy(payload, 6, data, 0, data.length);

                        DumpDataInfo info = new DumpDataInfo(flag, totalLength, data);
                        dumpManager.handleDumpData(info);

                        // The last chunk ends the region normally, or as canceled when stop() had
                        // moved the state to PENDING_CANCEL.
                        synchronized (dumpManager.stateLock) {
                            if (dumpManager.state == STATE_DUMP_PROCESSING) {
                                dumpManager.setState(STATE_DUMP_PROCESS_END);
                            } else if (dumpManager.state == STATE_DUMP_PENDING_CANCEL) {
                                dumpManager.setState(STATE_DUMP_CANCELED);
                            }
                            // Wakes dumpPartition, which waits for the end of the region.
                            dumpManager.stateLock.notifyAll();
                        }
                    } else if (type == 0x03) {
                        // This reply has no flag byte, so the little-endian mask sits in bytes
                        // 1..4, one position earlier than the lengths above.
                        int support = (payload[4] & 0xff) << 24 & 0xff000000
                                | (payload[3] & 0xff) << 16 & 0x00ff0000
                                | (payload[2] & 0xff) << 8 & 0x0000ff00
                                | payload[1] & 0x000000ff;
                        dumpManager.getDumpDeviceInfo().setSupportBitmask(support);

                        synchronized (dumpManager.stateLock) {
                            dumpManager.stateLock.notifyAll();
                        }
                    }
                }
            }
            break;
            case 2321: {
                // Needs two bytes, IC type and package id; a shorter reply is ignored, and the
                // waiting getPackageId then runs to its timeout.
                if (payload != null && payload.length >= 2) {
                    byte icType = payload[0];
                    byte packageId = payload[1];

                    dumpManager.getDumpDeviceInfo().setIcId(icType);
                    dumpManager.getDumpDeviceInfo().setPackageId(packageId);

                    synchronized (dumpManager.stateLock) {
                        dumpManager.stateLock.notifyAll();
                    }
                }
            }
            break;
        }
    }

    /**
     * Runs on the transport callback thread: it updates the progress counters, hands the bytes to
     * the running DumpThread's queue, and then reports progress.
     */
    public final void handleDumpData(DumpDataInfo dataInfo) {
        getDumpProgressInfo().trasfer(dataInfo.getType(), dataInfo.getData());

        if (dumpThread != null) {
            dumpThread.addQueue(dataInfo.getData());
        }

        if (callback != null) {
            callback.onDumpProgressUpdate(getDumpProgressInfo());
        }
    }

    /**
     * After this, getInstance builds a new manager and registers the callback again on the shared
     * transport.
     */
    public void destroy() {
        cancelDump();

        disconnect();

        if (transportLayer != null) {
            transportLayer.unregister(transportCallback);
        }

        instance = null;
    }

    /**
     * Only moves to DISCONNECTING; DISCONNECTED is set when the transport reports state 0.
     */
    public void disconnect() {
        if (isConnected()) {
            setState(STATE_DISCONNECTING);
            getTransportLayer().disconnect();
        }
    }

    /**
     * Not synchronized itself; callers that must pair a state change with notifyAll hold stateLock
     * around both. The callback runs on whichever thread changed the state.
     */
    public final void setState(int state) {
        ZLogger.d(String.format("<> 0x%04X --> 0x%04X", this.state, state));

        this.state = state;
        if (callback != null) {
            callback.onStateChanged(state);
        }
    }

    public boolean isBusy() {
        // Example: 0x020B & 0x0100 is 0, so a dump in progress counts as busy, while 0x0104 keeps
        // the bit and does not.
        return (state & 0x0100) != 0x0100;
    }

    public DumpDeviceInfo getDumpDeviceInfo() {
        // Created on first use, so handlePacket can store a reply even if the info was cleared by
        // a reconnect.
        if (dumpDeviceInfo == null) {
            dumpDeviceInfo = new DumpDeviceInfo();
        }

        return dumpDeviceInfo;
    }

    public DumpProgressInfo getDumpProgressInfo() {
        if (dumpProgressInfo == null) {
            dumpProgressInfo = new DumpProgressInfo();
        }

        return dumpProgressInfo;
    }

    public boolean isConnected() {
        // 512: transport layer connected
        return getTransportLayer().getConnectionState() == 512;
    }

    public boolean isDumping() {
        // Any state in the resting group answers false at once, before the list of dump states is
        // checked.
        if ((state & 0x0100) == 0x0100) {
            return false;
        }

        return (state == STATE_DUMP_INITIALIZE
                || state == STATE_DUMP_PENDING_START
                || state == STATE_DUMP_STARTED
                || state == STATE_DUMP_PROCESSING
                || state == STATE_DUMP_PROCESS_END
                || state == STATE_DUMP_PENDING_CANCEL);
    }

    public boolean sendCommand(byte[] data) {
        // Sends a prebuilt command packet and returns the transport's send result; the reply, if
        // any, arrives through transportCallback.
        return getTransportLayer().sendCmd(data);
    }

    /**
     * @param interval  unit: second
     */
    public boolean start(int mask, int interval, String packageId) {
        // A busy state, meaning connecting, querying or dumping, refuses a second DumpThread.
        if (isBusy()) {
            ZLogger.d(String.format("is busy: 0x%04X", state));
            return false;
        }

        ZLogger.d(String.format(Locale.US, "start:dumpMask=0x%02X, interval=%ds, bdAddr=%s", mask, interval, packageId));

        // Cleared here because cancelDump leaves it set; otherwise the first transfer check of the
        // new dump would fail.
        this.cancelRequested = false;
        // packageId becomes the thread's bdAddr, which prefixes every dump file name.
        dumpThread = new DumpThread(mask, interval, packageId);
        dumpThread.start();

        return true;
    }

    public void stop() {
        // PENDING_CANCEL is set only during a dump, so the region-end message can end as CANCELED
        // instead of PROCESS_END.
        if (isDumping()) {
            setState(STATE_DUMP_PENDING_CANCEL);
        }

        cancelDump();
    }

    /**
     * Same as the other constructor but stores the callback that state and progress reports go to.
     */
    public DumpManager(Context context, DumpManagerCallback callback) {
        this.callback = callback;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        getTransportLayer();
    }

    /**
     * The callback is only used when this call creates the instance; an existing instance is
     * returned with its callback unchanged.
     */
    public static DumpManager getInstance(Context context, DumpManagerCallback callback) {
        if (instance == null) {
            synchronized (DumpManager.class) {
                if (instance == null) {
                    instance = new DumpManager(context.getApplicationContext(), callback);
                }
            }
        }

        return instance;
    }

    /**
     * Runs once per connection and asks, in order, for LE name, legacy name, address, firmware
     * version, dump mask and package id. Each step sends one command and waits up to 8 s for a
     * reply or failure notify, then ends in STATE_PREPARED.
     */
    public class ConnectThread extends Thread {

        @Override
        public void run() {
            super.run();

            setName("Dump-Connect");

            // Each step goes through enterState, so a disconnect or newer connection in between
            // ends this thread instead of overwriting the state.
            if (!enterState(STATE_GET_LE_NAME)) {
                return;
            }

            // Parameter 0x00 asks for the name that handlePacket stores as the LE name; 0x01 below
            // asks for the legacy name.
            sendCommand(CommandContract.buildPacket((short) 23, (byte) 0x00));
            synchronized (stateLock) {
                try {
                    stateLock.wait(8000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (!enterState(STATE_GET_LEGACY_NAME)) {
                return;
            }
            sendCommand(CommandContract.buildPacket((short) 23, (byte) 0x01));
            synchronized (stateLock) {
                try {
                    stateLock.wait(8000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (!enterState(STATE_GET_BD_ADDR)) {
                return;
            }
            sendCommand(CommandContract.buildPacket((short) 28));
            synchronized (stateLock) {
                try {
                    stateLock.wait(8000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (!enterState(STATE_GET_FW_VERSION)) {
                return;
            }
            sendCommand(CommandContract.buildPacket((short) 776));
            synchronized (stateLock) {
                try {
                    stateLock.wait(8000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // These two steps also check enterState themselves, so a stopped thread skips them as
            // well.
            getSupportDumpMask();

            getPackageId();

            // Reached after every step has either got a reply or timed out, so some device info
            // fields may still be unset.
            enterState(STATE_PREPARED);
        }

        /**
         * Checks and sets under stateLock, so a disconnect that clears connectThread cannot slip
         * in between the check and the state change.
         */
        private boolean enterState(int newState) {
            synchronized (stateLock) {
                if (connectThread != this) {
                    return false;
                }
                setState(newState);
                return true;
            }
        }

        public final void getSupportDumpMask() {
            if (!enterState(STATE_GET_SUPPORT_DUMP_MASK)) {
                return;
            }

            // Uses the same command as the dump transfers; parameter 0x02 makes the device answer
            // with the type 0x03 message that carries the mask.
            byte[] data = new byte[1];
            data[0] = 0x02;

            // wait for response
            sendCommand(CommandContract.buildPacket((short) 781, data));
            synchronized (stateLock) {
                try {
                    stateLock.wait(8000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public final void getPackageId() {
            if (!enterState(STATE_GET_PACKAGE_ID)) {
                return;
            }

            // The reply is the IC type and package id message handled in handlePacket.
            sendCommand(CommandContract.buildPacket((short) 783));
            synchronized (stateLock) {
                try {
                    stateLock.wait(8000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Dumps each partition selected by the mask, one after another, into files named after bdAddr.
     * It stops at the first failure or cancel and reports the result through the final state.
     */
    public class DumpThread extends BaseThread<byte[]> {
        public int dumpMask;
        public String bdAddr;

        public DumpThread(int dumpMask, int interval, String bdAddr) {
            super();

            this.dumpMask = dumpMask;
            this.bdAddr = bdAddr;
        }

        /**
         * A dump goes on only while this thread is not canceled, no cancel was requested and the
         * transport is still connected.
         */
        public final boolean isTransferAllowed() {
            if (isCanceled()) {
                return false;
            }

            if (cancelRequested) {
                return false;
            }

            if (!isConnected()) {
                return false;
            }

            return true;
        }

        public final boolean deleteDumpFile(String fileName) {
            // Colons are replaced the same way run() builds the names, so these deletes hit the
            // files a dump writes.
            File file = FileUtils.getSaveFile("OTA/dump", fileName.replace(":", "-"));
            if (file.exists()) {
                return file.delete();
            }

            return false;
        }

        /**
         * Asks for the region, waits for its start reply, then keeps asking for the next chunk
         * until the last chunk arrives, a wait fails or a cancel comes. Returns false if the
         * region did not start, the progress file could not be set up, or transfers are no longer
         * allowed at the end.
         */
        public final boolean dumpPartition(byte partitionId, String fileName) {
            ZLogger.d("dump: " + fileName);

            // Empties the queue so leftover chunks from the previous partition are not mixed into
            // this one.
            this.clearQueue();

            boolean result = true;

            // Set before sending, so a fast reply that finds PENDING_START can move the state to
            // STARTED.
            setState(STATE_DUMP_PENDING_START);

            // start to transfer
            result = sendCommand(CommandContract.buildPacket((short) 781, new byte[]{0x00, partitionId}));
            if (!result) {
                ZLogger.w("startTransport failed");
            } else {
                synchronized (stateLock) {
                    // The state is checked under the lock before waiting: if the reply or a
                    // failure already changed it, waiting would miss the notify and sit out the
                    // full 8 s.
                    if (state == STATE_DUMP_PENDING_START) {
                        try {
                            stateLock.wait(8000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        ZLogger.d(String.format("mState=0x%04X", state));
                        // Only STARTED counts; a timeout leaves PENDING_START and a failed ack
                        // leaves START_ERROR, both giving false.
                        result = state == STATE_DUMP_STARTED;
                    } else {
                        ZLogger.d(String.format("state is 0x%04X, no need to wait start response", state));

                        result = state == STATE_DUMP_STARTED;
                    }
                }
            }

            if (!result) {
                return false;
            } else {
                // receive data
                setState(STATE_DUMP_PROCESSING);
                // Prepares the progress record and output file for this region; a failure returns
                // before any chunk is requested.
                result = getDumpProgressInfo().initialize(fileName);
                if (!result) {
                    return false;
                }
                // An interrupt from cancelDump or a cancel request ends the chunk loop before the
                // next request is sent.
                while (!isInterrupted() && !isCanceled()) {
                    if (cancelRequested) {
                        break;
                    }

                    if (state == STATE_DUMP_PROCESSING) {
                        // Parameter 0x01 asks for the next chunk; the device answers with a type
                        // 0x01 chunk, or a type 0x02 last chunk that moves the state to
                        // PROCESS_END.
                        result = sendCommand(CommandContract.buildPacket((short) 781, new byte[]{0x01}));
                        if (!result) {
                            ZLogger.w("continueTransport failed");
                        } else {
                            synchronized (stateLock) {
                                // A wait that times out still leaves PROCESSING and counts as
                                // success, so the loop simply asks for the next chunk again.
                                if (state == STATE_DUMP_PROCESSING) {
                                    try {
                                        stateLock.wait(8000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    ZLogger.d(String.format("mState=0x%04X", state));

                                    result = state == STATE_DUMP_PROCESSING || state == STATE_DUMP_PROCESS_END;
                                } else {
                                    ZLogger.d(String.format("state is 0x%04X, no need to wait continue response", state));
                                    result = state == STATE_DUMP_PROCESS_END;
                                }
                            }
                        }

                        if (!result) {
                            break;
                        }
                    } else {
                        // Normal end: after the last chunk the state is PROCESS_END (or CANCELED),
                        // which leaves the loop here.
                        ZLogger.d(String.format("dump interrupted, state=0x%04X", state));
                        break;
                    }
                }
            }

            // Checked after the loop, so a cancel or disconnect during the transfer makes the
            // region fail even if the loop itself ended cleanly.
            if (!isTransferAllowed()) {
                return false;
            }

            return true;
        }

        @Override
        public void run() {
            super.run();

            setName("Dump-Print");

            // Moves out of the resting group, so start() stays refused until this thread ends in
            // COMPLETED, CANCELED or ERROR.
            setState(STATE_DUMP_INITIALIZE);

            // All ten possible output files are removed first, so files from an earlier run are
            // not left next to the new ones.
            deleteDumpFile(String.format("%s_SysConfig.bin", bdAddr));
            deleteDumpFile(String.format("%s_RomPatch.bin", bdAddr));
            deleteDumpFile(String.format("%s_App.bin", bdAddr));
            deleteDumpFile(String.format("%s_DspSys.bin", bdAddr));
            deleteDumpFile(String.format("%s_DspApp.bin", bdAddr));
            deleteDumpFile(String.format("%s_FTL.bin", bdAddr));
            deleteDumpFile(String.format("%s_ANC.bin", bdAddr));
            deleteDumpFile(String.format("%s_LogPartition.bin", bdAddr));
            deleteDumpFile(String.format("%s_CoreDumpPartition.bin", bdAddr));
            deleteDumpFile(String.format("%s_WholeFlash.bin", bdAddr));

            String fileNameFlash;
            boolean result = true;
            // Mask bit n selects partition id n for bits 0..8; for example mask 0x05 dumps
            // SysConfig (id 0x00) and then App (id 0x02).
            if ((dumpMask & 0x01) == 0x01) {
                if (!isTransferAllowed()) {
                    setState(STATE_DUMP_CANCELED);
                    return;
                }

                fileNameFlash = String.format("%s_SysConfig.bin", bdAddr).replace(":", "-");

                result = dumpPartition((byte) 0x00, fileNameFlash);
                if (!result) {
                    setState(STATE_DUMP_ERROR);
                    return;
                }
            }

            if ((dumpMask & 0x02) == 0x02) {
                if (!isTransferAllowed()) {
                    setState(STATE_DUMP_CANCELED);
                    return;
                }

                fileNameFlash = String.format("%s_RomPatch.bin", bdAddr).replace(":", "-");

                result = dumpPartition((byte) 0x01, fileNameFlash);
                if (!result) {
                    setState(STATE_DUMP_ERROR);
                    return;
                }
            }

            if ((dumpMask & 0x04) == 0x04) {
                if (!isTransferAllowed()) {
                    setState(STATE_DUMP_CANCELED);
                    return;
                }

                fileNameFlash = String.format("%s_App.bin", bdAddr).replace(":", "-");
                result = dumpPartition((byte) 0x02, fileNameFlash);
                if (!result) {
                    setState(STATE_DUMP_ERROR);
                    return;
                }
            }

            if ((dumpMask & 0x08) == 0x08) {
                if (!isTransferAllowed()) {
                    setState(STATE_DUMP_CANCELED);
                    return;
                }

                fileNameFlash = String.format("%s_DspSys.bin", bdAddr).replace(":", "-");

                result = dumpPartition((byte) 0x03, fileNameFlash);
                if (!result) {
                    setState(STATE_DUMP_ERROR);
                    return;
                }
            }

            if ((dumpMask & 0x10) == 0x10) {
                if (!isTransferAllowed()) {
                    setState(STATE_DUMP_CANCELED);
                    return;
                }

                fileNameFlash = String.format("%s_DspApp.bin", bdAddr).replace(":", "-");

                result = dumpPartition((byte) 0x04, fileNameFlash);
                if (!result) {
                    setState(STATE_DUMP_ERROR);
                    return;
                }
            }

            if ((dumpMask & 0x20) == 0x20) {
                if (!isTransferAllowed()) {
                    setState(STATE_DUMP_CANCELED);
                    return;
                }

                fileNameFlash = String.format("%s_FTL.bin", bdAddr).replace(":", "-");

                result = dumpPartition((byte) 0x05, fileNameFlash);
                if (!result) {
                    setState(STATE_DUMP_ERROR);
                    return;
                }
            }

            if ((dumpMask & 0x40) == 0x40) {
                if (!isTransferAllowed()) {
                    setState(STATE_DUMP_CANCELED);
                    return;
                }

                fileNameFlash = String.format("%s_ANC.bin", bdAddr).replace(":", "-");

                result = dumpPartition((byte) 0x06, fileNameFlash);
                if (!result) {
                    setState(STATE_DUMP_ERROR);
                    return;
                }
            }

            if ((dumpMask & 0x80) == 0x80) {
                if (!isTransferAllowed()) {
                    setState(STATE_DUMP_CANCELED);
                    return;
                }

                fileNameFlash = String.format("%s_LogPartition.bin", bdAddr).replace(":", "-");

                result = dumpPartition((byte) 0x07, fileNameFlash);
                if (!result) {
                    setState(STATE_DUMP_ERROR);
                    return;
                }
            }

            if ((dumpMask & 0x100) == 0x100) {
                if (!isTransferAllowed()) {
                    setState(STATE_DUMP_CANCELED);
                    return;
                }

                fileNameFlash = String.format("%s_CoreDumpPartition.bin", bdAddr).replace(":", "-");

                result = dumpPartition((byte) 0x08, fileNameFlash);
                if (!result) {
                    setState(STATE_DUMP_ERROR);
                    return;
                }
            }

            // The top bit selects the whole flash with id 0xff; 0x80000000 is negative as an int,
            // so the match is against Integer.MIN_VALUE.
            if ((dumpMask & 0x80000000) == Integer.MIN_VALUE) {
                if (!isTransferAllowed()) {
                    setState(STATE_DUMP_CANCELED);
                    return;
                }

                fileNameFlash = String.format("%s_WholeFlash.bin", bdAddr).replace(":", "-");

                result = dumpPartition((byte) 0xff, fileNameFlash);
                if (!result) {
                    setState(STATE_DUMP_ERROR);
                    return;
                }
            }

            // Reached only when every selected region returned true; a mask with no known bit set
            // goes straight here.
            setState(STATE_DUMP_COMPLETED);
        }
    }
}
