/*
 * A singleton variant of the robot-driven loop whose connect step uses the BR/EDR connecting state
 * and a non-HID connection. After each round it replaces the base delayed restart with a key
 * press: onActiveEnable moves to the pair-mode state and presses the robot key, and the key-up
 * event starts the next OTA round. startOtaProcess and abort also cancel pending runs on the two
 * extra handlers.
 */
package com.realsil.sdk.dfu.quality.pressure.v2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import app.pressure.callbacks.SppDisconnectRunnable;

import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.TestResult;
import com.realsil.sdk.dfu.utils.ConnectParams;

import app.util2.LogUtil;

public class SppPressureManager extends RobotPressureManager {
    /**
     * Both handlers use the looper of the thread that constructs the manager; the shown code only
     * removes their callbacks, in startOtaProcess and abort.
     */
    public Handler activeEnableHandler = new Handler();
    public Runnable activeEnableRunnable = new SppDisconnectRunnable(this);


    public Handler keyAssistantHandler = new Handler();
    public Runnable keyAssistantRunnable = this::handleAssistantState;

    public static volatile SppPressureManager sInstance = null;

    /**
     * Returns null until initialize has run, and again after onDestroy clears the instance.
     */
    public static SppPressureManager getInstance() {
        if (sInstance == null) {
            ZLogger.w("not initialized, please call initialize(Context context) first");
        }
        return sInstance;
    }

    /**
     * Double-checked locking on the volatile field creates one instance, built from the
     * application context.
     */
    public static void initialize(Context context) {
        if (sInstance == null) {
            synchronized (SppPressureManager.class) {
                if (sInstance == null) {
                    sInstance = new SppPressureManager(context.getApplicationContext());
                }
            }
        }
    }

    public SppPressureManager(Context context) {
        super(context);
        getDfuConfig().setChannelType(1);
        getDfuConfig().setPrimaryMtuSize(256);
    }

    @Override
    public void onActiveEnable() {
        // mAssistantFlag is reset to 0 each round, so handleAssistantState always takes the
        // pair-mode press, and the round continues from the key-up event instead of the worker
        // message.
        switchState(STATE_OTA_BREDR_ENTER_PAIR_MODE);
        mAssistantFlag = 0;
        handleAssistantState();
    }

    @Override
    public void onAssiatantKeyUp() {
        super.onAssiatantKeyUp();
        //start OTA procedure
        if ((mState & 0x0802) == STATE_OTA_BREDR_ENTER_PAIR_MODE ||
                (mState & 0x0803) == STATE_OTA_WAIT_CORRECT_EVB_STATE) {
            startOtaProcess();
        } else {
            ZLogger.d(String.format("ignore state=0x%04X", mState));
        }
    }

    @Override
    public boolean connectDevice(BluetoothDevice device, boolean isHid) {
        // The isHid argument is ignored and the connection is always made as non-HID.
        switchState(STATE_BREDR_CONNECTING);
        ConnectParams connectParams = new ConnectParams.Builder()
                .address(device.getAddress())
                .hid(false)
                .build();
        return mDfuAdapter.connectDevice(connectParams);
    }

    @Override
    public boolean startOtaProcess() {
        WriteLog.getInstance().restartLog(true);
        switchState(STATE_OTA_PROCESSING);
        mManualStop = false;
        getDfuConfig().setAddress(mBluetoothDevice.getAddress());
        if (mOtaDeviceInfo != null) {
            getDfuConfig().setProtocolType(mOtaDeviceInfo.getProtocolType());
        } else {
            getDfuConfig().setProtocolType(0);
        }

        // Pending assistant checks and the disconnect runnable are cancelled before the adapter
        // starts, so neither can run during the round.
        keyAssistantHandler.removeCallbacks(keyAssistantRunnable);
        if (activeEnableHandler != null) {
            activeEnableHandler.removeCallbacks(activeEnableRunnable);
        }

        boolean result = mDfuAdapter.startOtaProcedure(getDfuConfig());
        if (!result) {
            handleTestResult(new TestResult(2,
                    mContext.getString(R.string.rtk_dfu_toast_operation_failed)));
        }
        return result;
    }

    @Override
    public boolean abort() {
        LogUtil.verboseAppendInt(LogUtil.newBuilder("click stop, mState="), mState);
        if (mState == STATE_ABORT_PROCESSING) {
            ZLogger.v("is alreay in abort processing");
        } else if (mState == STATE_OTA_PROCESSING) {
            switchState(STATE_ABORT_PROCESSING);
            mManualStop = true;
            mDfuAdapter.abort();
        } else {
            // Outside a round, the state changes before the adapter is aborted, and every delayed
            // task on the three handlers is cancelled so no key press or restart follows the stop.
            switchState(STATE_ABORTED);
            mManualStop = true;
            mDfuAdapter.abort();
            if (mActiveHandler != null) {
                mActiveHandler.removeCallbacksAndMessages(null);
            }
            if (keyAssistantHandler != null) {
                keyAssistantHandler.removeCallbacks(keyAssistantRunnable);
            }
            if (activeEnableHandler != null) {
                activeEnableHandler.removeCallbacks(activeEnableRunnable);
            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the singleton lets a later initialize build a new manager with a new worker
        // thread and service binding.
        sInstance = null;
    }
}
