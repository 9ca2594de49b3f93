/*
 * Runs an automated OTA stress test: a list of firmware cases is built from the device info and
 * preferences, then each case is flashed in turn and its outcome is recorded in a test report
 * shown by two views. Control flows through messageHandler: message 7 loads the current case's
 * image and starts the OTA, and results arrive in handleAutoTestResult. When target info changes
 * with both 0x201 state bits set, notifyTargetInfoChanged validates the flashed case and posts the
 * next message 7. Each time the case list runs out, mLoopCounter advances and the report is
 * rebuilt until the preference's test count is reached, then onTestComplete ends the run. The
 * aborted flag, stateFlags, bluetoothDevice and mOtaDeviceInfo come from the base activity and are
 * shared by these steps.
 */
package com.realsil.sdk.dfu.quality.automator;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.image.FirmwareLoaderX;
import com.realsil.sdk.dfu.image.LoadParams;
import com.realsil.sdk.dfu.model.OtaModeInfo;
import com.realsil.sdk.dfu.quality.CertificationDialogFragment;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.TestCase;
import com.realsil.sdk.dfu.quality.TestResult;
import com.realsil.sdk.dfu.quality.settings.QualityPrefHelper;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.support.view.SettingsItem;

import java.io.File;
import java.util.ArrayList;

import app.util2.LogUtil;

import listener.NoDoubleClickListener;

/**
 * Activity for the automated OTA quality test.
 */
public class CaseActivity extends BaseCaseActivity {
    /**
     * Starting value of mLoopCounter; the upload button and a target update outside an OTA both
     * reset the counter to it.
     */
    public static final int DEFAULT_INDEX = 0;

