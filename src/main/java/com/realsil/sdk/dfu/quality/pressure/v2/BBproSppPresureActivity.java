/*
 * Runs a repeated SPP firmware-update test screen for a Bluetooth device and keeps its views in
 * step with a shared pressure manager. The manager reports events through pressureCallback, which
 * turns each one into a handler message; handleMessageImpl and checkStatus then update the views
 * from the manager, the selected device and the cached image info. checkStatus is the central
 * refresh: it reads bluetoothDevice, deviceAddress and binInfo, loads image info when none is
 * cached, and chooses which action button is visible and whether it is enabled. getPressureManager
 * binds the manager to the SPP adapter and this callback, so it must run before any manager event
 * can reach this screen.
 */
package com.realsil.sdk.dfu.quality.pressure.v2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.pressure.callbacks.SppBackClickListener;
import app.pressure.callbacks.SppLongClickFileListener;
import app.pressure.callbacks.SppTargetInfoClickListener;

import app.util2.LogUtil;

import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.image.FirmwareLoaderX;
import com.realsil.sdk.dfu.image.LoadParams;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.TestResult;
import com.realsil.sdk.dfu.quality.keyassistant.KeyAssistantActivity;
import com.realsil.sdk.dfu.quality.pressure.PressureManagerCallback;
import com.realsil.sdk.dfu.quality.pressure.TestResultView;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.view.MessageView;
import com.realsil.sdk.dfu.utils.SppDfuAdapter;
import com.realsil.sdk.support.scanner.LegacyScannerActivity;
import com.realsil.sdk.support.view.SettingsItem;

import java.util.Objects;

import listeners.NoDoubleClickListener;

/**
 * The type Bbpro spp presure activity.
 */
public class BBproSppPresureActivity extends BasePressureActivity<SppDfuAdapter, SppPressureManager> {
    /**
     * Handled in handleMessageImpl by dismissing the progress bar and rerunning checkStatus, so a
     * connection change refreshes every status view at once.
     */
    public static final int MSG_BREDR_CONNECTION_STATE_CHANGED = 8;
    /**
     * The constant MSG_ROBOT_CONNECTION_UPDATE.
     */
    public static final int MSG_ROBOT_CONNECTION_UPDATE = 7;
    public Toolbar toolbar;

    /**
     * Row for the key assistant; its subtitle and colour come only from
     * MSG_ROBOT_CONNECTION_UPDATE messages.
     */
    public SettingsItem keyAssistantView;
    public SettingsItem deviceView;
    public SettingsItem filePathView;
    public SettingsItem workModeView;

    public MessageView messageView;
    public TestResultView testResultView;
    public Button uploadButton;
    public Button stopButton;

    {
        new Handler();
    }

