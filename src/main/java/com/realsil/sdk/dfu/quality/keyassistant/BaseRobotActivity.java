/*
 * Lets a screen drive a robot device through RobotService. The activity binds on onStart and
 * registers robotListener once the binder arrives. It relays listener events to the UI thread as
 * messages: what 1 for a connection change and what 2 for a key-up. It checks BLE support, handles
 * the enable-Bluetooth result and opens the scanner with a name filter. A picked device goes to
 * the binder to connect, and state reports reach updateConnectionState, which subclasses extend
 * after calling super.
 */
package com.realsil.sdk.dfu.quality.keyassistant;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.annotation.Keep;

import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.scanner.ScannerActivity;

import app.util2.LogUtil;

/**
 * Binds to RobotService and turns its listener callbacks into messages on messageHandler, so subclasses
 * update views from handleMessageImpl.
 */
public abstract class BaseRobotActivity extends BaseActivity {

    /**
     * Set by initialize from the default adapter; if the platform has none the activity finishes.
     */
    public BluetoothAdapter bluetoothAdapter;

    /**
     * Last device picked in the scanner or reported by the service through updateConnectionState.
     */
    @Keep
    public BluetoothDevice mSelectedDevice;

    /**
     * handle the service callback in this handler.
     */
    public final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleMessageImpl(msg);
            super.handleMessage(msg);
        }
    };

    /**
     * Hook for subclasses; the base does nothing. Only robotListener sends these messages, with
     * what 1 or 2.
     */
    public void handleMessageImpl(Message msg) {
    }

    public RobotService.RobotBinder robotBinder;

    /**
     * On connect the listener is registered and the current device and state are pushed at once,
     * so the screen is right even if no change event follows.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            ZLogger.d("onServiceConnected: " + name);
            robotBinder = (RobotService.RobotBinder) serviceBinder;
            if (robotBinder != null) {
                robotBinder.addRobotListener(robotListener);
                updateConnectionState(robotBinder.getDevice(), robotBinder.getConnectState());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ZLogger.d("onServiceDisconnected: " + name);
            if (robotBinder != null) {
                robotBinder.removeGattVoiceListener(robotListener);
            }
        }
    };

    /**
     * Only posts messages, so views are updated later on the handler's thread rather than in the
     * service callback.
     */
    public RobotService.OnRobotListener robotListener = new RobotService.OnRobotListener() {

        @Override
        public void onConnectionStateChanged() {
            if (messageHandler != null) {
                messageHandler.sendMessage(messageHandler.obtainMessage(1));
            }
        }

        @Override
        public void onKeyUp() {
            if (messageHandler != null) {
                messageHandler.sendMessage(messageHandler.obtainMessage(2));
            }
        }
    };

    public RobotService.RobotBinder getRobotBinder() {
        return robotBinder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ZLogger.v(true, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start; BIND_AUTO_CREATE creates the service if it is not running.
        doBind();
    }

    @Override
    public void onDestroy() {
        ZLogger.v(true, "onDestroy");
        super.onDestroy();
        unBind();
    }

    public void doBind() {
        Intent intent = new Intent(this, RobotService.class);
        this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unBind() {
        if (robotBinder != null) {
            robotBinder.removeGattVoiceListener(robotListener);
        }

        // unbindService throws IllegalArgumentException for a connection that is not bound, so the
        // error is only logged.
        try {
            this.unbindService(this.serviceConnection);
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    @Override
    public boolean isBackpressInterrupted() {
        return false;
    }

    /**
     * False when the manager or adapter is missing or the radio is off.
     */
    public boolean isBLEEnabled() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = null;
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();

    }

    /**
     * Returns nothing: without the BLE feature it toasts and calls finish, which callers detect
     * with isFinishing.
     */
    public void isBLESupported() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showShortToast(R.string.rtk_dfu_toast_no_ble);
            finish();
        }
    }

    public void initialize() {
        ZLogger.v("initialize");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            ZLogger.e(true, "Bluetooth Not Suppoerted !!!");
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the enable-Bluetooth request: on OK the adapter is fetched, otherwise the
        // screen closes.
        if (requestCode == 35) {
            if (resultCode == Activity.RESULT_OK) {
                showShortToast(R.string.rtk_dfu_toast_bt_enabled);
                initialize();
            } else {
                showShortToast(R.string.rtk_dfu_toast_bt_not_enabled);
                finish();
            }
        }
    }

    @Override
    public void onBtScannerCallback(BluetoothDevice device, SpecScanRecord scanRecord) {
        super.onBtScannerCallback(device, scanRecord);

        // The progress bar gets 240 * 1000L = 240000 as its limit and is closed by
        // updateConnectionState. Without a bound binder no connection is attempted and only a log
        // line is written.
        mSelectedDevice = device;
        showProgressBar(getString(R.string.rtk_dfu_connect_device, mSelectedDevice.getAddress()), 240 * 1000L);
        if (robotBinder != null) {
            ZLogger.v("connectDevice 2");
            robotBinder.connectDevice(mSelectedDevice);
        } else {
            ZLogger.d("connectDevice failed");
        }
    }

    public void disconnect() {
        if (robotBinder != null) {
            robotBinder.disconnect();
        }
    }

    public void selectTargetDevice() {
        if (robotBinder != null) {
            // 768 is 0x300, so this matches any state with bits 8 and 9 both set, such as 773.
            // Every branch disconnects, and the GATT is then closed before a new scan.
            if ((robotBinder.getConnectState() & 0x300) == 768) {
                disconnect();
            } else if (768 != robotBinder.getConnectState()
                    && 774 != robotBinder.getConnectState()) {
                disconnect();
            } else {
                disconnect();
            }
            robotBinder.closeGatt();
        }

        // Unnamed devices are excluded and names are filtered by RobotProfile.NAME_FILTER; the
        // pick comes back under request code 36.
        ScannerParams scanParams = new ScannerParams(17);
        scanParams.setNameNullable(false);
        scanParams.setNameFilter(RobotProfile.NAME_FILTER);
        Intent intent = new Intent(this, ScannerActivity.class);
        intent.putExtra("scannerParams", scanParams);
        startActivityForResult(intent, 36);
    }

    /**
     * Base step of each state update: records the device and closes any progress bar, leaving the
     * state to subclasses.
     */
    public void updateConnectionState(BluetoothDevice device, int state) {
        mSelectedDevice = device;
        cancelProgressBar();

        if (robotBinder == null) {
            ZLogger.w("please init robotService first.");
        }
    }
}
