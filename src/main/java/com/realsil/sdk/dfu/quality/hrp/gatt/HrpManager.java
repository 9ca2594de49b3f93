/*
 * Runs repeated GATT OTA test cases against one device as a state machine held in the base
 * manager's state field. removeBondIfNeeded resets the report for the next case and connects, and
 * the callback's onStateChanged reads the connect result according to the current state. On a
 * successful connect it posts message 1 to the base handler, and handleOtaCase loads the current
 * case's image and starts the OTA. When process state 258 arrives, the manager either waits and
 * reconnects to check the image version or reports at once. reportTestResult records the outcome
 * and reconnects for the next cycle unless the test was aborted.
 */
package com.realsil.sdk.dfu.quality.hrp.gatt;

import android.content.Context;

import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.image.FirmwareLoaderX;
import com.realsil.sdk.dfu.image.LoadParams;
import com.realsil.sdk.dfu.image.pack.SubFileInfo;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaModeInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.TestResult;
import com.realsil.sdk.dfu.quality.hrp.base.BaseHrpManager;
import com.realsil.sdk.dfu.quality.hrp.base.HrpManagerCallback;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.utils.BluetoothDfuAdapter;
import com.realsil.sdk.dfu.utils.DfuAdapter;
import com.realsil.sdk.dfu.utils.GattDfuAdapter;

import app.hrp.gatt.ConnectDeviceTask;

import java.io.File;
import java.util.Locale;

public class HrpManager extends BaseHrpManager {
    /**
     * The field is volatile and initialize uses a double-checked lock, so other threads see a
     * fully built instance.
     */
    public static volatile HrpManager instance;

    /**
     * Returns null, with only a log line, until initialize has run; callers must check.
     */
    public static HrpManager getInstance() {
        if (instance == null) {
            ZLogger.w("not initialized, please call initialize(Context context) first");
        }
        return instance;
    }

    /**
     * Only the first call takes effect; a later call with a different callback is ignored until
     * destroy clears the instance. The application context is kept, not the caller's context.
     */
    public static void initialize(Context context, HrpManagerCallback callback) {
        if (instance == null) {
            synchronized (HrpManager.class) {
                if (instance == null) {
                    instance = new HrpManager(context.getApplicationContext(), callback);
                }
            }
        }
    }

    public HrpManager(Context context, HrpManagerCallback callback) {
        super(context, callback);
        imagePath = BASE_IMAGE_PATH;
        getDfuAdapter().initialize();
    }

    /**
     * Clearing instance lets a later initialize build a new manager with a new context and
     * callback.
     */
    @Override
    public void destroy() {
        super.destroy();
        instance = null;
    }


    @Override
    public BluetoothDfuAdapter getDfuAdapter() {
        // The adapter is cached, so dfuHelperCallback is registered once per manager.
        if (dfuAdapter == null) {
            dfuAdapter = GattDfuAdapter.getInstance(context);
            dfuAdapter.addDfuHelperCallback(dfuHelperCallback);
        }
        return dfuAdapter;
    }

    /**
     * Created once and reused for every case; handleOtaCase overwrites the address, file path,
     * work mode and protocol type each time. The adapter's battery and version checks are turned
     * off.
     */
    public DfuConfig getDfuConfig() {
        if (dfuConfig == null) {
            dfuConfig = new DfuConfig();
            dfuConfig.setFileIndicator(-1);
            dfuConfig.setBatteryCheckEnabled(false);
            dfuConfig.setVersionCheckEnabled(false);
            dfuConfig.setAutomaticActiveEnabled(true);
        }
        return dfuConfig;
    }


    @Override
    public void removeBondIfNeeded() {
        super.removeBondIfNeeded();
        // progressIndex + 1 is passed, so index 0 is reported as case 1.
        getTestReport().reset(progressIndex + 1, loopCount, hrpCase);
        // Entering STATE_OTA_CONNECTING before connecting is required. onStateChanged only
        // handles the connect result while state is STATE_OTA_CONNECTING.
        setState(STATE_OTA_CONNECTING);
        getDfuAdapter().connectDevice(btAddr, false);
    }

