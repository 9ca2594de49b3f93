// Stand-in for the vendor SDK class com.realsil.sdk.core.bluetooth.scanner.BrEdrScannerPresenter (absent), written
// from its callers: classic discovery (startDiscovery and ACTION_FOUND), repeated until the scan period ends.
package com.realsil.sdk.core.bluetooth.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BrEdrScannerPresenter extends ScannerPresenter {
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) ExtendedBluetoothDevice.NO_RSSI);
                onDeviceFound(device, rssi, null, true);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction()) && isScanning()) {
                mBluetoothAdapter.startDiscovery();
            }
        }
    };

    public BrEdrScannerPresenter(Context context, ScannerParams params, ScannerCallback callback) {
        super(context, params, callback);
    }

    @Override
    protected boolean startScanning() {
        if (!registered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            mContext.registerReceiver(receiver, filter);
            registered = true;
        }
        if (mBluetoothAdapter.isDiscovering()) mBluetoothAdapter.cancelDiscovery();
        return mBluetoothAdapter.startDiscovery();
    }

    @Override
    protected void stopScanning() {
        if (mBluetoothAdapter.isDiscovering()) mBluetoothAdapter.cancelDiscovery();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (registered) {
            mContext.unregisterReceiver(receiver);
            registered = false;
        }
    }
}
