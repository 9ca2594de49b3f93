// Stand-in for the vendor SDK class com.realsil.sdk.bbpro.BeeProManager (absent), written from its callers: the link
// to a BBPro (earbud) device over BR/EDR. The device is acted out: it connects while Bluetooth is on, reports its LE
// address (its BR/EDR address made a random static one) when asked, and acks the LE advertising trigger.
// Callbacks come from a background thread.
package com.realsil.sdk.bbpro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.realsil.sdk.bbpro.core.BeeError;
import com.realsil.sdk.bbpro.model.DeviceInfo;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BeeProManager {
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 512;
    public static final int CONNECT_TYPE_SPP = 1;
    public static final int INFO_LE_ADDR = 4;
    public static final int OPCODE_TRIGGER_BLE_ADVERTISING = 4;

    private static volatile BeeProManager instance;

    private final List<BumblebeeCallback> callbacks = new CopyOnWriteArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final DeviceInfo deviceInfo = new DeviceInfo();
    private BeeProParams params;
    private volatile BluetoothDevice device;
    private volatile int connState = STATE_DISCONNECTED;

    private BeeProManager() {
    }

    public static synchronized BeeProManager getInstance(Context context) {
        if (instance == null) instance = new BeeProManager();
        return instance;
    }

    /** The LE (random static) address of a device with this BR/EDR address. */
    public static String leAddressOf(String brEdrAddress) {
        int first = Integer.parseInt(brEdrAddress.substring(0, 2), 16) | 0xC0;
        return String.format(Locale.US, "%02X", first) + brEdrAddress.substring(2).toUpperCase(Locale.US);
    }

    public boolean initialize(BeeProParams params) {
        this.params = params;
        return true;
    }

    public void addManagerCallback(BumblebeeCallback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeManagerCallback(BumblebeeCallback callback) {
        callbacks.remove(callback);
    }

    public BeeError connect(final BluetoothDevice target) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) return new BeeError(BeeError.BLUETOOTH_DISABLED, "Bluetooth is off");
        if (target == null) return new BeeError(BeeError.INVALID_DEVICE, "no device");
        device = target;
        deviceInfo.setLeAddr(null);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (device != target) return;
                connState = STATE_CONNECTED;
                for (BumblebeeCallback cb : callbacks) cb.onConnectionStateChanged(target, CONNECT_TYPE_SPP, STATE_CONNECTED);
                for (BumblebeeCallback cb : callbacks) cb.onServiceConnectionStateChanged(true);
            }
        });
        return new BeeError(BeeError.SUCCESS, null);
    }

    public void disconnect() {
        final BluetoothDevice d = device;
        device = null;
        if (d == null || connState == STATE_DISCONNECTED) return;
        connState = STATE_DISCONNECTED;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                for (BumblebeeCallback cb : callbacks) cb.onConnectionStateChanged(d, CONNECT_TYPE_SPP, STATE_DISCONNECTED);
                for (BumblebeeCallback cb : callbacks) cb.onServiceConnectionStateChanged(false);
            }
        });
    }

    public void destroy() {
        disconnect();
        callbacks.clear();
    }

    public boolean isConnected() {
        return connState == STATE_CONNECTED && device != null;
    }

    public int getConnState() {
        return connState;
    }

    /** The LE address once the device has reported it, else "". */
    public String getDeviceLeAddr() {
        String addr = deviceInfo.getLeAddr();
        return addr == null ? "" : addr;
    }

    /** Asks the device for its LE address; the answer comes through onDeviceInfoChanged(info, 4). */
    public boolean getLeAddr() {
        final BluetoothDevice d = device;
        if (!isConnected()) return false;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                deviceInfo.setLeAddr(leAddressOf(d.getAddress()));
                for (BumblebeeCallback cb : callbacks) cb.onDeviceInfoChanged(deviceInfo, INFO_LE_ADDR);
            }
        });
        return true;
    }

    public boolean syncData(int type) {
        return isConnected();
    }

    /** Asks the device to advertise over LE; the device acks opcode 4. */
    public boolean triggerBleAdvertising() {
        if (!isConnected()) return false;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                for (BumblebeeCallback cb : callbacks) cb.onAckReceived(OPCODE_TRIGGER_BLE_ADVERTISING, (byte) 0);
            }
        });
        return true;
    }
}
