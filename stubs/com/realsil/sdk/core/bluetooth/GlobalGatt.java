// Stand-in for the vendor SDK class com.realsil.sdk.core.bluetooth.GlobalGatt (absent), written from its callers:
// one BluetoothGatt per address, each connected with the callback given for that address.
package com.realsil.sdk.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalGatt {
    /** Whether the GATT client is closed (not only disconnected) when a link is dropped. */
    public static boolean CLOSE_GATT_ENABLED = true;

    private static volatile GlobalGatt instance;

    private final Context context;
    private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<>();

    private GlobalGatt(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized void initial(Context context) {
        if (instance == null) instance = new GlobalGatt(context);
    }

    public static GlobalGatt getInstance() {
        return instance;
    }

    public boolean connect(String address, BluetoothGattCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(address)) return false;
        close(address);
        BluetoothGatt gatt = adapter.getRemoteDevice(address).connectGatt(context, false, callback);
        if (gatt == null) return false;
        gatts.put(address, gatt);
        return true;
    }

    public BluetoothGatt getBluetoothGatt(String address) {
        return address == null ? null : gatts.get(address);
    }

    public boolean writeCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = getBluetoothGatt(address);
        return gatt != null && characteristic != null && gatt.writeCharacteristic(characteristic);
    }

    public void close(String address) {
        BluetoothGatt gatt = address == null ? null : gatts.remove(address);
        if (gatt != null) {
            gatt.disconnect();
            if (CLOSE_GATT_ENABLED) gatt.close();
        }
    }
}
