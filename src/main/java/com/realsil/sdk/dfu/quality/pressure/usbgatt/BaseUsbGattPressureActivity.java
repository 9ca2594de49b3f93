/*
 * USB GATT variant of the pressure test activity, bound to UsbGattDfuAdapter. It overrides both
 * message hooks to post onto messageHandler, so notifications raised from worker threads are
 * handled on the thread that built the activity, normally the main thread. It builds a default
 * DfuConfig with version and battery checks off and automatic activation on. A USB permission
 * broadcast whose grant flag is true hands the device to the subclass's connectDevice. onDestroy
 * clears queued messages and the active runnable, unregisters the receiver, aborts and closes the
 * adapter, and stops the log.
 */
package com.realsil.sdk.dfu.quality.pressure.usbgatt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentTransaction;

import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.quality.TestResult;
import com.realsil.sdk.dfu.quality.pressure.base.BasePressureActivity;
import com.realsil.sdk.dfu.support.device.DeviceInfoDialogFragment;
import com.realsil.sdk.dfu.utils.UsbGattDfuAdapter;

import java.util.Locale;

import app.util2.LogUtil;

import usbcallback.ActiveRunnable;
import usbcallback.DeviceInfoListener;

public abstract class BaseUsbGattPressureActivity extends BasePressureActivity<UsbGattDfuAdapter> {

    public static final int RE_CONNECT_WAIT_TIME = 2000;

    /**
     * These codes sit alongside the base class codes 0x0003 and 0x0006 in the same handler, so new
     * codes must avoid those values.
     */
    public static final int MSG_ROBOT_CONNECTION_UPDATE = 0x0001;
    public static final int MSG_AUTOTEST_FAILED = 0x0002;
    public static final int MSG_TARGET_INFO_CHANGED = 0x0004;
    public static final int MSG_TRIGGLE_START_OTA = 0x0005;

    public DeviceInfoDialogFragment deviceInfoDialogFragment;
    public UsbManager usbManager;
    public UsbDevice usbDevice;
    /**
     * Monitor used for waits on scanning; notifyScanLock wakes every thread waiting on it.
     */
    public Object scanLock = new Object();

    @Keep
    public UsbGattDfuAdapter mDfuAdapter;

    @Keep
    public boolean isTargetScanned = false;

    /**
     * Runs ActiveRunnable. Pending runs are removed in onDestroy so it cannot fire after teardown.
     */
    public Handler mActiveHandler = new Handler();
    public Runnable mActiveRunnable = new ActiveRunnable(this);

    /**
     * The no-argument Handler binds to the Looper of the thread constructing the activity.
     */
    public Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_PROCESS_STATE_CHANGED:
                    // parseState may return null, which is passed to updateMessageView, an empty
                    // method here.
                    updateMessageView(parseState(state));
                    break;
                case MSG_AUTOTEST_FAILED:
                    // Failure results arriving outside an active run, for example after
                    // STATE_ABORTED, are dropped and not added to the report.
                    if (isOtaProcessing()) {
                        TestResult error = (TestResult) msg.obj;
                        handleAutoTestResult(error);
                    }
                    break;

