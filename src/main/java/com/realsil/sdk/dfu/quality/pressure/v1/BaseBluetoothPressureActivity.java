/*
 * Base for Bluetooth OTA pressure-test activities: it holds the Bluetooth adapter and the DFU
 * adapter, and routes test events through one handler on the activity's thread. Callers post
 * message codes with sendProcessStateMessage or sendMessage. messageHandler handles failures,
 * state display, target info and round starts itself, and passes other codes to handleMessageImpl.
 * Each round begins from MSG_TRIGGLE_START_OTA, which ends the test once the report's total count
 * reaches the configured number of rounds. onDestroy marks the test aborted, drops queued messages
 * and closes the DFU adapter.
 */
package com.realsil.sdk.dfu.quality.pressure.v1;

import app.pressure.test.DeviceDisconnectListener;
import app.util2.LogUtil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentTransaction;

import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.TestResult;
import com.realsil.sdk.dfu.quality.pressure.base.BasePressureActivity;
import com.realsil.sdk.dfu.quality.settings.QualityPrefHelper;
import com.realsil.sdk.dfu.support.device.DeviceInfoDialogFragment;
import com.realsil.sdk.dfu.utils.BluetoothDfuAdapter;

import java.util.Locale;

public abstract class BaseBluetoothPressureActivity<T extends BluetoothDfuAdapter> extends BasePressureActivity<T> {

    /**
     * Codes 1 to 5 plus the literal 6 belong to messageHandler's switch;
     * MSG_ROBOT_CONNECTION_UPDATE has no case of its own and goes to handleMessageImpl.
     */
    public final static int MSG_ROBOT_CONNECTION_UPDATE = 1;
    public final static int MSG_AUTOTEST_FAILED = 2;
    public final static int MSG_PROCESS_STATE_CHANGED = 3;
    public final static int MSG_TARGET_INFO_CHANGED = 4;

    public final static int MSG_TRIGGLE_START_OTA = 5;

    public static final int RE_CONNECT_WAIT_TIME = 2000;

    public BluetoothAdapter bluetoothAdapter;

    /**
     * Monitor for scan waits; notifyScanLock wakes every thread waiting on it.
     */
    public Object scanLock = new Object();

    @Keep
    public T mDfuAdapter;

    @Keep
    public boolean isTargetScanned = false;

    public BluetoothDevice mSelectedDevice;

    public DeviceInfoDialogFragment deviceInfoDialogFragment;

    @Override
    public abstract T getDfuHelper();

    public void initScanPresenter() {
    }

    public Handler mActiveHandler = new Handler();
    /**
     * Runs onActiveImageDone on mActiveHandler's thread; onDestroy removes any pending post.
     */
    public Runnable mActiveRunnable = new Runnable() {
        @Override
        public void run() {
            onActiveImageDone();
        }
    };

    /**
     * Starts the next test round.
     */
    public void onActiveImageDone() {
        ZLogger.v(true, "continue the next round ");
        sendProcessStateMessage(MSG_TRIGGLE_START_OTA);
    }

    @Override
    public void sendProcessStateMessage(int state) {
        // The argument is used as the message code, not stored as state. For example,
        // sendProcessStateMessage(MSG_TRIGGLE_START_OTA) queues a message whose what is 5 and
        // which carries no object.
        if (messageHandler != null) {
            messageHandler.sendMessage(messageHandler.obtainMessage(state));
        } else {
            ZLogger.w("handler is null");
        }
    }

