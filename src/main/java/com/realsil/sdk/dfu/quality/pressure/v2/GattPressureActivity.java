/*
 * Screen for running a GATT DFU pressure test: the user picks a Bluetooth device through the
 * scanner, a firmware file and a work mode, then starts or stops the test through the
 * GattPressureManager singleton. checkStatus is the central refresh. It reads the manager's OTA
 * device info and processing flag, loads and validates the image from the path held in
 * deviceAddress, and from these decides which of the upload and stop buttons is shown and whether
 * upload is enabled. The stop handler and the progress-bar timeout call back into checkStatus, and
 * the upload handler and result refresh read the manager's test report. onCreate binds the views
 * before wiring handlers, and at its end it creates the manager and hands it the DFU adapter and
 * pressureManagerCallback.
 */
package com.realsil.sdk.dfu.quality.pressure.v2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.pressure.callbacks.GattBackClickListener;
import app.pressure.callbacks.GattLongClickFileListener;
import app.pressure.callbacks.GattTargetClickListener;
import app.pressure.callbacks.GattTestResultClickListener;

import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.image.FirmwareLoaderX;
import com.realsil.sdk.dfu.image.LoadParams;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.pressure.TestResultView;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.view.MessageView;
import com.realsil.sdk.dfu.utils.GattDfuAdapter;
import com.realsil.sdk.support.scanner.ScannerActivity;
import com.realsil.sdk.support.view.SettingsItem;

import app.util2.LogUtil;

import listener.NoDoubleClickListener;

/**
 * @brief DFU pressure test activity.
 */
public class GattPressureActivity extends BasePressureActivity<GattDfuAdapter, GattPressureManager> {
    /**
     * View references are assigned in onCreate, so they are null before it runs.
     */
    public TestResultView testResultView;
    public Toolbar toolbar;
    public Button uploadButton;
    public Button stopButton;
    public SettingsItem deviceView;
    public SettingsItem workModeView;
    public SettingsItem filePathView;
    public MessageView messageView;

    /**
     * The base class applies the mode first; the subtitle then shows the name resource for that
     * same position.
     */
    @Override
    public void changeWorkMode(int position) {
        super.changeWorkMode(position);
        workModeView.setSubTitle(getString(DfuHelperImpl.getWorkModeNameResId(position)));
    }