    @Override
    public void handleOtaCase() {
        // When aborted, a result is recorded anyway; reportTestResult then sees aborted and calls
        // abortWithCause instead of reconnecting.
        if (aborted) {
            reportTestResult(new TestResult(getDfuConfig(), 2, 4128, context.getString(R.string.rtk_toast_pressure_aborted)));
        } else {
            ZLogger.v(getTestReport().getCurrentHrpCase().toString());
            WriteLog.getInstance().restartLog();
            setState(STATE_OTA_PROCESSING);
            // The work mode comes from the adapter for the current blockSize and applies only to
            // this case.
            OtaModeInfo otaModeInfo = getDfuAdapter().getPriorityWorkMode(blockSize);
            getDfuConfig().setOtaWorkMode(otaModeInfo.getWorkmode());
            getDfuConfig().setAddress(btAddr);
            File file = getTestReport().getCurrentHrpCase().getFile();
            // A load failure is only printed and the OTA still starts. currentBinInfo is cleared,
            // so the later validation does not use another case's bin info.
            try {
                currentBinInfo = FirmwareLoaderX.loadImageBinInfo(new LoadParams.Builder()
                        .setFilePath(file.getPath())
                        .setOtaDeviceInfo(currentDeviceInfo)
                        .setVersionCheckEnabled(false)
                        .build());
            } catch (DfuException e) {
                e.printStackTrace();
                currentBinInfo = null;
            }

            getDfuConfig().setFilePath(file.getPath());
            // Protocol type 0 is used when no device info was read at connect time.
            if (currentDeviceInfo != null) {
                getDfuConfig().setProtocolType(currentDeviceInfo.getProtocolType());
            } else {
                getDfuConfig().setProtocolType(0);
            }


            getTestReport().startCase();
            // A false return aborts the run; otherwise the outcome arrives through
            // dfuHelperCallback.
            if (!getDfuAdapter().startOtaProcedure(getDfuConfig())) {
                ZLogger.w("startOtaProcess failed");
                abortWithCause((byte) 1);
            }
        }
    }

    /**
     * A null result skips the report update but still goes on to the abort check and the
     * reconnect.
     */
    public final void reportTestResult(TestResult testResult) {
        if (testResult != null) {
            getTestReport().updateTestResult(testResult);
            setState(STATE_OTA_RESULT_UPDATED);
        }

        if (aborted) {
            ZLogger.w("aborted: auto test already aborted");
            abortWithCause((byte) 1);
            return;
        }

        // The next connect result goes through the STATE_OTA_CONNECTING branch of onStateChanged,
        // which starts the next cycle.
        setState(STATE_OTA_CONNECTING);
        boolean ret = getDfuAdapter().connectDevice(btAddr, false);
        if (!ret) {
            ZLogger.w("connectDevice failed");
            abortWithCause((byte) 1);
        }
    }

