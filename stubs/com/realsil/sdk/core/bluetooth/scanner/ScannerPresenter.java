// Stand-in for the vendor SDK scanner base (absent), written from the callers of LeScannerPresenter and
// BrEdrScannerPresenter: the filters of ScannerParams, the scan period and the paired-device list.
package com.realsil.sdk.core.bluetooth.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.realsil.sdk.core.bluetooth.scanner.compat.CompatScanFilter;

import java.util.ArrayList;
import java.util.List;

public abstract class ScannerPresenter {
    public static final int STATE_IDLE = 0;
    public static final int STATE_SCANNING = 2;

    protected final Context mContext;
    protected final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    protected ScannerParams mScannerParams;
    protected ScannerCallback mCallback;
    private volatile boolean scanning;

    private final Runnable periodEnd = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    protected ScannerPresenter(Context context, ScannerParams params, ScannerCallback callback) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mScannerParams = params != null ? params : new ScannerParams();
        mCallback = callback;
    }

    public void init() {
    }

    public void setScannerParams(ScannerParams params) {
        if (params != null) mScannerParams = params;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public boolean isBluetoothSupported() {
        return mBluetoothAdapter != null;
    }

    public boolean isBluetoothEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public boolean isScanning() {
        return scanning;
    }

    public boolean scanDevice(boolean start) {
        return start ? startScan() : stopScan();
    }

    /** Starts a scan that stops by itself after the scan period. */
    public synchronized boolean startScan() {
        if (!isBluetoothEnabled()) return false;
        if (scanning) stopScanning();
        if (!startScanning()) return false;
        scanning = true;
        if (mCallback != null) {
            mCallback.onScanStateChanged(STATE_SCANNING);
            mCallback.onAutoScanTrigger();
        }
        mHandler.removeCallbacks(periodEnd);
        if (mScannerParams.getScanPeriod() > 0) mHandler.postDelayed(periodEnd, mScannerParams.getScanPeriod());
        return true;
    }

    public synchronized boolean stopScan() {
        mHandler.removeCallbacks(periodEnd);
        if (!scanning) return true;
        scanning = false;
        stopScanning();
        if (mCallback != null) mCallback.onScanStateChanged(STATE_IDLE);
        return true;
    }

    /** The bonded devices, with no RSSI. */
    public List<ExtendedBluetoothDevice> getPairedDevices() {
        List<ExtendedBluetoothDevice> list = new ArrayList<>();
        if (!isBluetoothEnabled()) return list;
        for (BluetoothDevice d : mBluetoothAdapter.getBondedDevices()) {
            list.add(new ExtendedBluetoothDevice(d, d.getName(), ExtendedBluetoothDevice.NO_RSSI, true, null));
        }
        return list;
    }

    public void onDestroy() {
        stopScan();
        mCallback = null;
    }

    protected abstract boolean startScanning();

    protected abstract void stopScanning();

    /** Applies the ScannerParams filters and reports a device that passes them. */
    protected void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord, boolean connectable) {
        if (!scanning || device == null) return;
        ScannerParams p = mScannerParams;
        SpecScanRecord record = SpecScanRecord.parseFromBytes(scanRecord);
        String name = record != null && record.getDeviceName() != null ? record.getDeviceName() : device.getName();
        List<ParcelUuid> uuids = record != null ? record.getServiceUuids() : null;
        if (TextUtils.isEmpty(name) && !p.isNameNullable()) return;
        if (!TextUtils.isEmpty(p.getNameFilter()) && (name == null || !name.contains(p.getNameFilter()))) return;
        if (!TextUtils.isEmpty(p.getAddressFilter()) && !p.getAddressFilter().equalsIgnoreCase(device.getAddress())) return;
        if (p.getRssiFilter() > ExtendedBluetoothDevice.NO_RSSI && rssi < p.getRssiFilter()) return;
        if (p.isConnectable() && !connectable) return;
        List<CompatScanFilter> filters = p.getScanFilters();
        if (filters != null && !filters.isEmpty()) {
            boolean any = false;
            for (CompatScanFilter f : filters) any |= f.matches(name, device.getAddress(), uuids);
            if (!any) return;
        }
        ScannerCallback cb = mCallback;
        if (cb != null) {
            boolean bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
            cb.onNewDevice(new ExtendedBluetoothDevice(device, name, rssi, bonded, scanRecord));
        }
    }
}
