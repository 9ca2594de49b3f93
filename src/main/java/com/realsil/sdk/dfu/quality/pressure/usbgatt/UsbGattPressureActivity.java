/*
 * Runs repeated OTA rounds to a USB device through the DFU helper, posting each helper callback to
 * the UI thread. clickTargetInfo picks a device, connectDevice connects by device name, and state
 * 527 loads otaDeviceInfo. checkStatus then parses the chosen image and enables Upload only when
 * both exist. Upload starts the record and posts the start message. startOtaProcess configures
 * DfuConfig and starts a round. Process state 258 or an error feeds handleAutoTestResult, which
 * ends the run or waits before the next round. The aborted flag and the activity state decide
 * whether late callbacks are acted on.
 */
package com.realsil.sdk.dfu.quality.pressure.usbgatt;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.image.BinFactory;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.TestResult;
import com.realsil.sdk.dfu.quality.pressure.TestResultView;
import com.realsil.sdk.dfu.quality.settings.QualityPrefHelper;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.settings.SettingsActivity;
import com.realsil.sdk.dfu.support.view.MessageView;
import com.realsil.sdk.dfu.utils.ConnectParams;
import com.realsil.sdk.dfu.utils.DfuAdapter;
import com.realsil.sdk.support.usb.UsbDevicesDialogFragment;
import com.realsil.sdk.support.view.SettingsItem;

import listener.NoDoubleClickListener;

/**
 * Pressure test over USB GATT: repeats the OTA on the chosen USB device until the configured
 * number of rounds is reached, and tallies the results.
 */
public final class UsbGattPressureActivity extends BaseUsbGattPressureActivity {