    /**
     * @brief Check device status, load status, etc.
     */
    @Override
    public void checkStatus(){
        // The whole refresh sits in one try, so any exception is only logged and the view updates
        // after the failing step are skipped.
        try {
            // The device row is shown as connected, in green with "name/address", only when a
            // device is set and the manager already holds OTA device info; otherwise it and the
            // work mode row are cleared and greyed.
            if (this.bluetoothDevice != null && this.getPressureManager().getOtaDeviceInfo() != null) {
                this.deviceView.setSubTitle(String.format("%s/%s", new Object[]{this.bluetoothDevice.getName(), this.bluetoothDevice.getAddress()}));
                this.deviceView.setSubTextColor(ContextCompat.getColor(this.getApplicationContext(), R.color.material_green_500));
                this.workModeView.setSubTitle(this.getString(DfuHelperImpl.getWorkModeNameResId(this.getPressureManager().getDfuConfig().getOtaWorkMode())));
            } else {
                this.deviceView.setSubTitle(null);
                this.deviceView.setSubTextColor(ContextCompat.getColor(this.getApplicationContext(), R.color.material_grey_500));
                this.workModeView.setSubTitle(null);
            }

            // An empty deviceAddress drops any loaded image, which later keeps the upload button
            // disabled.
            if (TextUtils.isEmpty(this.deviceAddress)) {
                this.binInfo = null;
                this.filePathView.setSubTitle(null);
            } else if (this.binInfo == null) {
                try {
                    // The load is checked against the connected device's OTA info and the section
                    // size, IC and version check flags from DfuConfig, so the same file can pass
                    // or fail depending on the device and the config.
                    this.binInfo = FirmwareLoaderX.loadImageBinInfo(
                            (new LoadParams.Builder())
                                    .setFilePath(this.deviceAddress)
                                    .setOtaDeviceInfo(this.getPressureManager().getOtaDeviceInfo())
                                    .setSectionSizeCheckEnabled(this.getPressureManager().getDfuConfig().isSectionSizeCheckEnabled())
                                    .setIcCheckEnabled(this.getPressureManager().getDfuConfig().isIcCheckEnabled())
                                    .setVersionCheckEnabled(this.getPressureManager().getDfuConfig().isVersionCheckEnabled())
                                    .build()
                    );
                    if (this.binInfo != null) {
                        // Only status 4096 is accepted: the path is then stored in DfuConfig so
                        // the test uses it, and the file name is shown in green.
                        if (this.binInfo.status == 4096) {
                            this.getPressureManager().getDfuConfig().setFilePath(this.deviceAddress);
                            this.filePathView.setSubTitle(this.binInfo.fileName);
                            this.filePathView.setSubTextColor(ContextCompat.getColor(this, R.color.material_green_500));
                        } else {
                            // The status is copied before binInfo is cleared because the error
                            // text is built from it afterwards.
                            int status = this.binInfo.status;
                            this.binInfo = null;
                            this.filePathView.setSubTitle(DfuHelperImpl.parseBinInfoError(this, status));
                            this.filePathView.setSubTextColor(ContextCompat.getColor(this.getApplicationContext(), R.color.material_red_500));
                        }
                    } else {
                        this.filePathView.setSubTitle(null);
                    }
                } catch (DfuException e) {
                    // binInfo was never assigned on this path, so it stays null and upload stays
                    // disabled.
                    e.printStackTrace();
                    this.filePathView.setSubTitle(DfuHelperImpl.parseErrorCode(this, e.getErrorNumber()));
                    this.filePathView.setSubTextColor(ContextCompat.getColor(this, R.color.material_red_500));
                }
            }

            // While OTA runs only the stop button is visible; when idle, upload is visible and
            // enabled only with both device info and an accepted image.
            if (this.getPressureManager().isOtaProcessing()) {
                this.uploadButton.setVisibility(View.GONE);
                this.stopButton.setVisibility(View.VISIBLE);
            } else {
                // Progress is cleared whenever no OTA is running, so a stale percentage does not
                // stay on screen.
                this.messageView.setProgress(null);
                this.uploadButton.setVisibility(View.VISIBLE);
                this.stopButton.setVisibility(View.GONE);
                if (this.getPressureManager().getOtaDeviceInfo() != null && this.binInfo != null) {
                    this.uploadButton.setEnabled(true);
                } else {
                    this.uploadButton.setEnabled(false);
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    /**
     * @brief Select Bluetooth device.
     */
    public void clickTarget() {
        // A tap during a running test, or with a device already known, only shows the device info
        // dialog.
        if (!this.getPressureManager().isOtaProcessing()) {
            this.messageView.setMessage((String)null);
            if (this.getPressureManager().getOtaDeviceInfo() == null) {
                if (mDfuHelper != null) {
                    // Any existing connection is dropped before scanning for a new device.
                    this.mDfuHelper.disconnect();
                }

                ScannerParams scannerParams = new ScannerParams(17);
                scannerParams.setNameNullable(false);

                Intent intent = new Intent(GattPressureActivity.this, ScannerActivity.class);
                intent.putExtra("scannerParams", scannerParams);
                // The chosen device comes back as the result for request code 36.
                startActivityForResult(intent, 36);
            } else {
                this.showDeviceInfoDialogFragment();
            }
        } else {
            this.showDeviceInfoDialogFragment();
        }

    }

    /**
     * Views must be bound and listeners set before the Bluetooth checks, because those checks can
     * lead straight into initialize or a redirect.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ZLogger.v(true, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu_pressure);
        this.toolbar = findViewById(R.id.toolbar_actionbar);
        this.uploadButton = findViewById(R.id.btnUpload);
        this.stopButton  = findViewById(R.id.btnStop);
        this.deviceView = findViewById(R.id.mDeviceView);
        this.deviceView.setOnClickListener(new GattTargetClickListener(this));
        this.filePathView = findViewById(R.id.mFilePathView);
        this.filePathView.setOnClickListener(new GattLongClickFileListener(this));
        this.workModeView = findViewById(R.id.mWorkModeView);
        this.messageView = findViewById(R.id.mMessageView);
        this.testResultView = findViewById(R.id.mTestResultView);
        this.testResultView.setOnClickListener(new GattTestResultClickListener(this));
        this.toolbar.setTitle(R.string.rtk_dfu_quality_title_pressure_test);
        this.toolbar.setSubtitle("Bee1/Bee2");
        this.setSupportActionBar(this.toolbar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        this.toolbar.setNavigationOnClickListener(new GattBackClickListener(this));
        this.messageView.setMessage((String)null);
        this.uploadButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                // start returns false when the test could not begin; on success the result view is
                // refreshed right away from the manager's report.
                if (!GattPressureActivity.this.getPressureManager().start(GattPressureActivity.this.bluetoothDevice)) {
                    GattPressureActivity.this.showShortToast("start failed");
                } else {
                    GattPressureActivity.this.testResultView.refresh(GattPressureActivity.this.getPressureManager().getTestReport());
                }
            }
        });
        this.stopButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                // checkStatus runs right after abort so the stop and upload buttons are swapped
                // without waiting for a callback.
                GattPressureActivity.this.getPressureManager().abort();
                GattPressureActivity.this.checkStatus();
            }
        });
        this.workModeView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                // Work mode can be changed only while idle and with a connected device's info
                // present.
                if (!GattPressureActivity.this.getPressureManager().isOtaProcessing() && GattPressureActivity.this.getPressureManager().getOtaDeviceInfo() != null) {
                    GattPressureActivity.this.selectWorkMode();
                }

            }
        });
        this.isBLESupported();
        // isBLESupported may finish the activity; in that case the rest of setup, including
        // creating the manager, is skipped.
        if (isFinishing()) {
            return;
        }

        if (!this.isBLEEnabled()) {
            this.redirect2EnableBT();
        } else {
            this.initialize();
        }

        // initialize does nothing if the singleton already exists; the adapter and callback are
        // then attached to whichever instance is current.
        GattPressureManager.initialize(this);
        this.getPressureManager().setDfuAdapter(this.getDfuHelper(), this.pressureManagerCallback);
    }

    public void configureDfuConfig() {
    }

    /**
     * When the progress bar times out, the screen is refreshed so the buttons match the manager's
     * current state.
     */
    @Override
    public void onProgressBarTimeout() {
        super.onProgressBarTimeout();
        this.checkStatus();
    }

    /**
     * Errors while redrawing the report are logged instead of propagated.
     */
    @Override
    public void refreshTestResult() {
        super.refreshTestResult();

        try {
            this.testResultView.refresh(this.getPressureManager().getTestReport());
        } catch (Exception e) {
            LogUtil.logException(e);
        }

    }

    @Override
    public void updateMessageView(String msg) {
        super.updateMessageView(msg);
        this.messageView.setMessage(msg);
    }

    /**
     * The GattDfuAdapter singleton is fetched once and cached in mDfuHelper; later calls return
     * the cached one.
     */
    @Override
    public GattDfuAdapter getDfuHelper() {
        if (this.mDfuHelper == null) {
            this.mDfuHelper = GattDfuAdapter.getInstance(this);
        }

        return (GattDfuAdapter)this.mDfuHelper;
    }

    @Override
    public GattPressureManager getPressureManager() {
        // The singleton is read on every call, so after the manager's onDestroy clears it a new
        // one is created here from this activity's application context.
        this.mPressureManager = GattPressureManager.getInstance();
        if (this.mPressureManager == null) {
            GattPressureManager.initialize(this);
            this.mPressureManager = GattPressureManager.getInstance();
        }

        return (GattPressureManager)this.mPressureManager;
    }

    /**
     * The numeric overload shows progress in the message view instead of text.
     */
    @Override
    public void updateMessageView(int progress) {
        super.updateMessageView(progress);
        this.messageView.setProgress(progress);
    }
}
