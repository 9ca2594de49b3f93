/*
 * Runs a repeated OTA stress test over SPP against one headset at btAddr. Each iteration connects,
 * loads the current case's image, starts the OTA procedure and blocks on `lock` until a callback
 * posts a result or a timeout passes. It then waits for the new image to activate, reconnects,
 * checks the image version and bank indicator, and reports the result. dfuHelperCallback runs
 * outside the loop's thread and talks to it only through shared fields: it writes `state` and
 * `testResult` inside synchronized(lock) and then calls notifyAll. initialize must run before
 * getInstance, and destroy clears the singleton.
 */
package com.realsil.sdk.dfu.quality.hrp.spp;

import android.content.Context;

import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.image.FirmwareLoaderX;
import com.realsil.sdk.dfu.image.LoadParams;
import com.realsil.sdk.dfu.image.pack.SubFileInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaModeInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.params.QcConfig;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.TestResult;
import com.realsil.sdk.dfu.quality.hrp.base.BaseHrpManager;
import com.realsil.sdk.dfu.quality.hrp.base.HrpManagerCallback;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.utils.BluetoothDfuAdapter;
import com.realsil.sdk.dfu.utils.ConnectParams;
import com.realsil.sdk.dfu.utils.DfuAdapter;
import com.realsil.sdk.dfu.utils.HeadsetDfuAdapter;

import java.io.File;
import java.util.Locale;

import app.util2.LogUtil;

public class HrpManager extends BaseHrpManager {

    /**
     * Volatile so that the unlocked first check in initialize and getInstance never sees a partly
     * built manager.
     */
    public static volatile HrpManager instance;

    /**
     * Time (ms) given to the device to activate the new image before reconnecting.
     */
    public long activeImageWaitTime;

    /**
     * Calling getDfuAdapter here creates the cached adapter and registers dfuHelperCallback before
     * any test runs.
     */
    public HrpManager(Context context, HrpManagerCallback callback) {
        super(context, callback);
        imagePath = BASE_IMAGE_PATH;
        getDfuAdapter().initialize();
    }

    /**
     * Returns null, after a warning, when initialize was never called or destroy has run since.
     */
    public static HrpManager getInstance() {
        if (instance == null) {
            ZLogger.w("not initialized, please call initialize(Context context) first");
        }

        return instance;
    }