    /**
     * Shared by every round and registered once in onCreate; the state and error callbacks change
     * views, so they repost their work to the UI thread.
     */
    public final DfuAdapter.DfuHelperCallback dfuHelperCallback = new DfuAdapter.DfuHelperCallback() {
        @Override
        public void onStateChanged(final int state) {
            super.onStateChanged(state);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // State 258 only clears the progress bar shown by connectDevice.
                    if (state == 258) {
                        cancelProgressBar();
                    } else if (state == 527) {
                        cancelProgressBar();
                        // Device info is read here, when the helper reports 527, and the change is
                        // announced with MSG_TARGET_INFO_CHANGED.
                        otaDeviceInfo = getDfuHelper().getOtaDeviceInfo();
                        sendProcessStateMessage(MSG_TARGET_INFO_CHANGED);
                    } else if (state == 4097 || state == 4098) {
                        cancelProgressBar();
                        // During an OTA round the device info is kept for the running round.
                        if (!isOtaProcessing()) {
                            otaDeviceInfo = null;
                            sendProcessStateMessage(MSG_TARGET_INFO_CHANGED);
                        }
                    }
                }
            });
        }

        @Override
        public void onError(final int type, final int errorCode) {
            super.onError(type, errorCode);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cancelProgressBar();
                    // parseError turns the type and code into the text that the result stores and
                    // handleDfuError shows.
                    String message = DfuHelperImpl.parseError(getApplicationContext(), type, errorCode);
                    // Error codes 256 and 265 are recorded as exceptions, all others as errors.
                    handleDfuError(new TestResult(errorCode == 256 || errorCode == 265 ? 2 : 3, errorCode, message));
                }
            });
        }

        @Override
        public void onProcessStateChanged(final int processState, Throughput throughput) {
            super.onProcessStateChanged(processState, throughput);
            // Process states outside a round are only logged, so a late callback after a stop or
            // completion neither overwrites the message nor records a result.
            if (!isOtaProcessing()) {
                ZLogger.v(String.format(">>igore onProcessStateChanged when mstate= 0x%04X", state));
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cancelProgressBar();
                    // Kept for onProgressChanged, which adds a file counter while this is 521.
                    mProcessState = processState;
                    String message = getString(DfuHelperImpl.getProgressStateResId(processState));
                    updateMessageView(message);
                    // isOtaProcessing is checked again because a stop may have landed between
                    // posting and running; 258 then closes the round as a success of type 0.
                    if (processState == 258 && isOtaProcessing()) {
                        calcuActiveImageTime();
                        handleAutoTestResult(new TestResult(0, 0, message));
                        // Passes !isSavePressureSuccessLog(), so that setting decides how the
                        // finished round's log is handled.
                        WriteLog.getInstance().restartLog(!QualityPrefHelper.Companion.getInstance().isSavePressureSuccessLog());
                    }
                }
            });
        }

        @Override
        public void onProgressChanged(final DfuProgressInfo progressInfo) {
            super.onProgressChanged(progressInfo);
            // Progress outside a round is unwanted, so the transfer is aborted and flagged, and
            // handleAutoTestResult treats it as a manual stop.
            if (!isOtaProcessing()) {
                aborted = true;
                getDfuHelper().abort();
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDfuProgressInfo = progressInfo;
                    // The percentage goes to the progress bar. While mProcessState is 521 the
                    // message also shows a 1-based file number capped at the count: index 0 of 3
                    // shows 1 of 3, and index 2 of 2 shows 2 of 2.
                    updateMessageView(progressInfo.getTotalProgress());
                    if (mProcessState == 521) {
                        updateMessageView(getString(R.string.rtk_dfu_state_ota_send_file,
                                Math.min(progressInfo.getCurrentFileIndex() + 1, progressInfo.getMaxFileCount()),
                                progressInfo.getMaxFileCount()));
                    }
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ZLogger.v(true, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu_pressure);
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        toolbar.setTitle(title);
        toolbar.setSubtitle(subTitle);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ((SettingsItem) findViewById(R.id.mFilePathView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFile();
            }
        });
        ((SettingsItem) findViewById(R.id.mDeviceView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickTargetInfo();
            }
        });
        ((SettingsItem) findViewById(R.id.mWorkModeView)).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The work mode can change only between rounds, and only once device info is
                // known.
                if (!isOtaProcessing() && otaDeviceInfo != null) {
                    selectWorkMode();
                }
            }
        });
        ((MessageView) findViewById(R.id.mMessageView)).setMessage(null);
        findViewById(R.id.btnUpload).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // usbDevice is null until a permitted device is connected, so Upload only shows a
                // toast then.
                if (usbDevice == null) {
                    showShortToast(R.string.rtk_toast_no_device);
                    return;
                }
                // The log and the report restart, so their records cover only this run; the round
                // itself starts through MSG_TRIGGLE_START_OTA rather than directly.
                WriteLog.getInstance().restartLog();
                getTestReport().startRecord();
                ((TestResultView) findViewById(R.id.mTestResultView)).refresh(getTestReport());
                sendProcessStateMessage(MSG_TRIGGLE_START_OTA);
            }
        });
        findViewById(R.id.btnStop).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                ZLogger.v("click stop, mState=" + state);
                // From the OTA state only the abort is requested and the callbacks end the round;
                // while waiting between rounds the run ends here.
                if (state == STATE_ABORT_PROCESSING) {
                    ZLogger.v("is alreay in abort processing");
                } else if (state == STATE_OTA_PROCESSING) {
                    notifyProcessStateChanged(STATE_ABORT_PROCESSING);
                    aborted = true;
                    getDfuHelper().abort();
                } else {
                    aborted = true;
                    getDfuHelper().abort();
                    notifyProcessStateChanged(STATE_ABORTED);
                    // Cancels a next round still waiting on the delay set by handleAutoTestResult.
                    mActiveHandler.removeCallbacks(mActiveRunnable);
                    notifyScanLock();
                    // Refreshes the buttons for the stopped state.
                    checkStatus();
                }
            }
        });

        usbManager = (UsbManager) getSystemService(USB_SERVICE);
        // Without a USB service the screen cannot work, so it is closed.
        if (usbManager == null) {
            ZLogger.e(true, "USB Not Supported !!!");
            finish();
        }
        // The action must match the PendingIntent in clickTargetInfo, so the permission answer
        // reaches usbPermissionReceiver.
        registerReceiver(usbPermissionReceiver, new IntentFilter("com.realsil.quality.usb.USB_PERMISSION"));
        // From here on, every DFU event for this screen arrives through dfuHelperCallback.
        getDfuHelper().initialize(dfuHelperCallback);

        // The certification dialog appears whenever the quality settings are not yet certified.
        if (!QualityPrefHelper.Companion.getInstance().isCertified()) {
            showCertificationDialog();
        }
    }

    /**
     * Without device info a USB device is picked (asking for permission when needed); otherwise
     * the device info is shown.
     */
    public void clickTargetInfo() {
        // During a round the device cannot be switched, so only its info is shown.
        if (isOtaProcessing() || otaDeviceInfo != null) {
            showDeviceInfoDialogFragment();
            return;
        }
        ((MessageView) findViewById(R.id.mMessageView)).setMessage(null);
        // Any earlier link is dropped before another device is chosen.
        getDfuHelper().disconnect();
        UsbDevicesDialogFragment.newInstance(new Bundle(), new UsbDevicesDialogFragment.DeviceSelectedListener() {
            @Override
            public void onDeviceSelected(UsbDevice device) {
                // The name is stored before the permission check, so DfuConfig holds it on either
                // path.
                getDfuConfig().setLocalName(device.getDeviceName());
                if (usbManager.hasPermission(device)) {
                    connectDevice(device);
                } else {
                    // Cleared while permission is pending, so Upload reports no device until a
                    // connect sets it again.
                    usbDevice = null;
                    usbManager.requestPermission(device, PendingIntent.getBroadcast(UsbGattPressureActivity.this, 0,
                            new Intent("com.realsil.quality.usb.USB_PERMISSION"), 0));
                }
            }
        }).show(getSupportFragmentManager(), "UsbDevicesDialogFragment");
    }

    @Override
    public void connectDevice(UsbDevice device) {
        // Set before connecting, so checkStatus shows the device name and later rounds reuse the
        // device.
        usbDevice = device;
        showProgressBar(getString(R.string.rtk_dfu_connect_device, device.getDeviceName()));
        checkStatus();
        // The USB device name serves as the address; the progress bar stays until a state or error
        // callback cancels it.
        getDfuHelper().connectDevice(new ConnectParams.Builder()
                .address(device.getDeviceName())
                .localName(getDfuConfig().getLocalName())
                .build());
    }

    @Override
    public void startOtaProcess() {
        cancelProgressBar();
        // Each round rebuilds DfuConfig from the current device: its name as the address, channel
        // type 2, and the device's protocol type, or 0 without device info.
        getDfuConfig().setAddress(usbDevice.getDeviceName());
        getDfuConfig().setChannelType(2);
        getDfuConfig().setProtocolType(otaDeviceInfo != null ? otaDeviceInfo.getProtocolType() : 0);
        // The state changes before startOtaProcedure, because the callbacks ignore or abort work
        // while isOtaProcessing() is false.
        notifyProcessStateChanged(STATE_OTA_PROCESSING);
        checkStatus();
        ((MessageView) findViewById(R.id.mMessageView)).setProgress(null);
        // Cleared for each round, so an earlier stop does not end this one in
        // handleAutoTestResult.
        aborted = false;
        if (!getDfuHelper().startOtaProcedure(getDfuConfig())) {
            // A refused start is recorded as type 2, so the stop-on-exception setting applies to
            // it too.
            handleAutoTestResult(new TestResult(2, getString(R.string.rtk_dfu_toast_operation_failed)));
        }
    }

    /**
     * Records the result, then ends the run (stop rules, manual stop, no device, all rounds done)
     * or waits for the new image to become active before the next round.
     */
    @Override
    public void handleAutoTestResult(TestResult result) {
        super.handleAutoTestResult(result);
        ((TestResultView) findViewById(R.id.mTestResultView)).refresh(getTestReport());
        // Checks run in order: the stop settings for types 2 and 3, then a manual stop, then a
        // lost device or reaching the round count.
        if ((result.getType() == 2 && QualityPrefHelper.Companion.getInstance().isAutoTestStopWithException())
                || (result.getType() == 3 && QualityPrefHelper.Companion.getInstance().isAutoTestStopWithError())) {
            ZLogger.w(true, "stop with error to analysis");
            onTestCompleted();
        } else if (aborted) {
            ZLogger.w(true, "auto test finished manually");
            // Clearing the device info keeps Upload disabled and makes the device row open the
            // picker again.
            otaDeviceInfo = null;
            onTestCompleted();
        } else if (usbDevice == null
                || getTestReport().getTotalCount() >= QualityPrefHelper.Companion.getInstance().getPressureTestTimes()) {
            onTestCompleted();
        } else {
            ZLogger.d("wait image active time: " + mWaitActiveTime);
            // mActiveRunnable runs after mWaitActiveTime; the stop button removes it while the run
            // is waiting.
            notifyProcessStateChanged(STATE_OTA_WAIT_ACTIVE_IMAGE);
            mActiveHandler.postDelayed(mActiveRunnable, mWaitActiveTime);
        }
    }

    @Override
    public void handleDfuError(TestResult result) {
        super.handleDfuError(result);
        ((MessageView) findViewById(R.id.mMessageView)).setMessage(result.getMessage());
        // Inside a round the error counts as that round's result and the log restarts after it.
        // Outside a round the device info is cleared, the screen is refreshed and the report is
        // exported.
        if (isOtaProcessing()) {
            handleAutoTestResult(result);
            WriteLog.getInstance().restartLog();
        } else {
            otaDeviceInfo = null;
            checkStatus();
            exportTestReport();
        }
    }

    @Override
    public void checkStatus() {
        super.checkStatus();
        // Any exception while updating views is only logged, which can leave the screen partly
        // updated.
        try {
            SettingsItem deviceView = findViewById(R.id.mDeviceView);
            SettingsItem workModeView = findViewById(R.id.mWorkModeView);
            SettingsItem filePathView = findViewById(R.id.mFilePathView);
            deviceView.setSubTitle(usbDevice != null ? usbDevice.getDeviceName() : null);
            // The green device text and the work mode need both a device and its info.
            if (usbDevice != null && otaDeviceInfo != null) {
                deviceView.setSubTextColor(ContextCompat.getColor(this, R.color.material_green_500));
                workModeView.setSubTitle(getString(DfuHelperImpl.getWorkModeNameResId(getDfuConfig().getOtaWorkMode())));
            } else {
                deviceView.setSubTextColor(ContextCompat.getColor(this, R.color.material_grey_500));
                workModeView.setSubTitle(null);
            }

            // pendingMessage holds the chosen file path; the image is parsed once per choice.
            if (TextUtils.isEmpty(pendingMessage)) {
                binInfo = null;
                filePathView.setSubTitle(null);
            } else if (binInfo == null) {
                try {
                    // Parsing receives the current device info, which may still be null, and the
                    // version check setting.
                    binInfo = BinFactory.loadImageBinInfo(pendingMessage, otaDeviceInfo,
                            getDfuConfig().isVersionCheckEnabled());
                    // Only status 4096 accepts the file: its path goes into DfuConfig and its name
                    // shows in green.
                    if (binInfo != null && binInfo.status == 4096) {
                        getDfuConfig().setFilePath(pendingMessage);
                        filePathView.setSubTitle(binInfo.fileName);
                        filePathView.setSubTextColor(ContextCompat.getColor(this, R.color.material_green_500));
                    } else if (binInfo != null) {
                        filePathView.setSubTitle(DfuHelperImpl.parseBinInfoError(this, binInfo.status));
                        filePathView.setSubTextColor(ContextCompat.getColor(this, R.color.material_red_500));
                        // A rejected image leaves binInfo null, which keeps Upload disabled and
                        // makes the next checkStatus parse the file again.
                        binInfo = null;
                    }
                } catch (DfuException e) {
                    // binInfo stays null here too, with the same effect.
                    filePathView.setSubTitle(DfuHelperImpl.parseErrorCode(this, e.getErrorNumber()));
                    filePathView.setSubTextColor(ContextCompat.getColor(this, R.color.material_red_500));
                }
            }

            Button uploadButton = findViewById(R.id.btnUpload);
            Button stopButton = findViewById(R.id.btnStop);
            // Upload and Stop are never shown together; outside a round, Upload is enabled only
            // with device info and an accepted image.
            uploadButton.setVisibility(isOtaProcessing() ? View.GONE : View.VISIBLE);
            stopButton.setVisibility(isOtaProcessing() ? View.VISIBLE : View.GONE);
            if (!isOtaProcessing()) {
                ((MessageView) findViewById(R.id.mMessageView)).setProgress(null);
                uploadButton.setEnabled(otaDeviceInfo != null && binInfo != null);
            }
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
    }

    @Override
    public void changeWorkMode(int workMode) {
        // The subtitle is set from the mode passed in, right after super handles it.
        super.changeWorkMode(workMode);
        ((SettingsItem) findViewById(R.id.mWorkModeView)).setSubTitle(getString(DfuHelperImpl.getWorkModeNameResId(workMode)));
    }

    /**
     * The int overload sets the progress bar; the String overload below sets the message text.
     */
    @Override
    public void updateMessageView(int progress) {
        ((MessageView) findViewById(R.id.mMessageView)).setProgress(progress);
    }

    @Override
    public void updateMessageView(String message) {
        ((MessageView) findViewById(R.id.mMessageView)).setMessage(message);
    }

    @Override
    public void redirect2Settings() {
        // Opens SettingsActivity through its companion's newInstance, passing this activity and
        // 17.
        SettingsActivity.Companion.newInstance(this, 17);
    }
}
