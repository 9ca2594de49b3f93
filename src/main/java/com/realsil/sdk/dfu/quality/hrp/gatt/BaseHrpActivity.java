/*
 * Base activity that carries HRP manager events onto the main thread. hrpCallback turns manager
 * callbacks into messages with the MSG_ codes, and sendMessage and sendMessageWithObject post them
 * to messageHandler. messageHandler passes each message to handleMessageImpl, which subclasses
 * override. getHrpManager fetches the HrpManager singleton lazily, so HrpManager.initialize must
 * have run first. While an OTA is in progress, a back press shows a warning instead of leaving,
 * and the certification dialog listener closes the activity when the user chooses not to send.
 */
package com.realsil.sdk.dfu.quality.hrp.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.quality.CertificationDialogFragment;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.hrp.base.HrpManagerCallback;
import com.realsil.sdk.support.base.BaseActivity;

import app.util2.LogUtil;

public abstract class BaseHrpActivity extends BaseActivity {

    /**
     * Message indicating that the HRP state has changed
     */
    public static final int MSG_HRP_STATE_CHANGED = 1;

    /**
     * Message indicating that a connection state event occurred
     */
    public static final int MSG_HRP_CONNECTION_STATE_CHANGED = 2;

    /**
     * Message indicating that an OTA state event occurred
     */
    public static final int MSG_OTA_STATE_CHANGED = 3;

    /**
     * Message indicating that a dfu progress event occurred
     */
    public static final int MSG_OTA_PROGRESS_CHANGED = 4;

    /**
     * hrpCallback never posts codes 5 to 7; they are available for subclasses to send through
     * sendMessage.
     */
    public static final int MSG_EXPORT_TEST_REPORT_SUCCESS = 5;

    public static final int MSG_OTA_FAILED = 6;

    public static final int MSG_PROCESS_STATE_CHANGED = 7;


    public CertificationDialogFragment certificationDialog;

    public HrpManager hrpManager;

    /**
     * If HrpManager.initialize has not run, getInstance returns null, so this returns null and the
     * next call tries again.
     */
    public HrpManager getHrpManager() {
        if (hrpManager == null) {
            hrpManager = HrpManager.getInstance();
        }
        return hrpManager;
    }

    /**
     * Bound to the main looper, so handleMessageImpl runs on the UI thread whichever thread posted
     * the message.
     */
    public Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            handleMessageImpl(msg);
            super.handleMessage(msg);
        }
    };

    /**
     * Returns false when the handler is null or posting throws; the exception is logged, not
     * rethrown.
     */
    public boolean sendMessage(int what) {
        try {
            if (messageHandler != null) {
                messageHandler.obtainMessage(what).sendToTarget();
                return true;
            } else {
                ZLogger.w("handler is null");
                return false;
            }
        } catch (Exception e) {
            LogUtil.logException(e);
            return false;
        }
    }


    /**
     * The payload travels in msg.obj, for example a DfuProgressInfo for MSG_OTA_PROGRESS_CHANGED
     * or the boxed Integer state for MSG_OTA_STATE_CHANGED.
     */
    public boolean sendMessageWithObject(int what, Object obj) {
        try {
            if (messageHandler != null) {
                ZLogger.v(">>sendMessage: " + what);
                messageHandler.obtainMessage(what, obj).sendToTarget();
                return true;
            } else {
                ZLogger.w("handler is null");
                return false;
            }
        } catch (Exception e) {
            LogUtil.logException(e);
            return false;
        }
    }

    public boolean isBLEEnabled() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing Bluetooth service or adapter yields false instead of a NullPointerException.
        final BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        return adapter != null && adapter.isEnabled();
    }

    public boolean isBLESupported() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @Override
    public void onBackPressed() {
        if (getHrpManager().isOtaProcessing()) {
            warnOtaProcessing();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The OK button has no listener, so it only closes the dialog and the activity stays open.
     */
    public void warnOtaProcessing() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.rtk_dfu_toast_ota_is_processing)
                .setPositiveButton(R.string.rtk_ok, null);
        dialog.create();
        dialog.show();
    }

    /**
     * Called before the Handler's default handling; this base class does nothing here.
     */
    public void handleMessageImpl(Message msg) {
    }


    public CertificationDialogFragment.OnDialogListener dialogListener = new CertificationDialogFragment.OnDialogListener() {
        @Override
        public void onSubmit(boolean send) {
            // The activity finishes only when the user declines to send; a submit leaves it open.
            if (!send)
                finish();
        }
    };

    /**
     * Relays manager events to messageHandler. Connection and HRP state changes carry no payload, so
     * receivers must read the current state from the manager. Errors are not forwarded.
     */
    public HrpManagerCallback hrpCallback = new HrpManagerCallback() {

        @Override
        public void onDfuProgressChanged(DfuProgressInfo info) {
            super.onDfuProgressChanged(info);
            sendMessageWithObject(MSG_OTA_PROGRESS_CHANGED, info);
        }

        @Override
        public void onError(int status) {
            super.onError(status);
        }

        @Override
        public void onHrpConnectionStateChanged(int state) {
            super.onHrpConnectionStateChanged(state);
            sendMessage(MSG_HRP_CONNECTION_STATE_CHANGED);
        }

        @Override
        public void onOtaStateChanged(int state) {
            super.onOtaStateChanged(state);
            // The int state is boxed to an Integer, so receivers must unbox msg.obj.
            sendMessageWithObject(MSG_OTA_STATE_CHANGED, state);
        }

        @Override
        public void onStateChanged(int state) {
            super.onStateChanged(state);
            sendMessage(MSG_HRP_STATE_CHANGED);
        }
    };
}