    /**
     * Double-checked locking: only the first call builds the manager, so a callback passed to a
     * later call is ignored. The application context is kept so the singleton outlives any
     * Activity that called it.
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

    @Override
    public void destroy() {
        super.destroy();
        // With the field cleared, the next initialize builds a fresh manager instead of returning
        // this destroyed one.
        instance = null;
    }

    @Override
    public BluetoothDfuAdapter getDfuAdapter() {
        // The adapter is cached after the first call, so dfuHelperCallback is registered only
        // once.
        if (dfuAdapter == null) {
            dfuAdapter = HeadsetDfuAdapter.getInstance(context);
            dfuAdapter.addDfuHelperCallback(dfuHelperCallback);
        }
        return dfuAdapter;
    }

    /**
     * Built once and reused by every iteration; the per-iteration values (work mode, address,
     * protocol type, file path) are overwritten in removeBondIfNeeded before each OTA.
     */
    public DfuConfig getDfuConfig() {
        if (dfuConfig == null) {
            dfuConfig = new DfuConfig();
            dfuConfig.setChannelType(1);  // OTA over SPP
            dfuConfig.setPrimaryMtuSize(256); // 256B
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

        // Worked loop: with progressIndex 0 and loopCount 3, passes 1, 2 and 3 run, then `3 < 3`
        // ends the loop and abortWithCause(0) runs once. The check below only fires when
        // progressIndex already equals loopCount on entry.
        do {
            progressIndex++;
            if (progressIndex > loopCount) {
                ZLogger.w("test times exceed to max times");
                abortWithCause((byte) 0);
                break;
            }

            // The abort flag is read only at the start of a pass, so an abort requested during an
            // OTA takes effect after that pass has been reported.
            if (aborted) {
                TestResult testResult = new TestResult(getDfuConfig(), 2, 4128, context.getString(R.string.rtk_toast_pressure_aborted));
                getTestReport().updateTestResult(testResult);
                setState(STATE_OTA_RESULT_UPDATED);
                abortWithCause((byte) 1);
                break;
            }

            ZLogger.d("mLoopCounter= " + progressIndex);
            // The report is reset before connecting, so a pass that fails to connect is still tied
            // to this index and case.
            getTestReport().reset(progressIndex, loopCount, hrpCase);

            // A failed connect reports the pass as failed and skips the OTA; the loop moves on to
            // the next pass.
            if (!connectTestDevice()) {
                notifyOtaLoop(progressIndex, (byte) 1, (byte) 1);
                setState(STATE_OTA_TEST_COMPLETED);
            } else {
                WriteLog.getInstance().restartLog();

                // Must be set before startOtaProcedure: the callbacks only record a result while
                // state is STATE_OTA_PROCESSING.
                setState(STATE_OTA_PROCESSING);

                // The work mode comes from the connected device for the given blockSize;
                // getPriorityWorkMode must run after connectTestDevice.
                OtaModeInfo info = getDfuAdapter().getPriorityWorkMode(blockSize);
                getDfuConfig().setOtaWorkMode(info.getWorkmode());

                getDfuConfig().setAddress(btAddr);

                if (currentDeviceInfo != null) {
                    getDfuConfig().setProtocolType(currentDeviceInfo.getProtocolType());
                } else {
                    getDfuConfig().setProtocolType(0);
                }

                File file = getTestReport().getCurrentHrpCase().getFile();
                // On a load failure the exception is logged and currentBinInfo is cleared, so
                // no version check runs for this iteration.
                try {
                    currentBinInfo = FirmwareLoaderX.loadImageBinInfo(new LoadParams.Builder()
                            .setFilePath(file.getPath())
                            .setOtaDeviceInfo(currentDeviceInfo)
                            .setVersionCheckEnabled(false)
                            .build());
                } catch (DfuException exception) {
                    exception.printStackTrace();
                    currentBinInfo = null;
                }

                // This pass's image info is kept here for the version check that runs after
                // reconnecting.
                pendingBinInfo = currentBinInfo;

                getDfuConfig().setFilePath(file.getPath());
                getTestReport().startCase();

                QcConfig qaConfig = new QcConfig.Builder().stress(true).build();

                // A false return means the procedure never started, so no callback will post a
                // result and the wait below is skipped.
                boolean isSuccess = getDfuAdapter().startOtaProcedure(currentDeviceInfo, getDfuConfig(), qaConfig, true);
                if (!isSuccess) {
                    ZLogger.w("startOtaProcess failed");
                    notifyOtaLoop(progressIndex, (byte) 1, (byte) 1);
                } else {
                    notifyOtaLoop(progressIndex, (byte) 0, (byte) 0);

                    // State is checked under lock so a result that arrived before the wait is not
                    // missed. After the 30 minute timeout, state is left at STATE_OTA_PROCESSING.
                    synchronized (lock) {
                        if (state == STATE_OTA_PROCESSING) {
                            try {
                                ZLogger.v("wait OTA result");
                                lock.wait(30 * 60 * 1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (state == STATE_OTA_RESULT_UPDATED) {
                                ZLogger.v("OTA complete");
                            } else {
                                ZLogger.w("OTA timeout, ignore");
                                testResult = new TestResult(getDfuConfig(), 3, 0, "OTA timeout");
                            }
                        } else {
                            ZLogger.d("not in OTA");
                        }
                    }

                    // Wait is 4000 ms plus one ms per 30 units of active image size, using integer
                    // division. Example: size 120000 gives 4000 + 4000 = 8000 ms. Without progress
                    // info it stays at 4000 ms.
                    activeImageWaitTime = 4000;
                    DfuProgressInfo progressInfo = this.progressInfo;
                    if (progressInfo != null) {
                        activeImageWaitTime += progressInfo.getActiveImageSize() / 30;
                    }

                    ZLogger.v("wait image active time: " + (activeImageWaitTime) + " ms");

                    try {
                        Thread.sleep(activeImageWaitTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Reconnecting swaps currentDeviceInfo for freshly read info and moves the
                    // pre-OTA info to pendingDeviceInfo. The checks below then compare old against
                    // new, and they run only for a type 0 (success) result.
                    if (connectTestDevice() && removeBondBeforeOta) {
                        if (testResult != null && testResult.getType() == 0) {
                            if (currentDeviceInfo != null) {
                                ZLogger.d("mOtaDeviceInfo: " + currentDeviceInfo.toString());
                                if (pendingBinInfo != null) { //check image version
                                    ZLogger.d("mLastBinInfo: " + pendingBinInfo.toString());
                                    boolean validate;
                                    // For a pack file, validate becomes true as soon as any
                                    // sub-file's version check returns 0.
                                    if (pendingBinInfo.isPackFile) {
                                        validate = false;
                                        for (SubFileInfo subFileInfo : currentBinInfo.supportSubFileInfos) {
                                            validate = com.realsil.sdk.dfu.j.a.checkPackImageVersion(subFileInfo.bitNumber,
                                                    subFileInfo.getBinInputStream(subFileInfo.icType), currentDeviceInfo) == 0;
                                            if (validate) {
                                                break;
                                            }
                                        }
                                    } else {
                                        if (pendingBinInfo.supportBinInputStreams != null
                                                && pendingBinInfo.supportBinInputStreams.size() > 0) {
                                            validate = com.realsil.sdk.dfu.j.a.checkSingleImageVersion(pendingBinInfo.supportBinInputStreams.get(0), currentDeviceInfo) == 0;
                                        } else {
                                            validate = false;
                                        }
                                    }
                                    LogUtil.logVerboseBoolean("validate: ", validate);
                                    testResult.setVersionConflict(validate);
                                }

                                if (pendingDeviceInfo != null && pendingDeviceInfo.isBankEnabled()) {
                                    // Marked as a bank conflict when the bank indicator before the
                                    // OTA equals the one after reconnecting.
                                    testResult.setBankConflict(pendingDeviceInfo.updateBankIndicator == currentDeviceInfo.updateBankIndicator);
                                }
                            }
                        }
                    }

                    // testResult is whatever a callback last set, or the timeout result set above.
                    onTestResult(testResult);
                }
            }

        } while (progressIndex < loopCount);

        abortWithCause((byte) 0);
    }

    /**
     * Returns true at once if the adapter state is already 512. Otherwise it waits up to 4 minutes
     * for onStateChanged, then returns true only if the adapter state is 527. A refused connect
     * returns false without waiting.
     */
    public boolean connectTestDevice() {
        boolean result;
        // STATE_OTA_CONNECTING lets onStateChanged record the connect outcome.
        setState(STATE_OTA_CONNECTING);
        ConnectParams connectParams = new ConnectParams.Builder()
                .address(btAddr)
                .createBond(true)
                .build();
        result = getDfuAdapter().connectDevice(connectParams);
        if (!result) {
            ZLogger.d("connectDevice failed");
            return false;
        }

        synchronized (lock) {
            // The check and the wait share the lock that onStateChanged notifies under, so a
            // connect that finishes between them cannot be missed.
            if (getDfuAdapter().getState() != 512) {
                try {
                    ZLogger.v("wait connect device result");
                    lock.wait(4 * 60 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (getDfuAdapter().getState() == 527) {
                    ZLogger.v("connect device success");
                    return true;
                } else {
                    ZLogger.d("connect device timeout, ignore");
                    return false;
                }
            }
        }
        ZLogger.d("device has already connected");
        return true;
    }

    /**
     * Adapter events arrive on threads other than the test loop. Each handler changes manager
     * state only when the current manager state shows that the loop is waiting for that event.
     */
    public final DfuAdapter.DfuHelperCallback dfuHelperCallback = new DfuAdapter.DfuHelperCallback() {
        @Override
        public void onError(int errorCode, int errorSubCode) {
            // Errors outside STATE_OTA_PROCESSING, for example while connecting, are not recorded
            // as a test result.
            String msg = DfuHelperImpl.parseError(context, errorCode, errorSubCode);

            synchronized (lock) {
                if (state == STATE_OTA_PROCESSING) {
                    notifyOtaLoop(progressIndex, (byte) 1, (byte) 1);

                    // Type 3 marks a failed pass, and the parsed error text is kept as its
                    // message.
                    testResult = new TestResult(getDfuConfig(), 3,
                            0, msg);
                    state = STATE_OTA_RESULT_UPDATED;
                    lock.notifyAll();
                }
            }

            isOtaProcessing();
        }

        @Override
        public void onProcessStateChanged(int state, Throughput throughput) {
            super.onProcessStateChanged(state, throughput);
            if (callback != null) {
                callback.onOtaStateChanged(state);
            }

            synchronized (lock) {
                // Only process state 258 during an OTA counts as success. It records a type 0
                // result and wakes the loop.
                if (HrpManager.this.state == STATE_OTA_PROCESSING
                        && state == 258) {
                    notifyOtaLoop(progressIndex, (byte) 1, (byte) 0);
                    testResult = new TestResult(getDfuConfig(), 0, 0, null);
                    HrpManager.this.state = STATE_OTA_RESULT_UPDATED;
                    lock.notifyAll();
                }

            }
        }

        @Override
        public void onProgressChanged(DfuProgressInfo progressInfo) {
            super.onProgressChanged(progressInfo);
            // The latest progress is kept so the loop can size the image-activation wait from
            // getActiveImageSize.
            HrpManager.this.progressInfo = progressInfo;

            if (callback != null) {
                callback.onDfuProgressChanged(progressInfo);
            }
        }

        @Override
        public void onStateChanged(final int state) {
            super.onStateChanged(state);
            ZLogger.v(String.format(Locale.US, "state=0x%04X", state));
            synchronized (lock) {
                if (HrpManager.this.state == STATE_OTA_CONNECTING) {
                    if (state == 527) {
                        // Leaving STATE_OTA_CONNECTING stops later notifications from swapping the
                        // device info again.
                        setState(STATE_OTA_CONNECTED);
                        // Swap: currentDeviceInfo becomes the info just read from the adapter, and
                        // the previous value becomes pendingDeviceInfo for the bank comparison
                        // after the OTA.
                        OtaDeviceInfo tmp = currentDeviceInfo;
                        currentDeviceInfo = getDfuAdapter().getOtaDeviceInfo();
                        pendingDeviceInfo = tmp;

                        lock.notifyAll();
                    } else if (state == 4097 ||
                            state == 4098) {
                        // 4097 and 4098 wake connectTestDevice without changing state; it then
                        // sees an adapter state other than 527 and returns false.
                        lock.notifyAll();
                    }
                }
            }

            // Runs on every state notification while the flag is set, whatever the manager state.
            if (waitingDeviceInfo) {
                notifyDeviceInfo(currentDeviceInfo);
            }
        }
    };
}
