/*
 * Runs a firmware update over a classic Bluetooth SPP link: it finds a device with a BR/EDR
 * scanner, connects it through SppDfuAdapter, loads a firmware image from a chosen file, and
 * starts or stops the upload. Adapter callbacks in mDfuCallback hand their work to the UI thread
 * with runOnUiThread. There they update the shared fields deviceInfo, binInfo and lastProcessState
 * and the ProgressView message. refresh and changeWorkMode then rebuild the device row, the file
 * row and the Upload/Stop buttons from those same fields. onCreate must set the layout, wire the
 * view listeners and call initialize on the adapter with mDfuCallback before any connect can
 * report back. Every view lookup goes through findCachedViewById, which keeps findViewById results
 * in viewCache.
 */
package com.realsil.ota.function;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.realsil.ota.R;
import com.realsil.sdk.core.bluetooth.scanner.BrEdrScannerPresenter;
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.image.FirmwareLoaderX;
import com.realsil.sdk.dfu.image.LoadParams;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.params.QcConfig;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.settings.SettingsDialogFragment;
import com.realsil.sdk.dfu.support.settings.SettingsHelper;
import com.realsil.sdk.dfu.support.view.ProgressView;
import com.realsil.sdk.dfu.utils.ConnectParams;
import com.realsil.sdk.dfu.utils.DfuAdapter;
import com.realsil.sdk.dfu.utils.SppDfuAdapter;
import com.realsil.sdk.support.view.SettingsItem;

import java.util.HashMap;
import java.util.List;

import sdk.DfuSdk;

import app.util2.LogUtil;

import ota.ViewIds;

import ota.ui.SetTestParamsCheckListener;
import ota.ui.SppToggleClickListener;

import unnamed.SppClickListener;

/**
 * The type argument fixes the adapter type the base class works with, so getDfuAdapter can return
 * SppDfuAdapter directly, and dfuAdapter, deviceInfo, binInfo, bluetoothDevice and stateHandler
 * come from the base class.
 */
public final class SppDfuActivity extends BaseBluetoothDfuActivity<SppDfuAdapter> {
    // DFU related
    public BrEdrScannerPresenter mScannerPresenter;

    /**
     * Assigned in onCreate from the layout; its navigation click finishes the activity.
     */
    public Toolbar mToolbar;
    public SettingsDialogFragment mSettingsDialog;
    public static final int DEFAULT_STATE = 0;

