/*
 * Runs a repeated OTA stress test. start() queues message 1 on a private worker thread, whose
 * handler calls startOtaProcess on the DfuAdapter, and the adapter reports back through
 * mDfuHelperCallback. Each finished or failed round becomes a TestResult in handleTestResult. That
 * method either ends the test by queuing message 2 (export the report, move to STATE_ABORTED) or
 * waits mWaitActiveTime on mActiveHandler and then queues the next round. mState holds the loop's
 * phase, is read from several threads and is always changed through switchState, which notifies
 * the main thread; mManualStop decides whether a result ends the loop.
 */
package com.realsil.sdk.dfu.quality.pressure.v2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.pressure.callbacks.OtaProgressNotifier;
import app.pressure.callbacks.OtaStateNotifier;
import app.pressure.callbacks.PressureStateNotifier;
import app.pressure.callbacks.ProcessStateNotifier;
import app.pressure.callbacks.TestResultNotifier;

import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.quality.DfuQualitySDK;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.TestResult;
import com.realsil.sdk.dfu.quality.pressure.PressureManagerCallback;
import com.realsil.sdk.dfu.quality.pressure.TestReport;
import com.realsil.sdk.dfu.quality.settings.QualityPrefHelper;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.utils.BluetoothDfuAdapter;
import com.realsil.sdk.dfu.utils.ConnectParams;
import com.realsil.sdk.dfu.utils.DfuAdapter;

import java.util.Locale;

import app.util2.LogUtil;

/**
 * Runs OTA rounds in a loop, with OTA log and test report.
 */
public abstract class PressureManager {
    /**
     * State codes group by their high bits: 0x01xx for preparing and connecting, 0x08xx for phases
     * of a running round (isOtaProcessing tests bit 0x0800), and 0x10xx for the end of the test.
     */
    public static final int STATE_IDLE = 0x0000;
    public static final int STATE_BREDR_DISCONNECTED = 0X0001;

    public static final int STATE_PERPAR = 0x0100;
    public static final int STATE_BREDR_CONNECTING = 0x0101;
    public static final int STATE_BREDR_CONNECTED = 0X0102;

    public static final int STATE_LE_ADVERTINSING = 0x0103;//BLE

    public static final int STATE_OTA_CONNECTING_LE = 0x0105;
    public static final int STATE_OTA_SCANNING_LE = 0x0104;

    public static final int STATE_OTA_PROCESSING = 0x0800;
    public static final int STATE_OTA_ACTIVE_AND_RESET = 0X0801;
    public static final int STATE_OTA_BREDR_ENTER_PAIR_MODE = 0X0802;
    public static final int STATE_OTA_WAIT_CORRECT_EVB_STATE = 0X0803;
    public static final int STATE_OTA_SCANNING_BREDR = 0x0804;
    public static final int STATE_OTA_RECONNECTING_BREDR = 0x0805;

    /**
     * STATE_ABORT_PROCESSING keeps bit 0x0800 set, so callbacks arriving while an abort completes
     * are still handled as in-round events.
     */
    public static final int STATE_ABORT_PROCESSING = 0x0806;

    public static final int STATE_ABORTED = 0x1001;
    public static final int STATE_EXPORT_REPORT = 0x1000;

    public DfuConfig mDfuConfig;
    public BluetoothDfuAdapter mDfuAdapter;

    public TestReport mTestReport;

    public BluetoothDevice mBluetoothDevice;

    public boolean DBG = false;
    public Context mContext;

    /**
     * Owned by the HandlerThread started in the constructor; onDestroy quits it, after which
     * messages sent to mHandler are no longer processed.
     */
    public volatile Looper mWorkerLooper;
    public Handler mHandler;

    public PressureManagerCallback mCallback;
    public OtaDeviceInfo mOtaDeviceInfo;
    public DfuProgressInfo mProgressInfo;
    /**
     * Written only by onProcessStateChanged while a round is running, so it keeps the last
     * in-round value after the round ends.
     */
    public int mProcessState;