    public Toolbar toolbar;
    public SettingsItem targetDeviceItem;
    public AutomatorView automatorView;
    public Button uploadButton;
    public Button stopButton;
    public TestResultView testResultView;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds the
     * activity. Message 1 reports a failed OTA start and ends the run, 9 clears the progress bar,
     * 5 refreshes the process text from stateFlags, and 7 starts the current case.
     */
    public final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Carries its toast text in obj and ends the whole run, not just the current case.
                case 1:
                    ZLogger.w("aborted: start ota failed");
                    showShortToast((String) msg.obj);
                    onTestComplete();
                    break;
                case 9:
                    cancelProgressBar();
                    break;
                case 5:
                    automatorView.updateProcessState(AutomatorManager.parseState(CaseActivity.this, stateFlags));
                    isOtaProcessing();
                    break;
                case 7:
                    // An abort from the stop button becomes a type 2 result here, so
                    // handleAutoTestResult takes its aborted branch and exports the report instead
                    // of starting another case.
                    if (aborted) {
                        handleAutoTestResult(new TestResult(2,
                                getString(R.string.rtk_toast_pressure_aborted)));
                    } else {
                        ZLogger.v("MSG_TRIGGLE_START_OTA: start ota ");
                        // Without a device the run is marked aborted but no result is produced, so
                        // nothing posts another message 7 and the run stops here.
                        if (bluetoothDevice == null) {
                            aborted = true;
                            showShortToast(R.string.rtk_toast_no_device);
                        } else {
                            OtaModeInfo info;
                            // Passes alternate the requested work mode: even passes (0, 2, ...)
                            // ask for 16 and odd passes ask for 0. Whatever mode the returned
                            // OtaModeInfo holds is written into the DFU config.
                            if (mLoopCounter % 2 == 0) {
                                info = getDfuHelper().getPriorityWorkMode(16);
                            } else {
                                info = getDfuHelper().getPriorityWorkMode(0);
                            }
                            getDfuConfig().setOtaWorkMode(info.getWorkmode());

                            getDfuConfig().setAddress(bluetoothDevice.getAddress());

                            // Scanning is turned off and the old progress is cleared before the
                            // new case starts; checkStatus then refreshes the buttons for the new
                            // state.
                            mScannerPresenter.scanDevice(false);
                            // ota process begin, clear old progress
                            cancelProgressBar();
                            notifyProcessStateChanged(512);

                            aborted = false;
                            checkStatus();

                            // An unsupported case is recorded as a type 1 result and the run moves
                            // on, so one missing case does not stop the other cases.
                            if (!getTestReport().isCurrentCaseSupported()) {
                                handleAutoTestResult(new TestResult(1,
                                        "test case not supported"));
                            } else {
                                try {
                                    // The image is read from the save directory for
                                    // BASE_IMAGE_PATH plus the case name and .bin. A missing or
                                    // rejected file ends as a failed result for this case, not as
                                    // a crash.
                                    String filePath = FileUtils.getSavePath(AutomatorManager.BASE_IMAGE_PATH)
                                            + File.separator + getTestReport().getCurrentAutomatorCase().getName() + ".bin";
                                    getDfuConfig().setFilePath(filePath);
                                    // The loader applies the section-size, IC and version checks
                                    // from the DFU config and may throw DfuException; the catch
                                    // below turns that into a type 3 result carrying its error
                                    // number.
                                    mBinInfo = FirmwareLoaderX.loadImageBinInfo(new LoadParams.Builder()
                                            .setFilePath(filePath)
                                            .setOtaDeviceInfo(mOtaDeviceInfo)
                                            .setSectionSizeCheckEnabled(getDfuConfig().isSectionSizeCheckEnabled())
                                            .setIcCheckEnabled(getDfuConfig().isIcCheckEnabled())
                                            .setVersionCheckEnabled(getDfuConfig().isVersionCheckEnabled())
                                            .build());

                                    if (mBinInfo == null) {
                                        ZLogger.d("load file failed");
                                        handleAutoTestResult(new TestResult(2,
                                                "load file failed"));
                                    } else {
                                        // startCase gets the mode stored in the config, which
                                        // comes from the returned OtaModeInfo and so may differ
                                        // from the 16 or 0 requested above.
                                        int mode = getDfuConfig().getOtaWorkMode();
                                        getTestReport().startCase(mode);
                                        testResultView.refresh(getTestReport());
                                        automatorView.refresh(getTestReport());

                                        ZLogger.d("startOtaProcess :" + mBinInfo.toString());
                                        // A false return is routed through message 1, so the
                                        // failure toast and onTestComplete run from the handler.
                                        if (!getDfuHelper().startOtaProcedure(getDfuConfig())) {
                                            messageHandler.sendMessage(messageHandler.obtainMessage(
                                                    1, getString(R.string.rtk_dfu_toast_operation_failed)));
                                        }
                                    }

                                } catch (DfuException e) {
                                    e.printStackTrace();
                                    ZLogger.e(true, e.toString());
                                    // The cached image info is cleared so it does not describe the
                                    // failed case.
                                    mBinInfo = null;
                                    handleAutoTestResult(new TestResult(3,
                                            e.getErrorNumber(), DfuHelperImpl.parseErrorCode(CaseActivity.this, e.getErrorNumber())));
                                }
                            }
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Messages posted to mHandle are handled by messageHandler.
     */
    @Override
    public void handleMessageImpl(Message msg) {
        // Calls handleMessage directly, so the message is processed at once on the caller's thread
        // rather than queued on messageHandler's looper.
        messageHandler.handleMessage(msg);
    }

    /**
     * Refreshes the target row and the buttons from the selected device, whether an OTA is
     * running, and whether device info has been read. The row text is green and upload is enabled
     * only when info is present, red when it is missing, and grey with both buttons hidden when
     * there is no device. Exceptions are logged and swallowed so a UI refresh failure never
     * reaches the caller.
     */
    @Override
    public void checkStatus() {
        try {
            if (bluetoothDevice != null) {
                targetDeviceItem.setSubTitle(String.format("%s/%s",
                        bluetoothDevice.getName(), bluetoothDevice.getAddress()));

                if (isOtaProcessing()) {
                    stopButton.setVisibility(View.VISIBLE);
                    uploadButton.setVisibility(View.GONE);
                } else {
                    automatorView.setProgress(-1);
                    stopButton.setVisibility(View.GONE);
                    uploadButton.setVisibility(View.VISIBLE);

                    if (mOtaDeviceInfo != null) {
                        uploadButton.setEnabled(true);
                        targetDeviceItem.setSubTextColor(ContextCompat.getColor(
                                getApplicationContext(), R.color.material_green_500));
                    } else {
                        uploadButton.setEnabled(false);
                        targetDeviceItem.setSubTextColor(ContextCompat.getColor(
                                getApplicationContext(), R.color.material_red_500));
                    }
                }
            } else {
                targetDeviceItem.setSubTitle(getString(R.string.rtk_toast_no_device));
                targetDeviceItem.setSubTextColor(ContextCompat.getColor(
                        getApplicationContext(), R.color.material_grey_500));

                stopButton.setVisibility(View.GONE);
                uploadButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    /**
     * Tapping the target row picks a device only when idle with no device info loaded; in every
     * other case, including during an OTA, it shows the device info dialog.
     */
    public void clickTarget() {
        if (!isOtaProcessing()) {
            automatorView.setMessage(null);
            if (mOtaDeviceInfo == null) {
                selectTargetDevice();
            } else {
                showDeviceInfoDialogFragment();
            }
        } else {
            showDeviceInfoDialogFragment();
        }
    }

    /**
     * Shows a connecting progress bar with a 60000 ms (one minute) limit before the base activity
     * starts the connection. The reconnect after a flashed image also comes through here.
     */
    @Override
    public void connectRemoteDevice(BluetoothDevice device, boolean reversedDevice) {
        showProgressBar(getString(R.string.rtk_dfu_toast_connect_device, device.getAddress()),
                60000L);
        super.connectRemoteDevice(device, reversedDevice);
    }

    /**
     * Records a state for the case now running and redraws both views. updateLastTestState below
     * does the same for the previous case, which notifyTargetInfoChanged needs because it has
     * already advanced past the flashed case.
     */
    public final void updateTestState(int state, TestResult testResult) {
        getTestReport().updateState(state, testResult);
        testResultView.refresh(getTestReport());
        automatorView.refresh(getTestReport());
    }

    public final void updateLastTestState(int state, TestResult testResult) {
        getTestReport().updateLastCaseState(state, testResult);
        testResultView.refresh(getTestReport());
        automatorView.refresh(getTestReport());
    }

    /**
     * If there is a next case, posts message 7 after timeout ms on the calling thread's looper.
     * When the list is exhausted, it starts another pass if the configured count allows and
     * otherwise ends the run.
     */
    public final void scheduleNextCase(long timeout) {
        boolean result = getTestReport().getNextAutomatorCase();
        if (result) {
            ZLogger.d(getTestReport().getCurrentAutomatorCase().toString());
            new Handler().postDelayed(() -> {
                messageHandler.sendMessage(messageHandler.obtainMessage(7));
            }, timeout);
        } else {
            ZLogger.w("aborted: getNextAutomatorCase failed");
            // The test holds while fewer than the configured number of passes have run. With a
            // count of 3, counters 0 and 1 lead to another pass and counter 2 ends the run, giving
            // three passes. A count of 1 or less never loops.
            if (mLoopCounter + 1 <= QualityPrefHelper.Companion.getInstance().getAutomatorTestTimes() - 1) {
                mLoopCounter++;
                ZLogger.d("mLoopCounter= " + mLoopCounter);
                resetTestReport();
                if (messageHandler != null) {
                    // The new pass starts at once with message 7, without the delay used between
                    // cases.
                    messageHandler.sendMessage(messageHandler.obtainMessage(7));
                } else {
                    ZLogger.w("aborted: mHandle = null");
                    onTestComplete();
                }
            } else {
                ZLogger.w("test times exceed to max times");
                onTestComplete();
            }
        }
    }

    /**
     * Shows a progress message before the base class writes the report.
     */
    @Override
    public void exportTestReport() {
        showProgressBar(R.string.message_export_test_report_peocessing);
        super.exportTestReport();
    }

    /**
     * Rebuilds the case list from the device info, the version-switch and work-mode-switch
     * preferences, and the current priority work mode. It then resets the report with mLoopCounter
     * + 1 (1 on the first pass) and the total pass count.
     */
    public final void resetTestReport() {
        ArrayList<AutomatorCase> cases = AutomatorManager.getExistTestCases(
                mOtaDeviceInfo,
                QualityPrefHelper.Companion.getInstance().isAutomatorSwitchOtaVersionEnabled(),
                getDfuHelper().getPriorityWorkMode().getWorkmode(),
                QualityPrefHelper.Companion.getInstance().isAutomatorSwitchWorkModeEnabled());

        getTestReport().reset(mLoopCounter + 1,
                QualityPrefHelper.Companion.getInstance().getAutomatorTestTimes(),
                cases);

        testResultView.refresh(getTestReport());

        // The automator view is not redrawn during an OTA so its in-progress display is not
        // overwritten.
        if (!isOtaProcessing()) {
            automatorView.refresh(getTestReport());
        }
    }

    /**
     * Records a setup or DFU result against the current case, then decides the next step:
     * continue, reconnect, or stop.
     */
    @Override
    public void handleAutoTestResult(TestResult result) {
        if (result != null) {
            ZLogger.d(result.toString());
            // Type 0 is recorded only while an OTA is running. Type 1 always records
            // STATE_EXCEPTION. Types 2 and 3 are recorded according to the error code. Any other
            // type records nothing.
            switch (result.getType()) {
                case 0:
                    if (isOtaProcessing()) {
                        notifyProcessStateChanged(513);
                        updateTestState(TestCase.STATE_VALIDATING, result);
                    }
                    break;
                case 1:
                    if (isOtaProcessing()) {
                        notifyProcessStateChanged(514);
                    }
                    updateTestState(TestCase.STATE_EXCEPTION, result);
                    break;
                case 2:
                case 3:
                    switch (result.getCode()) {
                        // Code 4101 counts as STATE_PASS only for cases with func 4. For other cases it
                        // leaves the case state unchanged, as 4128 always does.
                        case 4101:
                            if (getTestReport().getCurrentAutomatorCase().getFunc() == 4) {
                                updateTestState(TestCase.STATE_PASS, result);
                            }
                            break;
                        case 4128:
                            break;
                        default:
                            updateTestState(TestCase.STATE_FAIL, result);
                            break;
                    }

                    if (isOtaProcessing()) {
                        notifyProcessStateChanged(514);
                    }
                    break;
                default:
                    if (isOtaProcessing()) {
                        notifyProcessStateChanged(514);
                    }
                    break;
            }
        }

        // After recording, an abort publishes 2048, refreshes the UI and exports the report. A
        // lost device ends the run. Otherwise the device is reconnected or the next case is
        // scheduled 4000 ms later.
        if (aborted) {
            ZLogger.w("aborted: auto test already aborted");
            notifyProcessStateChanged(2048);
            checkStatus();
            exportTestReport();
        } else {
            if (bluetoothDevice == null) {
                ZLogger.w("aborted: mSelectedDevice == null");
                onTestComplete();
            } else {
                // 0x201 equals 513, so this mask test needs both the 0x200 and 0x001 bits set. On
                // reconnect after mWaitActiveTime ms, notifyTargetInfoChanged checks the same bits
                // to validate the new image.
                if ((stateFlags & 0x201) == 513) {
                    ZLogger.v("wait image active time: " + mWaitActiveTime + " ms");
                    new Handler().postDelayed(() -> {
                        connectRemoteDevice(bluetoothDevice, false);
                    }, mWaitActiveTime);
                } else {
                    scheduleNextCase(4000L);
                }
            }
        }
    }

    /**
     * In process state 521 the status text shows the file being sent as a one-based index capped
     * at the file count. Index 0 of 3 files shows 1 of 3, and an index of 3 still shows 3 of 3.
     */
    @Override
    public void notifyDfuProcessChanged(int state) {
        super.notifyDfuProcessChanged(state);
        automatorView.setProgress(state);
        if (mProcessState == 521) {
            updateDfuProcessState(getString(R.string.rtk_dfu_state_ota_send_file,
                    Math.min(mDfuProgressInfo.getCurrentFileIndex() + 1,
                            mDfuProgressInfo.getMaxFileCount()),
                    mDfuProgressInfo.getMaxFileCount()));
        }
    }

    /**
     * During an OTA with both 0x201 bits set, validates the case just flashed and continues the
     * run. Outside an OTA it restarts the report from pass zero for the new target info and
     * refreshes the UI.
     */
    @Override
    public void notifyTargetInfoChanged() {
        super.notifyTargetInfoChanged();
        // update automator case status from DFU service result
        automatorView.setMessage(null);
        if (isOtaProcessing()) {
            if ((stateFlags & 0x201) == 513) {
                // Advancing first lets getLastAutomatorCase return the case that was just flashed.
                // The null check on the current case below then tells whether this pass has any
                // case left.
                getTestReport().getNextAutomatorCase();
                ZLogger.v("validating...");
                // last case was pending, update testReport
                AutomatorCase automatorCase = getTestReport().getLastAutomatorCase();
                if (automatorCase != null) {
                    ZLogger.d("lastAutomatorCase: " + automatorCase.toString());
                    boolean error = false;
                    if (mOtaDeviceInfo != null) {
                        ZLogger.d("mOtaDeviceInfo: " + mOtaDeviceInfo.toString());

                        // Mode 255 skips the comparison; any other expected mode must equal the
                        // mode the device reports. For example, an expected 0x10 with a reported
                        // 0x00 logs a conflict and fails the case. Without device info no check is
                        // made and the case passes.
                        if (automatorCase.getMode() != 255
                                && automatorCase.getMode() != mOtaDeviceInfo.mode) {
                            ZLogger.w(String.format("mode conflict: except=0x%02X, current=0x%02X",
                                    automatorCase.getMode(), mOtaDeviceInfo.mode));
                            error = true;
                        }
                    }

                    if (!error) {
                        automatorCase.getFunc();
                    }

                    if (!error) {
                        updateLastTestState(TestCase.STATE_PASS, null);
                    } else {
                        updateLastTestState(TestCase.STATE_FAIL,
                                new TestResult(2, "validate conflict"));
                    }
                    ZLogger.d("validate:" + !error);
                } else {
                    ZLogger.d("not find last automator case");
                }

                if (getTestReport().getCurrentAutomatorCase() != null) {
                    ZLogger.d(getTestReport().getCurrentAutomatorCase().toString());
                    // next case
                    if (messageHandler != null) {
                        // The next case starts 4000 ms later through message 7, the same gap
                        // scheduleNextCase uses after a result.
                        new Handler().postDelayed(() -> {
                            messageHandler.sendMessage(messageHandler.obtainMessage(7));
                        }, 4000L);
                    } else {
                        ZLogger.w("aborted: mHandle = null");
                        onTestComplete();
                    }
                } else {
                    ZLogger.d("mLoopCounter= " + mLoopCounter);
                    ZLogger.d("getAutomatorTestTimes= " + QualityPrefHelper.Companion.getInstance().getAutomatorTestTimes());
                    // Uses the same pass limit as scheduleNextCase: another pass runs only while
                    // mLoopCounter + 2 is at most the configured count.
                    if (mLoopCounter + 1 <= QualityPrefHelper.Companion.getInstance().getAutomatorTestTimes() - 1) {
                        mLoopCounter++;
                        resetTestReport();
                        if (messageHandler != null) {
                            messageHandler.sendMessage(messageHandler.obtainMessage(7));
                        } else {
                            ZLogger.w("aborted: no case pending to update");
                            onTestComplete();
                        }
                    } else {
                        ZLogger.w("aborted: no case pending to update");
                        onTestComplete();
                    }
                }
            }
        } else {
            // reset
            mLoopCounter = DEFAULT_INDEX;
            resetTestReport();
            checkStatus();
        }
    }

    @Override
    public void updateDfuProcessState(String msg) {
        super.updateDfuProcessState(msg);
        automatorView.updateProcessState(msg);
    }

    /**
     * Request code 35 carries the Bluetooth enable result. Success runs initialize, and refusal
     * closes the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 35:
                if (resultCode == Activity.RESULT_OK) {
                    showShortToast(R.string.rtk_dfu_toast_bt_enabled);
                    this.initialize();
                } else {
                    showShortToast(R.string.rtk_dfu_toast_bt_not_enabled);
                    this.finish();
                }
                break;
        }
    }

    /**
     * Back is blocked with a warning while an OTA runs. The toolbar's up arrow calls this method
     * too, so it gets the same check.
     */
    @Override
    public void onBackPressed() {
        if (isOtaProcessing()) {
            warnOtaProcessing();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Binds the views and wires the click handlers, then checks BLE support and whether Bluetooth
     * is on before initialize. Last, it shows the certification dialog when the preference reports
     * the app is not certified.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ZLogger.v(true, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu_quality_case);

        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        targetDeviceItem = (SettingsItem) findViewById(R.id.view_target_device);
        automatorView = (AutomatorView) findViewById(R.id.automator_view);
        uploadButton = (Button) findViewById(R.id.action_upload);
        stopButton = (Button) findViewById(R.id.button_stop);
        testResultView = (TestResultView) findViewById(R.id.test_result_view);

        toolbar.setTitle(R.string.text_automator_test);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CaseActivity.this.onBackPressed();
            }
        });

        automatorView.setMessage(null);

        targetDeviceItem.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);

                clickTarget();
            }
        });

        uploadButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                // start test
                WriteLog.getInstance().restartLog();

                // Each start resets to pass zero with a fresh report. scheduleNextCase(0) then
                // advances to the first case and posts message 7 without delay.
                mLoopCounter = DEFAULT_INDEX;
                resetTestReport();

                ZLogger.d("click to start ota process");
                scheduleNextCase(0L);
            }
        });

        stopButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                ZLogger.d("aborted: click stop button");
                // Setting aborted makes the next message 7 or handleAutoTestResult call stop the
                // run and export the report instead of starting another case.
                aborted = true;
                getDfuHelper().abort();
                stopButton.setVisibility(View.GONE);
                notifyProcessStateChanged(2048);
                checkStatus();
            }
        });

        testResultView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                showTestResult();
            }
        });

        // Check whether BLE is supported on the device.
        if (!isBLESupported()) {
            showShortToast(R.string.rtk_dfu_toast_no_ble);
            this.finish();
        }

        // Ensures Bluetooth is enabled on the device.  If BT is not enabled
        // fire an intent to enable it.
        if (!isBLEEnabled()) {
            // With Bluetooth off, initialize is not called here; it runs from onActivityResult
            // when request 35 succeeds.
            redirect2EnableBT();
        } else {
            this.initialize();
        }

        if (!QualityPrefHelper.Companion.getInstance().isCertified()) {
            try {
                if (certificationDialogFragment == null) {
                    certificationDialogFragment = CertificationDialogFragment.getInstance(null,
                            certificationDialogListener);
                }
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                String tag = "CertificationDialogFragment";
                // A dialog that is already added is dismissed rather than shown twice; otherwise
                // it is shown with a fade under the tag CertificationDialogFragment.
                if (certificationDialogFragment.isAdded()) {
                    certificationDialogFragment.dismiss();
                } else {
                    certificationDialogFragment.show(ft, tag);
                }
            } catch (Exception e) {
                LogUtil.logException(e);
            }
        }
    }

    /**
     * When a progress bar times out, including the one-minute connecting bar, the buttons and
     * target row are refreshed to match the current state.
     */
    @Override
    public void onProgressBarTimeout() {
        super.onProgressBarTimeout();
        checkStatus();
    }

    /**
     * Refreshes the buttons and the target row each time the activity returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkStatus();
    }

}
