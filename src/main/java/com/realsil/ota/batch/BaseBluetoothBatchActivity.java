/*
 * Adds Bluetooth setup and a message handler to the batch base activity. initialize gets the
 * default adapter, closing the activity when there is none, and creates the BatchDfuManager the
 * first time. It runs again after the user accepts the enable-Bluetooth request. sendDfuMessage
 * posts to the handler built in the constructor. onDestroy leaves otaState out of the processing
 * state, drops queued messages, and aborts and destroys the manager.
 */
package com.realsil.ota.batch;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.Keep;

import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.batch.BatchDfuManager;
import com.realsil.sdk.dfu.model.DfuConfig;

import common.StringResources;

public abstract class BaseBluetoothBatchActivity extends BaseBatchActivity {
    public Object lock = new Object();
    public BluetoothAdapter bluetoothAdapter;
    public Handler handler;
    public BatchDfuManager batchDfuManager;

    @Keep
    public boolean isTargetScanned = false;

    public void initialize() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            ZLogger.e(true, "Bluetooth Not Suppoerted !!!");
            finish();
            return;
        }
        ZLogger.v("initialize");
        // Keeps the existing manager when initialize runs a second time after Bluetooth is
        // enabled.
        if (batchDfuManager == null) {
            batchDfuManager = BatchDfuManager.getInstance(this);
        }
    }

    @Override
    public void sendDfuMessage(int what) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what));
        } else {
            ZLogger.w("handler is null");
        }
    }

    public BaseBluetoothBatchActivity() {
        // The handler is created in the constructor, before onCreate, so sendDfuMessage works from
        // the start. With no Looper argument, it binds to the Looper of the thread that constructs
        // the activity.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    // Takes what 3 from notifyProcessStateChanged so it never reaches
                    // onDfuMessage. What 6 cancels the progress bar, and any other value goes to
                    // onDfuMessage.
                    case 3:

                        break;
                    case 6:
                        cancelProgressBar();
                        break;
                    default:
                        onDfuMessage();
                        break;
                }
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_ENABLE_BT:
                // Only RESULT_OK runs initialize again; any other result, including the user
                // backing out, closes the activity.
                if (resultCode == Activity.RESULT_OK) {
                    showShortToast(StringResources.rtk_dfu_toast_bt_enabled);
                    initialize();
                } else {
                    showShortToast(StringResources.rtk_dfu_toast_bt_not_enabled);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 4096 is 0x1000, which leaves bit 0x800 clear, so isOtaProcessing reports false after
        // destroy.
        otaState = 4096;
        if (handler != null) {
            // A null token removes every pending callback and message, so nothing reaches
            // handleMessage after this point.
            handler.removeCallbacksAndMessages(null);
        }

        if (batchDfuManager != null) {
            batchDfuManager.abort();
            batchDfuManager.destroy();
        }

        WriteLog.getInstance().stopLog();
    }

    @Override
    public DfuConfig getDfuConfig() {
        // init mDfuConfig
        if (null == mDfuConfig) {
            mDfuConfig = new DfuConfig();
            mDfuConfig.setFileIndicator(-1);

            //do not check version info before ota
            mDfuConfig.setVersionCheckEnabled(false);
            mDfuConfig.setBatteryCheckEnabled(false);
            mDfuConfig.setAutomaticActiveEnabled(true);
        }
        return mDfuConfig;
    }
}