    /**
     * Bound to the looper of the thread that constructs the manager, not to the worker thread; it
     * only delays the start of the next round.
     */
    public Handler mActiveHandler;
    /**
     * Set when process state 258 arrives and used by handleTestResult as the delay before the next
     * round; it stays 0 until the first round reaches that state.
     */
    public long mWaitActiveTime;

    /**
     * Starts true and is cleared only in startOtaProcess, so a result that arrives before any
     * round has started ends the test.
     */
    public boolean mManualStop;
    public int mState;

    public PressureManager(Context context) {
        this.mContext = context.getApplicationContext();
        mManualStop = true;
        mState = STATE_IDLE;
        DBG = DfuQualitySDK.INSTANCE.getDBG();
        // Captures the caller's looper, so a manager created on the main thread schedules its
        // next-round delays there.
        mActiveHandler = new Handler(Looper.myLooper());
        // Worker thread for the OTA loop, so that it does not block the main thread.
        HandlerThread handlerThread = new HandlerThread("PressureManager");
        handlerThread.start();
        mWorkerLooper = handlerThread.getLooper();
        mHandler = new ServiceHandler(mWorkerLooper);
    }

    /**
     * Returns true in every case; the three branches differ only in whether the adapter's abort is
     * left to finish the round or the loop is stopped on the spot.
     */
    public boolean abort() {
        LogUtil.verboseAppendInt(LogUtil.newBuilder("click stop, mState="), mState);
        if (mState == STATE_ABORT_PROCESSING) {
            ZLogger.v("is alreay in abort processing");
        } else if (mState == STATE_OTA_PROCESSING) {
            // During a round the state first moves to STATE_ABORT_PROCESSING, so a second stop
            // click is ignored, and mManualStop makes the next result reaching handleTestResult
            // end the test instead of scheduling another round.
            switchState(STATE_ABORT_PROCESSING);
            mManualStop = true;
            mDfuAdapter.abort();
        } else {
            // Outside a round no result may arrive, so pending delayed restarts are cancelled and
            // the state goes straight to STATE_ABORTED without exporting a report.
            mManualStop = true;
            mDfuAdapter.abort();
            if (mActiveHandler != null) {
                mActiveHandler.removeCallbacksAndMessages(null);
            }
            switchState(STATE_ABORTED);
        }
        return true;
    }

    public boolean abortImpl() {
        return true;
    }

    /**
     * mState is assigned before the notifier is posted, so listeners always run on the main thread
     * after the new value is in place, whichever thread called.
     */
    public void switchState(int state) {
        ZLogger.d(String.format("[Pressure] >> 0x%04X > 0x%04X", this.mState, state));
        this.mState = state;
        new Handler(Looper.getMainLooper())
                .post(new PressureStateNotifier(this));
    }

    public boolean connectDevice(BluetoothDevice device, boolean isHid) {
        ZLogger.v("attempt to connect le device, isHid:" + isHid);
        switchState(STATE_OTA_CONNECTING_LE);
        ConnectParams connectParams = new ConnectParams.Builder()
                .address(device.getAddress())
                .hid(isHid)
                .build();
        return mDfuAdapter.connectDevice(connectParams);
    }

    public void disconnectDevice() {
        mDfuAdapter.disconnect();
    }

    /**
     * Lazily built with fixed defaults; subclass constructors call this, so the config already
     * exists before any round, and later calls only change fields on the same object.
     */
    public DfuConfig getDfuConfig() {
        if (mDfuConfig == null) {
            mDfuConfig = new DfuConfig();
            mDfuConfig.setFileIndicator(-1);
            mDfuConfig.setVersionCheckEnabled(false);
            mDfuConfig.setBatteryCheckEnabled(false);
            mDfuConfig.setAutomaticActiveEnabled(true);
        }
        return mDfuConfig;
    }

    public OtaDeviceInfo getOtaDeviceInfo() {
        return mOtaDeviceInfo;
    }

    public int getProcessState() {
        return mProcessState;
    }

    public int getState() {
        return mState;
    }

    /**
     * Lazily created so start, handleTestResult and onTestCompleted all share one report for the
     * whole run.
     */
    public TestReport getTestReport() {
        if (mTestReport == null) {
            mTestReport = new TestReport();
        }
        return mTestReport;
    }

