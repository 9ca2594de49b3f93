// Stand-in for the vendor SDK class com.realsil.sdk.core.bluetooth.RtkBluetoothManager (absent), written from its
// callers: adapter on/off, unbond all, and adapter/bond broadcasts passed to the registered callbacks.
package com.realsil.sdk.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.realsil.sdk.core.bluetooth.impl.BluetoothDeviceImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RtkBluetoothManager {
    private static volatile RtkBluetoothManager instance;

    private final List<RtkBluetoothManagerCallback> callbacks = new CopyOnWriteArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                for (RtkBluetoothManagerCallback cb : callbacks) cb.onBluetoothStateChaned(null, state);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                for (RtkBluetoothManagerCallback cb : callbacks) cb.onBondStateChanged(device, bond);
            }
        }
    };

    private RtkBluetoothManager(Context context) {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        app.registerReceiver(receiver, filter);
    }

    public static synchronized void initial(Context context) {
        if (instance == null) instance = new RtkBluetoothManager(context);
    }

    public static RtkBluetoothManager getInstance() {
        return instance;
    }

    public void addManagerCallback(RtkBluetoothManagerCallback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeManagerCallback(RtkBluetoothManagerCallback callback) {
        callbacks.remove(callback);
    }

    public boolean enableBT() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && (adapter.isEnabled() || adapter.enable());
    }

    public boolean disableBT() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && (!adapter.isEnabled() || adapter.disable());
    }

    /** Removes the bond of every bonded device; true if all removals were accepted. */
    public boolean unBondAllDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return false;
        boolean ok = true;
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            ok &= BluetoothDeviceImpl.removeBond(device);
        }
        return ok;
    }
}
