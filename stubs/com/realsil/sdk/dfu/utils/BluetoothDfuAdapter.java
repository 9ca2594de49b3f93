// Stand-in for the vendor SDK class com.realsil.sdk.dfu.utils.BluetoothDfuAdapter (absent), written from its callers:
// a DfuAdapter whose target is a Bluetooth device.
package com.realsil.sdk.dfu.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.realsil.sdk.dfu.internal.base.DfuTarget;

public abstract class BluetoothDfuAdapter extends DfuAdapter {
    private final int icType;
    private final int protocolType;

    protected BluetoothDfuAdapter(Context context, int icType, int protocolType) {
        super(context);
        this.icType = icType;
        this.protocolType = protocolType;
    }

    @Override
    protected DfuTarget getTarget(String address) {
        return DfuTarget.get(address, false, icType, protocolType);
    }

    public BluetoothDevice getRemoteDevice(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null || !BluetoothAdapter.checkBluetoothAddress(address) ? null : adapter.getRemoteDevice(address);
    }
}