    //-- Callback from ota_adapter
    public final DfuAdapter.DfuHelperCallback mDfuCallback = new DfuAdapter.DfuHelperCallback() {

        // Calls the base handler first, then posts the UI reaction. Every listed state dismisses
        // the progress bar, so a connect or read spinner never outlives the state change that ends
        // it.
        @Override
        public void onStateChanged(final int state) {
            super.onStateChanged(state);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // For 4097 and 4098 the device info is dropped only when no OTA is running.
                    // For 527 it is read fresh from the adapter. Both paths post message 3 to
                    // stateHandler so the screen rebuilds from the new deviceInfo.
                    switch (state) {
                        case 258:
                            cancelProgressBar();
                            break;
                        case 4097:
                        case 4098:
                            cancelProgressBar();
                            if (!isOtaProcessing()) {
                                deviceInfo = null;
                                postMessage(stateHandler, 3);
                            }
                            break;
                        case 527:
                            cancelProgressBar();
                            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(null);
                            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setProgress(null);

                            // This is the only place in this class that fills deviceInfo from the
                            // adapter; refresh and changeWorkMode enable Upload only once it and
                            // binInfo are both non-null.
                            deviceInfo = getDfuAdapter().getOtaDeviceInfo();
                            ZLogger.v(deviceInfo.toString());
                            postMessage(stateHandler, 3);

                            break;
                        default:
                            break;
                    }
                }
            });
        }


        @Override
        public void onError(final int type, final int code) {
            // deviceInfo is cleared inside the UI runnable, and only if an OTA was running when
            // the error came.
            final boolean otaProcessing = isOtaProcessing();

            // otaProcessing is captured before posting, so the runnable acts on the state at the
            // time of the error, not on whatever state holds when the UI thread gets to it.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (otaProcessing) {
                        deviceInfo = null;
                    }
                    cancelProgressBar();

                    // parseError turns the type/code pair into display text, which replaces the
                    // message in the ProgressView; the process state is then moved to 2048 through
                    // the base class.
                    String message = DfuHelperImpl.parseError(getApplicationContext(), type, code);
                    ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(message);
                    notifyProcessStateChanged(2048);
                }
            });
        }

        // Each process state is recorded before the switch, so a later refresh or changeWorkMode
        // and each progress callback see the newest state. The state's string resource always
        // becomes the ProgressView message.
        @Override
        public void onProcessStateChanged(final int processState, Throughput throughput) {
            super.onProcessStateChanged(processState, throughput);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    cancelProgressBar();
                    // The state is kept in lastProcessState. refresh and
                    // changeWorkMode read it to keep Stop disabled at 524.
                    lastProcessState = processState;
                    String stateDesc =
                            getString(DfuHelperImpl.getProgressStateResId(processState));
                    switch (processState) {
                        // On 258 both deviceInfo and binInfo are cleared, so Upload stays disabled
                        // until the device info is read again and the file is reloaded. Whether
                        // the SDK has active-image handling enabled then picks 2049 plus the
                        // success dialog, or 2051 plus a scheduled refresh.
                        case 258:
                            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(stateDesc);
                            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setProgress(null);

                            // destroy object
                            deviceInfo = null;
                            binInfo = null;

                            if (DfuSdk.instance == null) {
                                ZLogger.w("not initialized, please call initialize(Context context) first");
                            }
                            if (DfuSdk.instance.isActiveImageEnabled()) {
                                notifyProcessStateChanged(2049);
                                showActiveImageSuccessDialog();
                            } else {
                                notifyProcessStateChanged(2051);
                                setRefreshScheduled(true);
                            }
                            break;
                        // 523 shows its message and hands over to the base class's
                        // onPendingActiveImage.
                        case 523:
                            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(stateDesc);
                            onPendingActiveImage();
                            break;
                        // At 524 Stop is disabled at once; refresh and changeWorkMode repeat the
                        // same rule when they rebuild the buttons.
                        case 524:
                            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(stateDesc);
                            ((Button) findCachedViewById(ViewIds.btnStop)).setEnabled(false);
                            break;
                        default:
                            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(stateDesc);
                            break;
                    }
                }
            });
        }

        // Logs every progress report, even those the UI then discards.
        @Override
        public void onProgressChanged(final DfuProgressInfo progressInfo) {
            super.onProgressChanged(progressInfo);
            ZLogger.v(">>" + progressInfo);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Progress is drawn only while the process state kept in lastProcessState
                    // is 521 and progressInfo is non-null; any other state clears the bar.
                    // lastProcessState is written and read on the UI thread, so the order in which
                    // the posted runnables run decides which state applies.
                    if (lastProcessState == 521
                            && progressInfo != null) {
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setProgress(progressInfo);
                    } else {
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setProgress(null);
                    }
                }
            });

        }
    };

    /**
     * The device is stored in bluetoothDevice before anything else, so updateDeviceInfo and
     * onTimeoutTick can match against it. Scanning stops before connecting, and message 1 is
     * posted to stateHandler before the connect request. The outcome returns later through
     * mDfuCallback.onStateChanged.
     */
    @Override
    public void connectRemoteDevice(BluetoothDevice device, boolean isDual) {
        bluetoothDevice = device;
        if (mScannerPresenter != null) {
            mScannerPresenter.stopScan();
        }

        postMessage(stateHandler, 1);

        // Bonding and the reconnect count come from the user settings, and the local name comes
        // from the DFU config, so changing those settings affects the next connect.
        ConnectParams params = new ConnectParams.Builder()
                .address(bluetoothDevice.getAddress())
                .createBond(SettingsHelper.Companion.getInstance().isSppConnectionPairEnabled())
                .reconnectTimes(SettingsHelper.Companion.getInstance().getDfuMaxReconnectTimes())
                .localName(getDfuConfig().getLocalName())
                .build();
        getDfuAdapter().connectDevice(params);

    }

    /**
     * Tries a direct reconnect first: it walks the paired devices for one whose address equals
     * bluetoothDevice's and only accepts it when no OTA is running. For example, if
     * bluetoothDevice is null or no paired address matches, nothing is connected and the scanner
     * is re-initialised and started instead.
     */
    @Override
    public void onTimeoutTick() {
        boolean isToConnectedPairedDevice = false;
        List<ExtendedBluetoothDevice> pairedDevices = mScannerPresenter.
                getPairedDevices();
        if (pairedDevices != null && pairedDevices.size() > 0) {
            for (ExtendedBluetoothDevice boundDevice : pairedDevices) {
                BluetoothDevice device = boundDevice.getDevice();
                if (device != null && bluetoothDevice != null
                        && TextUtils.equals(device.getAddress(), bluetoothDevice.getAddress())
                        && !isOtaProcessing()) {
                    //hit it
                    isToConnectedPairedDevice = true;

                    ZLogger.v("banklink paired device:" + device.getAddress());

                    connectRemoteDevice(device, false);
                    // Only the first matching paired device is used.
                    break;
                }
            }
        }

        if (!isToConnectedPairedDevice) {
            initScanner();
            if (mScannerPresenter != null)
                mScannerPresenter.startScan();
        }
    }

    /**
     * Stores the new work mode in the config, then rebuilds the screen like refresh. The
     * difference is that updateFileInfo(true) forces the image to load again, because the load
     * parameters include the work mode. Any exception during the rebuild is caught and logged, so
     * a failed view update leaves the activity running.
     */
    @Override
    public void changeWorkMode(int workMode) {
        getDfuConfig().setOtaWorkMode(workMode);
        try {
            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setThoughputEnabled(SettingsHelper.Companion.getInstance().isDfuThroughputEnabled());
            if (DfuSdk.instance == null) {
                ZLogger.w("not initialized, please call initialize(Context context) first");
            }
            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setProgressType(DfuSdk.instance.getProgressType());
            // 1. refresh device selection view
            updateDeviceInfo();

            // 2. refresh file selection view
            updateFileInfo(true);

            // 3. set action
            if (isOtaProcessing()) {
                // Keeps Stop disabled while the last process state is 524, matching the handling
                // in onProcessStateChanged.
                if (lastProcessState == 524) {
                    ((Button) findCachedViewById(ViewIds.btnStop)).setEnabled(false);
                } else {
                    ((Button) findCachedViewById(ViewIds.btnStop)).setEnabled(true);
                }

                ((Button) findCachedViewById(ViewIds.btnStop)).setVisibility(View.VISIBLE);
                ((Button) findCachedViewById(ViewIds.btnUpload)).setVisibility(View.GONE);
            } else {
                ((Button) findCachedViewById(ViewIds.btnStop)).setVisibility(View.GONE);
                ((Button) findCachedViewById(ViewIds.btnUpload)).setVisibility(View.VISIBLE);

                // Upload is offered only when both a device info and a loaded image exist;
                // otherwise it stays visible but disabled.
                if (deviceInfo == null || binInfo == null) {
                    ((Button) findCachedViewById(ViewIds.btnUpload)).setEnabled(false);
                } else {
                    ((Button) findCachedViewById(ViewIds.btnUpload)).setEnabled(true);
                    // Logs the connected device's OTA header version in hex, padded to at least
                    // four digits.
                    ZLogger.v(String.format("device, otaHeader:0x%04X", deviceInfo.getOtaHeaderImageVersion()));

                    // The file's header version is read for the device's inactive bank, so the
                    // value depends on which bank the device reports.
                    ZLogger.v(String.format("file, otaHeader:0x%04X", binInfo.getOtaHeaderImageVersion(deviceInfo.getInactiveBank())));
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }

    }

    /**
     * Returns null when the test-params switch is off. Otherwise it builds a QcConfig from the
     * five test-param flags in the settings. updateDeviceInfo unchecks the switch whenever it
     * hides the test card, so in that case this returns null.
     */
    @Override
    public QcConfig getQcConfig() {
        if (((SwitchMaterial) findCachedViewById(ViewIds.switchTestParams)).isChecked()) {
            QcConfig qcInfo = new QcConfig.Builder()
                    .aes(SettingsHelper.Companion.getInstance().isTestParamsAesEncryptEnabled())
                    .buffercheck(SettingsHelper.Companion.getInstance().isTestParamsBufferCheckEnabled())
                    .copyFail(SettingsHelper.Companion.getInstance().isTestParamsCopyFailEnabled())
                    .skipFail(SettingsHelper.Companion.getInstance().isTestParamsSkipFailEnabled())
                    .stress(SettingsHelper.Companion.getInstance().isTestParamsStressTestEnabled())
                    .build();
            return qcInfo;
        }
        return null;
    }

    /**
     * Creates the adapter on first use and keeps it in dfuAdapter. onDestroy reads the field
     * directly, so teardown never creates an adapter just to close it.
     */
    @Override
    public SppDfuAdapter getDfuAdapter() {
        if (dfuAdapter == null) {
            dfuAdapter = SppDfuAdapter.getInstance(this);
        }
        return dfuAdapter;
    }

    /**
     * Same rebuild as changeWorkMode, but updateFileInfo(false) keeps an already loaded image, so
     * a plain refresh does not reread the file.
     */
    @Override
    public void refresh() {
        try {
            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setThoughputEnabled(SettingsHelper.Companion.getInstance().isDfuThroughputEnabled());
            if (DfuSdk.instance == null) {
                ZLogger.w("not initialized, please call initialize(Context context) first");
            }
            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setProgressType(DfuSdk.instance.getProgressType());
            // 1. refresh device selection view
            updateDeviceInfo();

            // 2. refresh file selection view
            updateFileInfo(false);

            // 3. set action
            if (isOtaProcessing()) {
                if (lastProcessState == 524) {
                    ((Button) findCachedViewById(ViewIds.btnStop)).setEnabled(false);
                } else {
                    ((Button) findCachedViewById(ViewIds.btnStop)).setEnabled(true);
                }

                ((Button) findCachedViewById(ViewIds.btnStop)).setVisibility(View.VISIBLE);
                ((Button) findCachedViewById(ViewIds.btnUpload)).setVisibility(View.GONE);
            } else {
                ((Button) findCachedViewById(ViewIds.btnStop)).setVisibility(View.GONE);
                ((Button) findCachedViewById(ViewIds.btnUpload)).setVisibility(View.VISIBLE);

                if (deviceInfo == null || binInfo == null) {
                    ((Button) findCachedViewById(ViewIds.btnUpload)).setEnabled(false);
                } else {
                    ((Button) findCachedViewById(ViewIds.btnUpload)).setEnabled(true);
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Everything below depends on the content view, because each findCachedViewById call
        // resolves against it.
        super.onCreate(savedInstanceState);
        // The layout must be set before any findCachedViewById call below.
        this.setContentView(R.layout.activity_dfu_function);

        mToolbar = findViewById(R.id.toolbar_actionbar);

        // title and subTitle come from the base class.
        mToolbar.setTitle(title);
        mToolbar.setSubtitle(subTitle);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(null);

        ((Button) findCachedViewById(ViewIds.btnUpload)).setOnClickListener(v -> {
            // Each click handler posts its action to the UI thread rather than running it directly
            // inside the listener.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    selectFileContentType();
                }
            });
        });
        ((Button) findCachedViewById(ViewIds.btnStop)).setOnClickListener(v -> {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // abort only requests the stop; the result comes back as process-state and
                    // error callbacks.
                    getDfuAdapter().abort();
                }
            });
        });

        ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setOnClickListener(v -> {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The file row click is handled by SppToggleClickListener, built with this
                    // activity.
                    new SppToggleClickListener(SppDfuActivity.this).onClick(v);
                }
            });
        });

        ((SettingsItem) findCachedViewById(ViewIds.mWorkModeView)).setOnClickListener(v -> {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The work-mode row opens the selection via the base method, passing true.
                    selectWorkMode(true);
                }
            });
        });

        ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setOnClickListener(v -> {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The device row uses SppClickListener with 2; the settings button and the
                    // test-params button below both use 4.
                    new SppClickListener(2, SppDfuActivity.this).onClick(v);
                }
            });
        });

        ((com.github.clans.fab.FloatingActionButton) findCachedViewById(ViewIds.fabSettings)).setOnClickListener(v -> {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new SppClickListener(4, SppDfuActivity.this).onClick(v);
                }
            });
        });
        ((SwitchMaterial) findCachedViewById(ViewIds.switchTestParams)).setOnCheckedChangeListener(new SetTestParamsCheckListener(this));
        ((AppCompatImageButton) findCachedViewById(ViewIds.btnSetTestParams)).setOnClickListener(v -> {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new SppClickListener(4, SppDfuActivity.this).onClick(v);
                }
            });
        });

        // If the activity is finishing after the support check, it returns early, so no adapter or
        // scanner is set up.
        isBLESupported();
        if (isFinishing()) {
            return;
        }
        // When Bluetooth is off the user is sent to enable it; the DFU config and adapter set-up
        // below still run in both cases.
        if (!isBLEEnabled()) {
            redirect2EnableBT();
        } else {
            initialize();
        }

        // Channel type and a 256-byte primary MTU are set on the config before the adapter is
        // initialised.
        getDfuConfig().setChannelType(1);
        getDfuConfig().setPrimaryMtuSize(256);
        if ("qc".equals("customer")) {
            getDfuAdapter().setMode(1);
        } else {
            getDfuAdapter().setMode(0);
        }
        // Registers mDfuCallback; without this, connect and progress results would not reach the
        // UI.
        getDfuAdapter().initialize(mDfuCallback);

        // Creates the scanner now so onTimeoutTick and connectRemoteDevice have a presenter to
        // use.
        initScanner();
    }

    @Override
    public void onDestroy() {
        // Releases the scanner, then aborts any running update before closing the adapter.
        super.onDestroy();
        if (mScannerPresenter != null) {
            mScannerPresenter.onDestroy();
        }
        if (dfuAdapter != null) {
            dfuAdapter.abort();
            dfuAdapter.close();
        }
    }

    @Override
    public void onPause() {
        // Scanning stops whenever the activity leaves the foreground; it restarts only through
        // onTimeoutTick.
        if (mScannerPresenter != null) {
            mScannerPresenter.stopScan();
        }
        super.onPause();
    }

    /**
     * Builds scan parameters with a 60 * 1000 = 60000 ms scan period. The presenter is created
     * once with scannerCallback, and each later call only applies fresh parameters to it.
     */
    public final void initScanner() {
        ScannerParams scannerParams = new ScannerParams(32);
        scannerParams.setScanPeriod(60 * 1000);
        if (mScannerPresenter == null) {
            mScannerPresenter = new BrEdrScannerPresenter(this, scannerParams, scannerCallback);
        }
        mScannerPresenter.setScannerParams(scannerParams);
    }

    /**
     * Sets binInfo and the file row from fileName. An empty name clears binInfo and shows the grey
     * no-file text. Otherwise the image is loaded when none is held yet or the caller passes true,
     * then checked. For example, refresh with a loaded image skips loading and only re-checks the
     * existing binInfo.
     */
    public final void updateFileInfo(boolean withDeviceChanged) {
        if (TextUtils.isEmpty(fileName)) {
            binInfo = null;

            ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTitle(R.string.text_no_file);
            ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTextColor(
                    ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
        } else {
            // reload the image info when none is loaded yet or the device changed
            if (binInfo == null || withDeviceChanged) {
                try {
                    // The load uses the current work mode and deviceInfo, so the image checks
                    // depend on the connected device. This is why a device or work-mode change
                    // must pass withDeviceChanged as true.
                    LoadParams loadParams = new LoadParams.Builder()
                            .with(this)
                            .setWorkMode(getDfuConfig().getOtaWorkMode())
                            .setFilePath(fileName)
                            .fileLocation(DfuSdk.instance.getFileLocation())
                            .setOtaDeviceInfo(deviceInfo)
                            .setFileSuffix(SettingsHelper.Companion.getInstance().getFileSuffix())
                            .setPrimaryIcType(4)
                            .setIcCheckEnabled(SettingsHelper.Companion.getInstance().isDfuChipTypeCheckEnabled())
                            .setSectionSizeCheckEnabled(SettingsHelper.Companion.getInstance().isDfuImageSectionSizeCheckEnabled())
                            .versionCheckEnabled(SettingsHelper.Companion.getInstance().isDfuVersionCheckEnabled(),
                                    SettingsHelper.Companion.getInstance().getDfuVersionCheckMode())
                            .build();
                    // A null result skips the checks below and shows the file name in grey.
                    binInfo = FirmwareLoaderX.loadImageBinInfo(loadParams);
                } catch (DfuException e) {
                    e.printStackTrace();
                    binInfo = null;
                    ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTitle(e.getMessage());
                    ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTextColor(
                            ContextCompat.getColor(getApplicationContext(),
                                    R.color.material_red_500));
                    // When loading throws, binInfo is cleared so Upload stays disabled. The file
                    // row shows the exception message in red, and the checks below are skipped.
                    return;
                }
            }

            // Status 4096 is the only status accepted here. Any other status shows
            // parseBinInfoError text in red and clears binInfo.
            if (binInfo != null) {
                if (binInfo.status == 4096) {
                    // A non-null but empty list of image streams counts as an invalid file. A null
                    // list takes the accepting branch.
                    if (binInfo.supportBinInputStreams != null && binInfo.supportBinInputStreams.size() <= 0) {
                        //invalid binFile
                        binInfo = null;
                        ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTitle(
                                R.string.rtk_dfu_no_available_upload_file);
                        ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTextColor(
                                ContextCompat.getColor(getApplicationContext(), R.color.material_red_500));
                    } else {
                        // save filename to dfu config
                        getDfuConfig().setFilePath(fileName);
                        ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTitle(binInfo.fileName);
                        ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTextColor(
                                ContextCompat.getColor(getApplicationContext(),
                                        R.color.material_green_500));
                    }
                } else {
                    ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTitle(
                            DfuHelperImpl.parseBinInfoError(getApplicationContext(), binInfo.status));
                    ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTextColor(
                            ContextCompat.getColor(getApplicationContext(),
                                    R.color.material_red_500));
                    // Cleared after the error text is shown, so Upload is disabled on the next
                    // rebuild.
                    binInfo = null;
                }
            } else {
                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTitle(fileName);
                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTextColor(
                        ContextCompat.getColor(getApplicationContext(),
                                R.color.material_grey_500));
            }
        }
    }

    /**
     * Fills the device row in one of three states: no device (grey placeholder), a device without
     * info (grey name/address), or a device with info (green, plus the work-mode name). Each path
     * that hides the test-params card also unchecks its switch, so getQcConfig then returns null.
     */
    public final void updateDeviceInfo() {
        if (bluetoothDevice == null) {
            ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setSubTitle(
                    getString(R.string.rtk_toast_no_device));
            ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setSubTextColor(
                    ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
            ((SettingsItem) findCachedViewById(ViewIds.mWorkModeView)).setSubTitle(null);


            //test mode
            ((MaterialCardView) findCachedViewById(ViewIds.itemTestParams)).setVisibility(View.GONE);
            ((SwitchMaterial) findCachedViewById(ViewIds.switchTestParams)).setChecked(false);

        } else {
            ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setSubTitle(
                    String.format("%s/%s", bluetoothDevice.getName(), bluetoothDevice.getAddress()));
            // Only with deviceInfo present does the work-mode row show a name; the other paths set
            // its subtitle to null.
            if (deviceInfo != null) {
                ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setSubTextColor(
                        ContextCompat.getColor(getApplicationContext(),
                                R.color.material_green_500));

                ((SettingsItem) findCachedViewById(ViewIds.mWorkModeView)).setSubTitle(
                        getString(DfuHelperImpl.getWorkModeNameResId(getDfuConfig().getOtaWorkMode())));

                //test mode
                if (!"qc".equals("customer")) {
                    ((MaterialCardView) findCachedViewById(ViewIds.itemTestParams)).setVisibility(View.GONE);
                    ((SwitchMaterial) findCachedViewById(ViewIds.switchTestParams)).setChecked(false);
                } else {
                    // The test-params card is shown only for protocol type 17 with spec version 6
                    // or higher. For example, specVersion 5 hides it and unchecks the switch.
                    if (deviceInfo.protocolType == 17) {

                        // When the card is shown, its settings button is enabled only while the
                        // switch is checked.
                        if (deviceInfo.specVersion >= 6) {
                            ((MaterialCardView) findCachedViewById(ViewIds.itemTestParams)).setVisibility(View.VISIBLE);
                            ((AppCompatImageButton) findCachedViewById(ViewIds.btnSetTestParams)).setEnabled(
                                    ((SwitchMaterial) findCachedViewById(ViewIds.switchTestParams)).isChecked());
                        } else {
                            ((MaterialCardView) findCachedViewById(ViewIds.itemTestParams)).setVisibility(View.GONE);
                            ((SwitchMaterial) findCachedViewById(ViewIds.switchTestParams)).setChecked(false);
                        }
                    } else {
                        ((MaterialCardView) findCachedViewById(ViewIds.itemTestParams)).setVisibility(View.GONE);
                        ((SwitchMaterial) findCachedViewById(ViewIds.switchTestParams)).setChecked(false);
                    }
                }
            } else {
                ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setSubTextColor(
                        ContextCompat.getColor(getApplicationContext(),
                                R.color.material_grey_500));
                ((SettingsItem) findCachedViewById(ViewIds.mWorkModeView)).setSubTitle(null);

                //test mode
                ((MaterialCardView) findCachedViewById(ViewIds.itemTestParams)).setVisibility(View.GONE);
                ((SwitchMaterial) findCachedViewById(ViewIds.switchTestParams)).setChecked(false);
            }
        }
    }

    // set setting index

    @Override
    public int getSettingsIndicator() {
        // Returns the fixed value 11 to the base class.
        return 11;
    }

    /**
     * Creates viewCache on first use, then returns the cached view for id or looks it up once and
     * stores it. A lookup that returns null is stored as null and fails the null check next time,
     * so findViewById runs again on each call for that id.
     */
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = (View) viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    /**
     * Raw map from boxed view id to View. It is filled only by findCachedViewById.
     */
    public HashMap viewCache = null;
}