    /**
     * handle DfuHelper event
     */
    public final DfuAdapter.DfuHelperCallback dfuHelperCallback = new DfuAdapter.DfuHelperCallback() {

        @Override
        public void onProcessStateChanged(int processState, Throughput throughput) {
            super.onProcessStateChanged(processState, throughput);
            // Every process state is forwarded to the callback before local handling; a null
            // callback only skips the forwarding.
            if (callback != null) {
                callback.onOtaStateChanged(processState);
            }
            switch (processState) {
                case 258:
                    // 1029 equals 0x405, so the test passes only when every bit of 0x405 is set in
                    // state. For example, 0x0405 and 0x0C05 pass, while 0x0401 fails.
                    if ((state & 0x405) == 1029) {
                        // This is the default outcome; the validation branch of onStateChanged may
                        // later set its version-conflict flag.
                        testResult = new TestResult(getDfuConfig(), 0, 0, null);
                        // set max wait time for image activation
                        startTime = 4 * 1000L;
                        if (progressInfo != null) {
                            // For example, an active image size of 60000 adds 2000, giving a wait
                            // of 6000 ms.
                            startTime += progressInfo.getActiveImageSize() / 30;
                        }
                        ZLogger.v("mWaitActiveTime= " + startTime);
                        if (removeBondBeforeOta) {
                            // The state is set before the delayed task, so the reconnect result
                            // lands in the STATE_OTA_VALIDATING branch of onStateChanged.
                            setState(STATE_OTA_VALIDATING);
                            ZLogger.v("wait image active time: " + startTime + " ms");
                            handler.postDelayed(new ConnectDeviceTask(HrpManager.this), startTime);
                        } else {
                            reportTestResult(testResult);
                        }
                    }
                    break;
            }
        }

        @Override
        public void onProgressChanged(DfuProgressInfo dfuProgressInfo) {
            super.onProgressChanged(dfuProgressInfo);
            // Cached so the activation wait in onProcessStateChanged can use the latest active
            // image size.
            progressInfo = dfuProgressInfo;
            if (callback != null) {
                callback.onDfuProgressChanged(dfuProgressInfo);
            }
        }

        @Override
        public void onError(int errorCode, int errorCodeExt) {
            String reason = DfuHelperImpl.parseError(context, errorCode, errorCodeExt);
            // if error occurs during DFU procedure, we should report the error msg
            if (isOtaProcessing()) {
                TestResult testResult = new TestResult(getDfuConfig(), 3, errorCodeExt, reason);
                reportTestResult(testResult);
            }
        }

        @Override
        public void onStateChanged(int processState) {
            super.onStateChanged(processState);
            ZLogger.v(String.format(Locale.US, "state=0x%04X", processState));

            // The switch is on the manager's own state, not on processState; process states that
            // arrive in any other manager state are only logged.
            switch (state) {
                // connecting to the device
                case STATE_OTA_CONNECTING:
                    switch (processState) {
                        case 527:
                            setState(STATE_OTA_CONNECTED);
                            // handleOtaCase uses this device info to load the image and to set the
                            // protocol type.
                            currentDeviceInfo = getDfuAdapter().getOtaDeviceInfo();
                            if (handler != null) {
                                handler.sendEmptyMessage(1);
                            } else {
                                ZLogger.w("mHandler == null");
                                abortWithCause((byte) 1);
                            }
                            break;

                        case 4097:
                        case 4098:
                            abortWithCause((byte) 1);
                            break;
                    }
                    break;

                // reconnecting to validate the activated image
                case STATE_OTA_VALIDATING:
                    switch (processState) {
                        case 527:
                            currentDeviceInfo = getDfuAdapter().getOtaDeviceInfo();
                            // A null testResult means the 258 branch never built a result before
                            // this reconnect, so the run is aborted.
                            if (testResult == null) {
                                ZLogger.w("mTestResult == null");
                                abortWithCause((byte) 1);
                            } else if (aborted) {
                                // When aborted, the pending result is still recorded before the
                                // abort.
                                reportTestResult(testResult);
                                ZLogger.w("aborted: auto test already aborted");
                                abortWithCause((byte) 1);
                            } else {
                                boolean versionConflict = false;
                                // If either the bin info or the device info is missing,
                                // versionConflict stays false.
                                if (currentBinInfo != null && currentDeviceInfo != null) {
                                    ZLogger.d("mOtaDeviceInfo: " + currentDeviceInfo.toString());
                                    ZLogger.d("mBinInfo: " + currentBinInfo.toString());

                                    if (currentBinInfo.isPackFile) {
                                        // pack file: stop at the first sub file that passes the check

                                        versionConflict = false;
                                        // For sub files returning 1, 0, 1, the loop stops at the
                                        // second and versionConflict is true. If every sub file
                                        // returns non-zero, or the list is empty, it ends false.
                                        for (SubFileInfo subFileInfo : currentBinInfo.supportSubFileInfos) {
                                            int result = com.realsil.sdk.dfu.j.a.checkPackImageVersion(subFileInfo.bitNumber, subFileInfo.getBinInputStream(subFileInfo.icType), currentDeviceInfo);


                                            versionConflict = result == 0;
                                            if (versionConflict) {
                                                break;
                                            }
                                        }
                                    } else {

                                        // Only the first stream is checked; a null or empty list
                                        // leaves versionConflict false.
                                        if (currentBinInfo.supportBinInputStreams != null
                                                && currentBinInfo.supportBinInputStreams.size() > 0) {

                                            int result = com.realsil.sdk.dfu.j.a.checkSingleImageVersion(currentBinInfo.supportBinInputStreams.get(0), currentDeviceInfo);

                                            versionConflict = result == 0;
                                        }
                                    }

                                } else {
                                    ZLogger.d("bank link failed, otaDeviceInfo==null");
                                }
                                ZLogger.d("validate: " + versionConflict);

                                testResult.setVersionConflict(versionConflict);
                                reportTestResult(testResult);
                            }
                            break;
                        case 4097:
                        case 4098:
                            ZLogger.d("validate failed, disconnected");
                            // A disconnect during validation still reports the pending result,
                            // with versionConflict set to false, instead of aborting.
                            if (testResult != null) {
                                testResult.setVersionConflict(false);
                                reportTestResult(testResult);
                            } else {
                                ZLogger.w("mTestResult == null");
                                abortWithCause((byte) 1);
                            }
                            break;
                    }
                    break;
            }
        }
    };
}