    /**
     * The result is recorded and shown before deciding what to do next. Checks run in a fixed
     * order: manual stop, type 2 with the stop-on-exception preference, type 3 with the
     * stop-on-error preference, and otherwise the next round is scheduled.
     */
    public void handleTestResult(TestResult testResult) {
        getTestReport().add(testResult);
        //notify ui
        new Handler(Looper.getMainLooper())
                .post(new TestResultNotifier(this, testResult));
        // A manual stop wins over every other rule, and the cached device info is dropped so the
        // next run starts without a protocol type taken from this one.
        if (mManualStop) {
            ZLogger.w(DBG, "auto test finished manually");
            mOtaDeviceInfo = null;
            //stop immediately
            if (mHandler != null)
                mHandler.sendMessage(mHandler.obtainMessage(2));
            return;
        }
        // Without the matching preference, a type 2 or type 3 result falls through and the loop
        // retries like after a success.
        if (testResult.getType() == 2 &&
                QualityPrefHelper.Companion.getInstance().isAutoTestStopWithException()) {
            ZLogger.w(DBG, "stop with exception to analysis");
            if (mHandler != null)
                mHandler.sendMessage(mHandler.obtainMessage(2));
            return;
        }
        if (testResult.getType() == 3 &&
                QualityPrefHelper.Companion.getInstance().isAutoTestStopWithError()) {
            ZLogger.w(DBG, "stop with error to analysis");
            if (mHandler != null)
                mHandler.sendMessage(mHandler.obtainMessage(2));
            return;
        }
        // The next round does not start at once; onActiveEnable runs after mWaitActiveTime so the
        // new image has time to activate, and subclasses can replace that step.
        if (mActiveHandler != null) {
            ZLogger.v(DBG, "continue the next round ");
            switchState(STATE_OTA_ACTIVE_AND_RESET);
            ZLogger.v("wait image active time: " + mWaitActiveTime + " ms");
            mActiveHandler.postDelayed(this::onActiveEnable, mWaitActiveTime);
        } else {
            // Without a delay handler the loop cannot continue, so the test is ended instead.
            ZLogger.w("mActiveHandler == null");
            if (mHandler != null)
                mHandler.sendMessage(mHandler.obtainMessage(2));
        }
    }