                case MSG_EXPORT_TEST_REPORT_SUCCESS:
                    cancelProgressBar();
                    break;
                case MSG_TARGET_INFO_CHANGED:
                    // clear pre bin info, we need force choose file always.
                    binInfo = null;
                    // Status is rechecked first. The work mode prompt appears only when idle and
                    // with device info known.
                    checkStatus();
                    if (!isOtaProcessing() && otaDeviceInfo != null) {
                        selectWorkMode();
                    }
                    break;
                case MSG_TRIGGLE_START_OTA:
                    ZLogger.v("MSG_TRIGGLE_START_OTA");
                    // A trigger arriving while the adapter is busy does not start a second run; it
                    // only logs the current OTA state in hex and rechecks status.
                    if(getDfuHelper().isIdle()){
                        startOtaProcess();
                    }else{
                        ZLogger.d(String.format(Locale.US, "ota is running: 0x%04X", getDfuHelper().getCurrentOtaState()));
                        checkStatus();
                    }
                    break;
                default:
                    // Unhandled codes go to handleMessageImpl for subclasses.
                    handleMessageImpl(msg);
                    break;
            }
        }
    };

    @Override
    public void sendProcessStateMessage(int message) {
        if (messageHandler != null) {
            messageHandler.sendMessage(messageHandler.obtainMessage(message));
        } else {
            ZLogger.w("handler is null");
        }
    }

    @Override
    public void sendMessage(int message, Object obj) {
        if (messageHandler != null) {
            messageHandler.sendMessage(messageHandler.obtainMessage(message, obj));
        } else {
            ZLogger.w("handler is null");
        }
    }

    @Override
    public DfuConfig getDfuConfig() {
        // Built once and reused. Callers changing the work mode modify this same instance.
        if (mDfuConfig == null) {
            mDfuConfig = new DfuConfig();
            mDfuConfig.setFileIndicator(-1);

            // disable version check
            mDfuConfig.setVersionCheckEnabled(false);

            // disable battery level check
            mDfuConfig.setBatteryCheckEnabled(false);

            mDfuConfig.setAutomaticActiveEnabled(true);
        }

        return mDfuConfig;
    }

    public void notifyScanLock() {
        synchronized (scanLock) {
            try {
                scanLock.notifyAll();
            } catch (Exception e) {
                ZLogger.e(e.toString());
            }
        }
    }

    public void updateMessageView(int state) {
    }

    public void updateMessageView(String message) {
    }

    public abstract void connectDevice(UsbDevice device);

    @Override
    public void onDestroy() {
        ZLogger.d(true, "onDestroy");
        super.onDestroy();

        // State is set directly, not through notifyProcessStateChanged, so no UI message is queued
        // after teardown. Any messages already queued are removed next.
        testCompleted = true;
        state = STATE_ABORTED;

        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }

        if (mActiveHandler != null) {
            mActiveHandler.removeCallbacks(mActiveRunnable);
        }

        try {
            // unregisterReceiver throws if the receiver was never registered, so the exception is
            // only logged.
            unregisterReceiver(usbPermissionReceiver);
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }

        if (mDfuAdapter != null) {
            // Any running update is aborted before the adapter connection is closed.
            mDfuAdapter.abort();
            mDfuAdapter.close();
        }

        WriteLog.getInstance().stopLog();
    }

    // receives the result of a usb permission request
    public final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only this action is handled, so the permission request must use an intent with the
            // same action string.
            if ("com.realsil.quality.usb.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A missing grant extra counts as denied. A granted broadcast without a device
                    // does nothing.
                    if (intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            //call method to set up device communication
                            ZLogger.d("permission granted for device " + device);
                            connectDevice(device);
                        }
                    } else {
                        ZLogger.w("permission denied for device " + device);
                        showShortToast("permission denied for device " + device);
                    }
                }
            }
        }
    };

    /**
     * The fragment is created on first use and reloaded with the current USB device and OTA info
     * afterwards. Calling this while it is shown dismisses it.
     */
    public void showDeviceInfoDialogFragment() {
        try {
            if (deviceInfoDialogFragment == null) {
                deviceInfoDialogFragment = DeviceInfoDialogFragment.getInstance(null, usbDevice, otaDeviceInfo);
                deviceInfoDialogFragment.setOnFragmentListener(new DeviceInfoListener(this));
            } else {
                deviceInfoDialogFragment.reload(usbDevice, otaDeviceInfo);
            }

            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

            if (deviceInfoDialogFragment.isAdded()) {
                deviceInfoDialogFragment.dismiss();
            } else {
                deviceInfoDialogFragment.show(fragmentTransaction, "DeviceInfoDialogFragment");
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    @Override
    public UsbGattDfuAdapter getDfuHelper() {
        // Fetched lazily with this activity as context. onDestroy closes it only if it was ever
        // obtained.
        if (mDfuAdapter == null) {
            mDfuAdapter = UsbGattDfuAdapter.getInstance(this);
        }
        return mDfuAdapter;
    }
}