    /**
     * The Pressure callback.
     */
    public PressureManagerCallback pressureCallback = new PressureManagerCallback() {
        @Override
        public void onPressureStateChanged(int state) {
            // Each override calls super first, then forwards the event as a handler message, so
            // the views are updated from the handler rather than from the caller's thread.
            super.onPressureStateChanged(state);
            postMessageWhat(1);
        }

        @Override
        public void onTestResultChanged(TestResult testResult) {
            super.onTestResultChanged(testResult);
            postMessageWhat(2);
        }

        @Override
        public void onOtaProcessStateChanged(int otaProcessState) {
            super.onOtaProcessStateChanged(otaProcessState);
            postMessageWhat(5);
        }

        @Override
        public void onOtaProgressChanged(DfuProgressInfo progressInfo) {
            super.onOtaProgressChanged(progressInfo);
            // Progress events carry their DfuProgressInfo as the message object; the other events
            // send only a what code.
            sendMessage(6, progressInfo);
        }

        @Override
        public void onOtaStateChanged(int state) {
            super.onOtaStateChanged(state);
            // Only state 527 clears binInfo, which forces the next checkStatus to reload the image
            // info instead of reusing the cached value; other OTA states just reach super.
            if (state == 527) {
                binInfo = null;
                postMessageWhat(4);
            }
        }

        @Override
        public void onAssistantStateChanged(int assistantState) {
            super.onAssistantStateChanged(assistantState);
            // The assistant state travels as the message object and is decoded by the bit masks in
            // handleMessageImpl.
            sendMessage(MSG_ROBOT_CONNECTION_UPDATE, assistantState);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        ZLogger.v(true, "onCreate");
        super.onCreate(savedInstanceState);
        // Every view lookup below depends on this layout being set first; a findViewById before it
        // would return null.
        setContentView(R.layout.activity_dfu_pressure_bbpro_spp);
        toolbar =  findViewById(R.id.toolbar_actionbar);
        uploadButton = findViewById(R.id.action_upload);
        stopButton = findViewById(R.id.btnStop);
        keyAssistantView = findViewById(R.id.mKeyAssistantView);
        filePathView = findViewById(R.id.mFilePathView);

        // The file row and the device row get listeners that take this activity, so they can call
        // back into it.
        filePathView.setOnClickListener(new SppLongClickFileListener(this));
        deviceView = findViewById(R.id.mDeviceView);
        deviceView.setOnClickListener(new SppTargetInfoClickListener(this));
        workModeView =  findViewById(R.id.mWorkModeView);
        messageView = findViewById(R.id.mMessageView);
        testResultView = findViewById(R.id.mTestResultView);

        toolbar.setTitle(R.string.rtk_dfu_quality_title_pressure_test);
        toolbar.setSubtitle("8763B");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new SppBackClickListener(this));
        messageView.setMessage(null);
        uploadButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View publicFiledView) {
                super.onNoDoubleClick(publicFiledView);
                // start reports whether a run began; the report view is refreshed only then, and a
                // refused start leaves the screen as it was.
                if (getPressureManager().start(bluetoothDevice)) {
                    testResultView.refresh(getPressureManager().getTestReport());
                }
            }
        });
        stopButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View publicFiledView) {
                super.onNoDoubleClick(publicFiledView);
                // After abort, checkStatus swaps the Stop button back to Upload and re-evaluates
                // whether Upload is enabled.
                mPressureManager.abort();
                checkStatus();
            }
        });
        keyAssistantView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View publicFiledView) {
                super.onNoDoubleClick(publicFiledView);
                Objects.requireNonNull(BBproSppPresureActivity.this).startActivity(new Intent(BBproSppPresureActivity.this ,
                        KeyAssistantActivity.class));
            }
        });

        workModeView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View publicFiledView) {
                super.onNoDoubleClick(publicFiledView);
                // Work mode can be picked only while no OTA is running and after device info has
                // been read, because the choice is written into the manager's DFU config.
                if (!mPressureManager.isOtaProcessing()) {
                    if (null != mPressureManager.getOtaDeviceInfo()) {
                        selectWorkMode();
                    }
                }
            }
        });
        isBLESupported();
        // isBLESupported may end the activity; returning here skips Bluetooth setup on a finishing
        // screen.
        if (isFinishing()) {
            return;
        }
        if (!isBLEEnabled()) {
            redirect2EnableBT();
        } else {
            initialize();
        }
        // The manager singleton must be initialized before getPressureManager fetches it and
        // attaches the adapter and callback.
        SppPressureManager.initialize(this);
        getPressureManager();
    }

    @Override
    public void refreshTestResult() {
        super.refreshTestResult();
        try {
            // Exceptions are logged and swallowed, so a failed refresh leaves the old report
            // shown.
            testResultView.refresh(mPressureManager.getTestReport());
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    @Override
    public void checkStatus() {
        try {

            // Any exception in this method stops the refresh where it happened, leaving later
            // views unchanged, and is only logged.
            testResultView.refresh(mPressureManager.getTestReport());
            if (null != bluetoothDevice) {
                deviceView.setSubTitle(String.format("%s/%s", bluetoothDevice.getName(), bluetoothDevice.getAddress()));
                // The device subtitle turns green and the work mode is shown only once the manager
                // holds device info; with a device but no info the text is grey and the mode is
                // cleared.
                if (mPressureManager.getOtaDeviceInfo() != null) {
                    deviceView.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_green_500));
                    workModeView.setSubTitle(getString(DfuHelperImpl.getWorkModeNameResId(mPressureManager.getDfuConfig().getOtaWorkMode())));
                } else {
                    workModeView.setSubTitle(null);
                    deviceView.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
                }
            } else {
                deviceView.setSubTitle(null);
                deviceView.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
            }
            // deviceAddress is used as the image file path; when it is empty the cached binInfo is
            // dropped as well, so Upload becomes disabled.
            if (TextUtils.isEmpty(deviceAddress)) {
                binInfo = null;
                filePathView.setSubTitle(null);
            } else {
                // Image info is loaded once and cached; a new file takes effect only after binInfo
                // is set back to null, as the empty-path branch and OTA state 527 do.
                if (binInfo == null) {
                    try {
                        LoadParams params = new LoadParams.Builder()
                                .setFilePath(deviceAddress)
                                .setOtaDeviceInfo(mPressureManager.getOtaDeviceInfo())
                                .setSectionSizeCheckEnabled(mPressureManager.getDfuConfig().isSectionSizeCheckEnabled())
                                .setIcCheckEnabled(mPressureManager.getDfuConfig().isIcCheckEnabled())
                                .setVersionCheckEnabled(mPressureManager.getDfuConfig().isVersionCheckEnabled())
                                .build();
                        // A null result shows no path in red, while a DfuException shows its
                        // message in red; only a successful load stores the path in the DFU config
                        // before displaying it.
                        binInfo = FirmwareLoaderX.loadImageBinInfo(params);
                        if (null != binInfo) {
                            mPressureManager.getDfuConfig().setFilePath(deviceAddress);
                            filePathView.setSubTitle(mPressureManager.getDfuConfig().getFilePath());
                            filePathView.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_green_500));
                        } else {
                            filePathView.setSubTitle(null);
                            filePathView.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_red_500));
                        }
                    } catch (DfuException e) {
                        e.printStackTrace();
                        filePathView.setSubTitle(e.getMessage());
                        filePathView.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_red_500));
                    }
                }
            }
            // During an OTA run only Stop is visible; otherwise Upload is visible and the progress
            // text is cleared.
            if (mPressureManager.isOtaProcessing()) {
                uploadButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
            } else {
                messageView.setProgress(null);
                uploadButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);

                // Upload needs both device info and loaded image info; for example a selected file
                // with no connected device keeps it disabled.
                if (mPressureManager.getOtaDeviceInfo() == null || binInfo == null) {
                    uploadButton.setEnabled(false);
                } else {
                    uploadButton.setEnabled(true);
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    public void clickTargetInfo() {
        // A new target cannot be chosen mid-update; otherwise the current SPP link is dropped
        // before the scanner opens.
        if (mPressureManager.isOtaProcessing()) {
            warnOtaProcessing();
        } else {
            messageView.setMessage(null);
            if (mDfuHelper != null) {
                mDfuHelper.disconnect();
            }

            ScannerParams params = new ScannerParams(32);
            params.setNameNullable(false);
            Intent intent = new Intent(this, LegacyScannerActivity.class);
            intent.putExtra("scannerParams", params);
            // The chosen device comes back as an activity result under request code 36.
            startActivityForResult(intent, 36);
        }
    }

    @Override
    public void updateMessageView(String message) {
        super.updateMessageView(message);
        messageView.setMessage(message);
    }

    @Override
    public void updateMessageView(int message) {
        super.updateMessageView(message);
        // The int overload shows a progress value, while the String overload above replaces the
        // message text.
        messageView.setProgress(message);
    }

    @Override
    public void handleMessageImpl(Message msg) {
        super.handleMessageImpl(msg);
        switch (msg.what) {
            case MSG_ROBOT_CONNECTION_UPDATE: {
                int state = (int) msg.obj;
                ZLogger.d(String.format("key assistent' state =0x%04X", state));
                // State bits: 0x100 disconnected, 0x200 connecting, 0x300 connected group, 0x400 disconnecting
                if ((state & 0x300) == 0x300) {
                    switch (state) {
                        // 773 is 0x305, the only value in the 0x300 group shown as connected; for
                        // example 0x306 shows not supported and 0x301 shows connecting.
                        case 773:
                            keyAssistantView.setSubTitle(getString(R.string.rtk_dfu_connection_state_connected));
                            keyAssistantView.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_green_500));
                            break;
                        default:
                            if (state > 773) {
                                keyAssistantView.setSubTitle(getString(R.string.rtk_dfu_connection_state_not_supported));
                                keyAssistantView.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_red_500));
                            } else {
                                keyAssistantView.setSubTitle(getString(R.string.rtk_dfu_connection_state_connecting));
                                keyAssistantView.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_orange_500));
                            }
                            break;
                    }
                } else if ((state & 0x400) == 0x400) {
                    keyAssistantView.setSubTitle(getString(R.string.rtk_dfu_connection_state_disconnecting));
                    keyAssistantView.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_orange_500));
                } else if ((state & 0x200) == 0x200) {
                    keyAssistantView.setSubTitle(getString(R.string.rtk_dfu_connection_state_connecting));
                    keyAssistantView.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_orange_500));
                } else if ((state & 0x100) == 0x100 ||
                        (state & 0x101) == 0x101) {

                    // A state matching none of these masks leaves the row's text and colour
                    // unchanged.
                    keyAssistantView.setSubTitle(getString(R.string.rtk_dfu_connection_state_disconnected));
                    keyAssistantView.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
                }
                break;
            }
            case MSG_BREDR_CONNECTION_STATE_CHANGED: {
                cancelProgressBar();
                checkStatus();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Configure dfu config.
     */
    public void configureDfuConfig() {

    }

    @Override
    public SppPressureManager getPressureManager() {
        // Every call refetches the singleton and, when one exists, rebinds it to the adapter and
        // pressureCallback, so events keep reaching this activity; a null manager is returned as
        // is.
        mPressureManager = SppPressureManager.getInstance();
        if (null != mPressureManager) {
            mPressureManager.setDfuAdapter(getDfuHelper(), pressureCallback);
        }
        return mPressureManager;
    }


    @Override
    public SppDfuAdapter getDfuHelper() {
        // The SPP adapter is created once per activity and reused by the pressure manager and
        // clickTargetInfo.
        if (mDfuHelper == null) {
            mDfuHelper = SppDfuAdapter.getInstance(this);
        }
        return mDfuHelper;
    }

    @Override
    public void changeWorkMode(int workMode) {
        super.changeWorkMode(workMode);
        // The row shows the name of the mode passed in, not one read back from the DFU config.
        workModeView.setSubTitle(getString(DfuHelperImpl.getWorkModeNameResId(workMode)));
    }

}
