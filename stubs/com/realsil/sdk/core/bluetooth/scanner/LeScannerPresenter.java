// Stand-in for the vendor SDK class com.realsil.sdk.core.bluetooth.scanner.LeScannerPresenter (absent), written
// from its callers: an LE scan through BluetoothLeScanner.
package com.realsil.sdk.core.bluetooth.scanner;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import java.util.List;

public class LeScannerPresenter extends ScannerPresenter {
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handle(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult r : results) handle(r);
        }

        @Override
        public void onScanFailed(int errorCode) {
            stopScan();
        }
    };

    public LeScannerPresenter(Context context, ScannerParams params, ScannerCallback callback) {
        super(context, params, callback);
    }

    private void handle(ScanResult r) {
        boolean connectable = Build.VERSION.SDK_INT < 26 || r.isConnectable();
        onDeviceFound(r.getDevice(), r.getRssi(), r.getScanRecord() != null ? r.getScanRecord().getBytes() : null, connectable);
    }

    @Override
    protected boolean startScanning() {
        scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) return false;
        scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        return true;
    }

    @Override
    protected void stopScanning() {
        if (scanner != null && isBluetoothEnabled()) scanner.stopScan(scanCallback);
    }
}