    /**
     * Created without a looper, so it runs on the thread that constructs the activity; the
     * HandlerLeak lint is suppressed for this anonymous subclass.
     */
    @SuppressLint("HandlerLeak")
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_AUTOTEST_FAILED:
                    // Failure results arriving after OTA processing has stopped are dropped;
                    // msg.obj must be a TestResult.
                    if (!isOtaProcessing()) {
                        break;
                    }
                    TestResult autoTestResult = (TestResult) msg.obj;
                    handleAutoTestResult(autoTestResult);
                    break;
                case MSG_PROCESS_STATE_CHANGED:
                    // The displayed text comes from the current state field, not from the message.
                    updateMessageView(parseState(state));
                    break;
                case MSG_TARGET_INFO_CHANGED:
                    // binInfo is cleared before checkStatus runs; the work mode is chosen only
                    // while no OTA runs and device info is known.
                    binInfo = null;
                    checkStatus();
                    if (!isOtaProcessing() && otaDeviceInfo != null) {
                        selectWorkMode();
                    }
                    break;
                case MSG_TRIGGLE_START_OTA:
                    ZLogger.v("MSG_TRIGGLE_START_OTA");
                    // With 100 configured rounds, a total count of 100 ends the test. At 99 an
                    // idle helper starts the next round, while a busy one only logs its OTA state
                    // and rechecks status.
                    if (getTestReport().getTotalCount()
                            >= QualityPrefHelper.Companion.getInstance().getPressureTestTimes()) {
                        ZLogger.d(true, String.format(Locale.US,
                                "exceed max pressure test times:%d", getTestReport().getTotalCount()));
                        onTestCompleted();
                    } else if (getDfuHelper().isIdle()) {
                        startOtaProcess();
                    } else {
                        ZLogger.d(String.format(Locale.US, "ota is running: 0x%04X",
                                getDfuHelper().getCurrentOtaState()));
                        checkStatus();
                    }
                    break;
                // Code 6 has no named constant and only hides the progress bar.
                case 6:
                    cancelProgressBar();
                    break;
                default:
                    // Every other code, including those defined by subclasses, goes to
                    // handleMessageImpl.
                    handleMessageImpl(msg);
                    break;
            }
        }
    };

    public void updateMessageView(String state) {
    }

    public void updateMessageView(int state) {
    }

    @Override
    public DfuConfig getDfuConfig() {
        // Built once and cached, so later calls return the same object with any changes made to
        // it; version and battery checks are off and activation is automatic.
        if (mDfuConfig == null) {
            mDfuConfig = new DfuConfig();
            mDfuConfig.setFileIndicator(-1);
            mDfuConfig.setVersionCheckEnabled(false);
            mDfuConfig.setBatteryCheckEnabled(false);
            mDfuConfig.setAutomaticActiveEnabled(true);
        }
        return mDfuConfig;
    }

    public BluetoothDevice getRemoteDevice(String address) {
        if (bluetoothAdapter == null) {
            return null;
        }
        try {
            // getRemoteDevice throws for a malformed address; that case, like a missing adapter,
            // yields null.
            return bluetoothAdapter.getRemoteDevice(address);
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
        return null;
    }

    public void initialize() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Is Bluetooth supported on this device?
        if (bluetoothAdapter == null) {
            ZLogger.e(true, "Bluetooth Not Suppoerted !!!");
            finish();
            return;
        }

        ZLogger.v("initialize");

        // The result is discarded; the call matters only for what the subclass's getDfuHelper
        // does.
        getDfuHelper();

    }

    public boolean isBLEEnabled() {
        final BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // Uses a local adapter from BluetoothManager, so this works before initialize sets the
        // field.
        final BluetoothAdapter bluetoothAdapter = manager != null ? manager.getAdapter() : null;
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void isBLESupported() {
        final boolean mBluetoothLe =
                getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if (!mBluetoothLe) {
            showShortToast(R.string.rtk_dfu_toast_no_ble);
            // Without BLE the activity finishes; since the method returns nothing, callers cannot
            // tell.
            finish();
        }
    }

    public void notifyScanLock() {
        // notifyAll requires holding the monitor, hence the synchronized block.
        synchronized (scanLock) {
            try {
                scanLock.notifyAll();
            } catch (Exception e) {
                ZLogger.e(e.toString());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the request to enable Bluetooth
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
    public void onDestroy() {
        ZLogger.d(true, "onDestroy");

        super.onDestroy();
        // Marks the test finished and sets STATE_ABORTED before queued work is cleared.
        testCompleted = true;
        state = STATE_ABORTED;
        if (messageHandler != null) {
            // A null token removes every pending message and callback, so a queued
            // MSG_TRIGGLE_START_OTA cannot start a round after destruction.
            messageHandler.removeCallbacksAndMessages(null);
        }
        if (mActiveHandler != null) {
            mActiveHandler.removeCallbacks(mActiveRunnable);
        }
        if (mDfuAdapter != null) {
            mDfuAdapter.abort();
            mDfuAdapter.close();
        }
        WriteLog.getInstance().stopLog();
    }

    /**
     * send message
     */
    @Override
    public void sendMessage(int what, Object obj) {
        if (messageHandler != null) {
            // what and obj travel together; MSG_AUTOTEST_FAILED must carry a TestResult, which the
            // handler casts.
            messageHandler.sendMessage(messageHandler.obtainMessage(what, obj));
        } else {
            ZLogger.w("handler is null");
        }
    }

    public void showDeviceInfoDialogFragment() {
        try {
            // The fragment is created once with a DeviceDisconnectListener, and afterwards only
            // reloaded with the current device and info.
            if (deviceInfoDialogFragment == null) {
                deviceInfoDialogFragment = DeviceInfoDialogFragment.getInstance(null,
                        mSelectedDevice, otaDeviceInfo);
                deviceInfoDialogFragment.setOnFragmentListener(new DeviceDisconnectListener(this));
            } else {
                deviceInfoDialogFragment.reload(mSelectedDevice, otaDeviceInfo);
            }

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Calling this while the dialog is shown dismisses it, so repeated calls toggle it.
            if (deviceInfoDialogFragment.isAdded()) {
                deviceInfoDialogFragment.dismiss();
            } else {
                deviceInfoDialogFragment.show(ft, "DeviceInfoDialogFragment");
            }
        } catch (Exception e) {
            // Exceptions from building or showing the dialog are logged instead of propagated.
            LogUtil.logException(e);
        }
    }
}