    /**
     * Example: STATE_OTA_SCANNING_BREDR 0x0804 & 0x0800 gives 0x0800, which is true;
     * STATE_OTA_CONNECTING_LE 0x0105 & 0x0800 gives 0, which is false.
     */
    public boolean isOtaProcessing() {
        if ((mState & 0x0800) == STATE_OTA_PROCESSING) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Registered on the adapter by setDfuAdapter. Its methods are called by the adapter and read
     * or write the same fields as the worker thread.
     */
    public final DfuAdapter.DfuHelperCallback mDfuHelperCallback = new DfuAdapter.DfuHelperCallback() {

        @Override
        public void onError(int type, int errCode) {
            // Errors are turned into results only during a round; outside one they are only
            // logged, so stray adapter errors never end or restart the loop.
            if (isOtaProcessing()) {
                String message = DfuHelperImpl.parseError(mContext, type, errCode);
                TestResult testResult;
                // Error codes 256 and 265 are recorded as type 2 and any other code as type 3,
                // which selects the stop preference handleTestResult checks.
                if (errCode == 256 || errCode == 265) {
                    testResult = new TestResult(2, errCode, message);
                } else {
                    testResult = new TestResult(3, errCode, message);
                }
                handleTestResult(testResult);
            } else {
                ZLogger.d(String.format("ignore error 0x%04X when state is 0x%04X",
                        errCode, mState));
            }
        }

        @Override
        public void onStateChanged(int state) {
            super.onStateChanged(state);

            // State 535 is excluded from the device-info updates, but every state, 535 included,
            // is still forwarded to the main thread below.
            if (state != 535) {
                if (state == 527) {
                    ZLogger.v(DBG, "onTargetInfoChanged...");
                    // State 527 refreshes the cached device info, which startOtaProcess reads for
                    // the protocol type of the next round.
                    mOtaDeviceInfo = mDfuAdapter.getOtaDeviceInfo();
                } else if (state == 4097 || state == 4098) {
                    // For states 4097 and 4098 the cached info is cleared only outside a round, so
                    // a state reported mid-round keeps the protocol type in place.
                    if (!isOtaProcessing()) {
                        mOtaDeviceInfo = null;
                    }
                }
            }

            new Handler(Looper.getMainLooper())
                    .post(new OtaStateNotifier(PressureManager.this, state));
        }

        @Override
        public void onProcessStateChanged(int processState, Throughput throughput) {
            super.onProcessStateChanged(processState, throughput);
            if (!isOtaProcessing()) {
                ZLogger.v(String.format(">>igore processState 0x%04X  when state is 0x%04X",
                        processState, mState));
            } else {
                mProcessState = processState;
                String processStateString = mContext.getString(DfuHelperImpl.getProgressStateResId(processState));
                // Process state 258 is the only path that records a success (type 0) and so drives
                // the loop forward after a good round.
                if (processState == 258) {
                    // Example: with an active image size of 300000, the wait is 6000 + 300000 / 30
                    // = 16000 ms; without progress info it is 6000 ms.
                    mWaitActiveTime = mProgressInfo != null ? (6000L + (mProgressInfo.getActiveImageSize() / 30)) : 6000;//active reboot time
                    ZLogger.v(LogUtil.newBuilder("mWaitActiveTime= ").append(mWaitActiveTime).toString());
                    TestResult testResult = new TestResult(0,
                            0,
                            processStateString);
                    handleTestResult(testResult);
                }
                new Handler(Looper.getMainLooper())
                        .post(new ProcessStateNotifier(PressureManager.this, processState));
            }
        }

        @Override
        public void onProgressChanged(DfuProgressInfo progressInfo) {
            super.onProgressChanged(progressInfo);
            // Progress outside a round means the adapter is still transferring when the loop is
            // not, so it is aborted and mManualStop is set so that any result that follows ends
            // the test.
            if (!isOtaProcessing()) {
                ZLogger.v(String.format(">>igore onProcessStateChanged when mstate= 0x%04X", mState));
                ZLogger.v("abort exception upgrade processing ...");
                mManualStop = true;
                mDfuAdapter.abort();
            } else {
                mProgressInfo = progressInfo;
                new Handler(Looper.getMainLooper())
                        .post(new OtaProgressNotifier(PressureManager.this, progressInfo));
            }
        }
    };

    /**
     * Runs on mActiveHandler's thread and only hands the next round to the worker thread through
     * message 1.
     */
    public void onActiveEnable() {
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(1));
        } else {
            ZLogger.w("mHandler is null");
        }
    }

    /**
     * mManualStop and STATE_ABORTED are set without switchState, so no notifier is posted. The
     * worker looper stops before queues are cleared and the adapter is closed, so no new round can
     * start while the adapter shuts down.
     */
    public void onDestroy() {
        mManualStop = true;
        mState = STATE_ABORTED;
        if (mWorkerLooper != null) {
            mWorkerLooper.quit();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mActiveHandler != null) {
            mActiveHandler.removeCallbacksAndMessages(null);
        }

        if (mDfuAdapter != null) {
            mDfuAdapter.abort();
            mDfuAdapter.close();
        }
        WriteLog.getInstance().stopLog();
    }

    /**
     * Runs on the worker thread. The report export is synchronous between the two state changes,
     * so listeners see STATE_EXPORT_REPORT until it returns.
     */
    public void onTestCompleted() {
        mManualStop = true;
        ZLogger.v("start to export report...");
        switchState(STATE_EXPORT_REPORT);
        getTestReport().export();
        switchState(STATE_ABORTED);
    }

    /**
     * Returns null for any state not listed, for example STATE_IDLE or STATE_OTA_CONNECTING_LE.
     */
    public String parseState(int state) {
        String stateString = null;
        switch (state) {
            case PressureManager.STATE_BREDR_CONNECTING: {
                stateString = mContext.getString(R.string.rtk_dfu_pressure_state_reconnect_bredr);
                break;
            }

            case PressureManager.STATE_OTA_PROCESSING: {
                stateString = mContext.getString(R.string.rtk_dfu_pressure_state_ota_processing);
                break;
            }
            case PressureManager.STATE_OTA_RECONNECTING_BREDR:
            case PressureManager.STATE_OTA_WAIT_CORRECT_EVB_STATE: {
                stateString = mContext.getString(R.string.rtk_dfu_pressure_state_reconnect_bredr);
                break;
            }
            case PressureManager.STATE_OTA_SCANNING_BREDR: {
                stateString = mContext.getString(R.string.rtk_dfu_pressure_state_scanning_bredr);
                break;
            }
            case PressureManager.STATE_OTA_ACTIVE_AND_RESET: {
                stateString = mContext.getString(R.string.rtk_dfu_pressure_state_wait_active_image);
                break;
            }

            case PressureManager.STATE_ABORTED: {
                stateString = mContext.getString(R.string.rtk_dfu_pressure_state_aborted);
                break;
            }

            case PressureManager.STATE_ABORT_PROCESSING: {
                stateString = mContext.getString(R.string.rtk_dfu_pressure_state_aborted_processing);
                break;
            }
        }
        return stateString;
    }

    /**
     * The callback is removed from the old adapter first so one adapter never feeds two managers'
     * loops; a null adapter is stored anyway, and start then refuses to run.
     */
    public void setDfuAdapter(BluetoothDfuAdapter dfuAdapter, PressureManagerCallback callback) {
        if (mDfuAdapter != null) {
            mDfuAdapter.removeDfuHelperCallback(mDfuHelperCallback);
        }

        if (dfuAdapter == null) {
            ZLogger.w("adapter can not be null");
        } else {
            dfuAdapter.addDfuHelperCallback(mDfuHelperCallback);
        }

        mDfuAdapter = dfuAdapter;
        mCallback = callback;
    }

    /**
     * Returns false without side effects if the device or adapter is missing or the adapter is
     * busy; otherwise it starts the report record and returns whether message 1 was queued.
     */
    public boolean start(BluetoothDevice remoteDevice) {
        if (remoteDevice == null) {
            ZLogger.w("BluetoothDevice is null");
            return false;
        }

        if (mDfuAdapter == null) {
            ZLogger.w("mDfuAdapter is null");
            return false;
        }

        if (!mDfuAdapter.isIdle()) {
            ZLogger.d(String.format(Locale.US, "ota is running: 0x%04X",
                    mDfuAdapter.getCurrentOtaState()));
            return false;
        }

        mBluetoothDevice = remoteDevice;

        getTestReport().startRecord();

        boolean success = false;
        if (mHandler != null) {
            success = mHandler.sendMessage(mHandler.obtainMessage(1));
        } else {
            ZLogger.w("mHandler is null");
        }

        return success;
    }

    /**
     * Order matters: the state switches to STATE_OTA_PROCESSING before the adapter starts, so its
     * first callbacks already pass isOtaProcessing. A start that fails becomes a type 2 result,
     * which either stops the test or schedules a retry after mWaitActiveTime.
     */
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
        boolean result = mDfuAdapter.startOtaProcedure(getDfuConfig());
        if (!result) {
            handleTestResult(new TestResult(2,
                    mContext.getString(R.string.rtk_dfu_toast_operation_failed)));
        }
        return result;
    }

    /**
     * Message 1 starts an OTA round, message 2 finishes the test and exports the report.
     */
    public final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // If the adapter is busy the round is skipped with only a log entry; nothing
                // re-queues it.
                case 1: {
                    if (mDfuAdapter.isIdle()) {
                        startOtaProcess();
                    } else {
                        ZLogger.w(String.format(Locale.US, "ota is running: 0x%04X",
                                mDfuAdapter.getCurrentOtaState()));
                    }
                    break;
                }
                case 2: {
                    onTestCompleted();
                    break;
                }
            }
        }
    }
}
