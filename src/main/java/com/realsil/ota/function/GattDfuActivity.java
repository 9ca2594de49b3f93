/*
 * Runs a firmware update over a GATT connection from one screen: the user picks a device and an
 * image file, and the adapter connects and reports states, progress and errors through
 * dfuHelperCallback. Each callback moves its work onto the UI thread and updates the shared fields
 * deviceInfo, binInfo and lastProcessState, or posts messages to stateHandler. refresh redraws the
 * device, file and button views from those fields, and it reloads image info whenever binInfo is
 * null. The adapter is created lazily, bound to the callback in onCreate, and aborted and closed
 * in onDestroy. The scanner is stopped on pause and started again from onTimeoutTick.
 */
package com.realsil.ota.function;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.github.clans.fab.FloatingActionButton;
import com.realsil.ota.R;
import com.realsil.sdk.core.bluetooth.GlobalGatt;
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.LeScannerPresenter;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.image.FirmwareLoaderX;
import com.realsil.sdk.dfu.image.LoadParams;
import com.realsil.sdk.dfu.model.ConnectionParameters;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.settings.SettingsHelper;
import com.realsil.sdk.dfu.support.view.ProgressView;
import com.realsil.sdk.dfu.utils.ConnectParams;
import com.realsil.sdk.dfu.utils.DfuAdapter;
import com.realsil.sdk.dfu.utils.GattDfuAdapter;
import com.realsil.sdk.support.view.SettingsItem;

import app.util2.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import ota.ViewIds;

import sdk.DfuSdk;

import unnamed.GattClickListener;

/**
 * Binds the generic Bluetooth DFU base activity to GattDfuAdapter. Fields such as deviceInfo,
 * binInfo, fileName, bluetoothDevice, dfuAdapter and lastProcessState are not declared in this
 * class; they are inherited and shared with the base class.
 */
public final class GattDfuActivity extends BaseBluetoothDfuActivity<GattDfuAdapter> {
    /**
     * Passed to the adapter in onCreate. Each method does its view work inside runOnUiThread,
     * because Android views may only be touched on the UI thread.
     */
    public final DfuAdapter.DfuHelperCallback dfuHelperCallback = new DfuAdapter.DfuHelperCallback() {
        @Override
        public void onError(final int type, final int code) {
            // isOtaProcessing is read before the runnable is queued, so the choice to drop
            // deviceInfo reflects the state when the error arrived, not when the runnable runs.
            final boolean otaProcessing = isOtaProcessing();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (otaProcessing) {
                        // Clearing deviceInfo during a running update makes refresh grey out the
                        // device and disable upload until state 527 reads device info again.
                        deviceInfo = null;
                    }
                    cancelProgressBar();
                    // Turns the error type and code into readable text for the progress view, then
                    // notifies state 2048.
                    String status = DfuHelperImpl.parseError(getApplicationContext(), type, code);
                    ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(status);

                    notifyProcessStateChanged(2048);
                }
            });
        }

        @Override
        public void onProcessStateChanged(final int state, Throughput throughput) {
            // The base handling runs first, on the calling thread; the UI runnable below runs
            // later.
            super.onProcessStateChanged(state, throughput);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cancelProgressBar();
                    // The state is kept in lastProcessState. onProgressChanged uses it to
                    // filter progress, and refresh uses it to disable the stop button at 524.
                    lastProcessState = state;
                    // The status text is looked up for every state, and every branch below shows
                    // it in the message view.
                    final String status = getString(DfuHelperImpl.getProgressStateResId(lastProcessState));
                    // For state 258, both deviceInfo and binInfo are cleared, so the next refresh
                    // reloads the image and keeps upload disabled until new device info arrives.
                    // The SDK's active-image setting then picks the follow-up: notify 2049 and
                    // show the dialog, or notify 2051 and schedule a refresh.
                    if (state == 258) {
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(status);
                        deviceInfo = null;
                        binInfo = null;

                        if (DfuSdk.instance == null) {
                            ZLogger.w("not initialized, please call initialize(Context context) first");
                        }
                        DfuSdk dfuSdk = DfuSdk.instance;
                        if (dfuSdk.isActiveImageEnabled()) {
                            notifyProcessStateChanged(2049);
                            showActiveImageSuccessDialog();
                        } else {
                            notifyProcessStateChanged(2051);
                            setRefreshScheduled(true);
                        }
                    } else if (state == 523) {
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(status);
                        // State 523 shows its message and then hands off to onPendingActiveImage.
                        onPendingActiveImage();
                    } else if (state == 514) {
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(status);
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setProgress(null);
                    } else if (state == 521) {
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(status);
                    } else {
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(status);
                    }
                }
            });
        }

        @Override
        public void onProgressChanged(final DfuProgressInfo progressInfo) {
            super.onProgressChanged(progressInfo);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Progress is drawn only while the process state kept in lastProcessState
                    // is 521. Updates arriving in any other state are dropped.
                    if (lastProcessState == 521
                            && progressInfo != null) {
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setProgress(progressInfo);
                    }
                }
            });
        }

        @Override
        public void onStateChanged(final int state) {
            super.onStateChanged(state);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The two checks are separate if statements, so state 257 shows the progress
                    // bar with its text and then matches none of the branches below.
                    if (state == 257) {
                        showProgressBar(DfuHelperImpl.getStateResId(state));
                    }
                    if (state == 258) {
                        cancelProgressBar();
                    } else if (state == 527) {
                        cancelProgressBar();
                        // State 527 is the only place here where deviceInfo is filled, from the
                        // adapter, before message 3 is posted.
                        deviceInfo = getDfuAdapter().getOtaDeviceInfo();
                        postMessage(stateHandler, 3);
                    } else if (state == 4097
                            || state == 4098) {
                        // For states 4097 and 4098, deviceInfo is dropped and message 3 is posted
                        // only when no update is running. During an update, the existing device
                        // info is kept.
                        cancelProgressBar();
                        if (!isOtaProcessing()) {
                            deviceInfo = null;
                            postMessage(stateHandler, 3);
                        }
                    }
                }
            });
        }
    };

    public Toolbar mToolbar;

    @Override
    public int getSettingsIndicator() {
        return 7;
    }

    @Override
    public void applyDfuSettings() {
        // Base settings are applied first. Then the four saved connection values replace the
        // connection parameters in the shared DfuConfig.
        super.applyDfuSettings();
        DfuConfig dfuConfig = getDfuConfig();
        ConnectionParameters params = new ConnectionParameters.Builder()
                .minInterval(SettingsHelper.Companion.getInstance().getDfuConnectionParameterMinInterval())
                .maxInterval(SettingsHelper.Companion.getInstance().getDfuConnectionParameterMaxInterval())
                .latency(SettingsHelper.Companion.getInstance().getDfuConnectionParameterLatency())
                .timeout(SettingsHelper.Companion.getInstance().getDfuConnectionParameterTimeout())
                .build();
        dfuConfig.setConnectionParameters(params);
    }

    @Override
    public GattDfuAdapter getDfuAdapter() {
        // The adapter is created lazily on first use.
        if (dfuAdapter == null) {
            // The field is assigned only once, so later calls return the same adapter. onDestroy
            // reads the field directly, so it never creates an adapter just to close it.
            dfuAdapter = GattDfuAdapter.getInstance(this);
        }
        return dfuAdapter;
    }

    @Override
    public void connectRemoteDevice(BluetoothDevice bluetoothDevice, boolean isLeScanner) {
        // The device is stored so that refresh and onTimeoutTick can use it later. Scanning stops
        // before the connect attempt.
        this.bluetoothDevice = bluetoothDevice;
        if (scannerPresenter != null) {
            scannerPresenter.stopScan();
        }

        postMessage(stateHandler, 1);

        ConnectParams.Builder builder = new ConnectParams.Builder()
                .address(bluetoothDevice.getAddress())
                .reconnectTimes(SettingsHelper.Companion.getInstance().getDfuMaxReconnectTimes())
                .localName(getDfuConfig().getLocalName());
        // The OTA service UUID is set only when the setting is non-empty. UUID.fromString throws
        // IllegalArgumentException for a malformed string, and nothing catches it here.
        String otaServiceUUID = SettingsHelper.Companion.getInstance().getOtaServiceUUID();
        if (!TextUtils.isEmpty(otaServiceUUID)) {
            builder.otaServiceUuid(UUID.fromString(otaServiceUUID));
        }
        getDfuAdapter().connectDevice(builder.build());
    }

    @Override
    public void onTimeoutTick() {
        // Looks for a paired device whose address equals the stored device. If one matches and no
        // update is running, it reconnects to that device and returns without scanning. With a
        // null or empty list, or no match, the scanner is rebuilt and a scan starts.
        List<ExtendedBluetoothDevice> pairedDevices = scannerPresenter.getPairedDevices();
        if (pairedDevices != null && pairedDevices.size() > 0) {
            Iterator<ExtendedBluetoothDevice> iterator = pairedDevices.iterator();
            ExtendedBluetoothDevice device;
            BluetoothDevice bluetoothDevice;
            while (iterator.hasNext()) {
                device = iterator.next();
                bluetoothDevice = device.getDevice();
                if (bluetoothDevice != null && this.bluetoothDevice != null
                        && TextUtils.equals(bluetoothDevice.getAddress(), this.bluetoothDevice.getAddress())
                        && !isOtaProcessing()) {
                    ZLogger.v(LogUtil.builderOf("banklink paired device:").append(bluetoothDevice.getAddress()).toString());

                    connectRemoteDevice(bluetoothDevice, false);
                    return;
                }
            }
        }
        initScanner();
        if (scannerPresenter != null) {
            scannerPresenter.startScan();
        }
    }

    @Override
    public void changeWorkMode(int workMode) {
        // The subtitle is read back from DfuConfig after the set, so it shows what the config
        // holds.
        getDfuConfig().setOtaWorkMode(workMode);
        ((SettingsItem) findCachedViewById(ViewIds.mWorkModeView))
                .setSubTitle(getString(DfuHelperImpl.getWorkModeNameResId(getDfuConfig().getOtaWorkMode())));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ZLogger.v(true, "onCreate");
        super.onCreate(savedInstanceState);

        // The layout must be set before any findCachedViewById call. A lookup made earlier would
        // return null; that result is not sticky, because the cache retries whenever its stored
        // value is null.
        setContentView(R.layout.activity_dfu_function);

        // replace with toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        mToolbar.setTitle(title);
        mToolbar.setSubtitle(subTitle);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((Button) findCachedViewById(ViewIds.btnUpload)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upload opens the file chooser. Stop, below, aborts the running adapter
                // operation.
                selectFileContentType();
            }
        });
        ((Button) findCachedViewById(ViewIds.btnStop)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDfuAdapter().abort();
            }
        });
        ((SettingsItem) findCachedViewById(ViewIds.mWorkModeView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each settings row passes its click to a new GattClickListener built with a
                // distinct code and this activity.
                new GattClickListener(3, GattDfuActivity.this).onClick(v);
            }
        });
        ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GattClickListener(4, GattDfuActivity.this).onClick(v);
            }
        });
        ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The device row ignores clicks while an update is running, so the target device
                // cannot change mid-transfer.
                if (!isOtaProcessing()) {
                    new GattClickListener(5, GattDfuActivity.this).onClick(v);
                }
            }
        });
        ((FloatingActionButton) findCachedViewById(ViewIds.fabSettings)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GattClickListener(6, GattDfuActivity.this).onClick(v);
            }
        });

        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(null);

        // isFinishing is checked right after the BLE support check. If the activity is already
        // finishing, the rest of setup is skipped, including adapter and scanner initialization.
        isBLESupported();
        if (isFinishing()) {
            return;
        }
        // Bluetooth being off only redirects the user. The adapter is still bound to the callback
        // below in either case.
        if (!isBLEEnabled()) {
            redirect2EnableBT();
        } else {
            initialize();
        }

        getDfuAdapter().initialize(dfuHelperCallback);

        initScanner();
    }


    @Override
    public void onDestroy() {
        // The scanner is released, and any running adapter operation is aborted before the adapter
        // is closed.
        super.onDestroy();
        if (scannerPresenter != null) {
            scannerPresenter.onDestroy();
        }
        if (dfuAdapter != null) {
            dfuAdapter.abort();
            dfuAdapter.close();
        }
    }

    @Override
    public void onPause() {
        // Scanning stops before the base pause handling runs.
        if (scannerPresenter != null) {
            scannerPresenter.stopScan();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The global flag is re-read from settings on every resume, so a change made in settings
        // takes effect when the user comes back.
        GlobalGatt.CLOSE_GATT_ENABLED = SettingsHelper.Companion.getInstance()
                .isDfuErrorActionCloseGattEnabled();
    }

    public LeScannerPresenter scannerPresenter;

    public final void initScanner() {
        // Each call builds fresh parameters with a 60000 ms scan period. The presenter is created
        // only once, but it receives the new parameters on every call.
        ScannerParams scannerParams = new ScannerParams(17);
        scannerParams.setScanPeriod(60 * 1000);

        if (scannerPresenter == null) {
            scannerPresenter = new LeScannerPresenter(this, scannerParams, scannerCallback);
        }
        if (scannerPresenter != null) {
            scannerPresenter.setScannerParams(scannerParams);
        }
    }

    /**
     * Updates the device, file and button views from the current state.
     */
    @Override
    public void refresh() {
        // The whole redraw sits in one try block. A failure in any step logs the exception and
        // skips the remaining view updates for this pass, without crashing.
        try {
            //update progressView
            ((ProgressView) findCachedViewById(ViewIds.mMessageView))
                    .setThoughputEnabled(SettingsHelper.Companion.getInstance().isDfuThroughputEnabled());
            if (DfuSdk.instance == null) {
                ZLogger.w("not initialized, please call initialize(Context context) first");
            }
            DfuSdk dfuSdk = DfuSdk.instance;
            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setProgressType(dfuSdk.getProgressType());

            // The device subtitle reads "name / address". It is green, with the work mode shown,
            // only once deviceInfo exists; otherwise it is grey and the work mode is blank.
            if (bluetoothDevice != null) {
                ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setSubTitle(String.format("%s / %s", bluetoothDevice.getName(),
                        bluetoothDevice.getAddress()));
                if (deviceInfo != null) {
                    ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.material_green_500));
                    ((SettingsItem) findCachedViewById(ViewIds.mWorkModeView)).setSubTitle(getString(
                            DfuHelperImpl.getWorkModeNameResId(getDfuConfig().getOtaWorkMode())));
                } else {
                    ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.material_grey_500));
                    ((SettingsItem) findCachedViewById(ViewIds.mWorkModeView)).setSubTitle(null);
                }
            } else {
                ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setSubTitle(getString(R.string.rtk_toast_no_device));
                ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
                ((SettingsItem) findCachedViewById(ViewIds.mWorkModeView)).setSubTitle(null);
            }

            // With no file chosen, any loaded image info is discarded.
            if (TextUtils.isEmpty(fileName)) {
                binInfo = null;
                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTitle(R.string.text_no_file);
                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
            } else {
                ZLogger.v(fileName);
                // The image is loaded only when binInfo is null. A cached binInfo is just
                // redisplayed, so clearing binInfo elsewhere forces a reload on the next refresh.
                if (binInfo == null) {
                    try {
                        // reload selected image
                        if (DfuSdk.instance == null) {
                            ZLogger.w("not initialized, please call initialize(Context context) first");
                        }
                        DfuSdk sdkInstance = DfuSdk.instance;
                        // The two builders differ only in fileLocation(1), which is set when the
                        // SDK reports file location 1. The other branch keeps the builder's
                        // default location.
                        if (sdkInstance.getFileLocation() == 1) {
                            LoadParams.Builder loadParamsBuilder = new LoadParams.Builder()
                                    .with(this)
                                    .fileLocation(1)
                                    .setFilePath(fileName)
                                    .setFileSuffix(SettingsHelper.Companion.getInstance().getFileSuffix())
                                    .setOtaDeviceInfo(deviceInfo)
                                    .setIcCheckEnabled(SettingsHelper.Companion.getInstance().isDfuChipTypeCheckEnabled())
                                    .setSectionSizeCheckEnabled(
                                            SettingsHelper.Companion.getInstance().isDfuImageSectionSizeCheckEnabled())
                                    .versionCheckEnabled(SettingsHelper.Companion.getInstance().isDfuVersionCheckEnabled(),
                                            SettingsHelper.Companion.getInstance().getDfuVersionCheckMode());
                            // Both loads use deviceInfo and the check settings, so the same file
                            // can pass or fail depending on the connected device. A load failure
                            // throws DfuException, which is caught below.
                            binInfo = FirmwareLoaderX.loadImageBinInfo(loadParamsBuilder.build());
                        } else {
                            LoadParams.Builder loadParamsBuilder = new LoadParams.Builder()
                                    .with(this)
                                    .setFilePath(fileName)
                                    .setFileSuffix(SettingsHelper.Companion.getInstance().getFileSuffix())
                                    .setOtaDeviceInfo(deviceInfo)
                                    .setIcCheckEnabled(SettingsHelper.Companion.getInstance().isDfuChipTypeCheckEnabled())
                                    .setSectionSizeCheckEnabled(
                                            SettingsHelper.Companion.getInstance().isDfuImageSectionSizeCheckEnabled())
                                    .versionCheckEnabled(SettingsHelper.Companion.getInstance().isDfuVersionCheckEnabled(),
                                            SettingsHelper.Companion.getInstance().getDfuVersionCheckMode());
                            binInfo = FirmwareLoaderX.loadImageBinInfo(loadParamsBuilder.build());
                        }

                        if (binInfo != null) {
                            // Status 4096 is accepted only if supportBinInputStreams is null or
                            // non-empty. For example, a list of size 0 is rejected: binInfo is
                            // cleared and the file row turns red.
                            if (binInfo.status == 4096) {
                                if (binInfo.supportBinInputStreams == null
                                        || binInfo.supportBinInputStreams
                                        .size() > 0) {
                                    DfuConfig dfuConfig = getDfuConfig();
                                    // The accepted file's path is written into the shared
                                    // DfuConfig only on this path.
                                    dfuConfig.setFilePath(fileName);
                                    ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTitle(binInfo.fileName);
                                    ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTextColor(ContextCompat.getColor(
                                            getApplicationContext(),
                                            R.color.material_green_500));
                                } else {
                                    binInfo = null;
                                    ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTitle(R.string.rtk_dfu_no_available_upload_file);
                                    ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTextColor(
                                            ContextCompat.getColor(
                                                    getApplicationContext(),
                                                    R.color.material_red_500));
                                }
                            } else {
                                // error
                                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTitle(
                                        DfuHelperImpl.parseBinInfoError(getApplicationContext(), binInfo.status));
                                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                                        R.color.material_red_500));
                                // Any other status shows its parsed message and clears binInfo, so
                                // the next refresh tries loading again.
                                binInfo = null;
                            }
                        } else {
                            ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTitle(fileName);
                            ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
                        }
                    } catch (DfuException e) {
                        // binInfo was null before the load and the throw skips the assignment, so
                        // it stays null and upload stays disabled.
                        e.printStackTrace();
                        ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTitle(DfuHelperImpl.parseErrorCode(this, e.getErrorNumber()));
                        ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                                R.color.material_red_500));
                    }
                } else {
                    ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTitle(binInfo.fileName);
                    ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.material_green_500));
                }
            }

            // button status will be refreshed here
            if (isOtaProcessing()) {
                // While an update runs, only the stop button is visible, and it is disabled in
                // state 524.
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
                // Upload is enabled only when there is both device info and an accepted image.
                if (deviceInfo != null
                        && binInfo != null) {
                    ((Button) findCachedViewById(ViewIds.btnUpload)).setEnabled(true);
                } else {
                    ((Button) findCachedViewById(ViewIds.btnUpload)).setEnabled(false);
                }
            }
        } catch (Exception e) {
            // Logs any exception so that a failed redraw does not crash the activity.
            LogUtil.logException(e);
        }
    }

    /**
     * A raw map from boxed view id to View, created on first lookup.
     */
    public HashMap findViewCache;

    /**
     * Returns the cached view for the id. On a miss, or when null was stored, it calls
     * findViewById and stores the result. For example, the first call for an id goes to
     * findViewById, and later calls are map hits.
     */
    public View findCachedViewById(int id) {
        if (this.findViewCache == null) {
            this.findViewCache = new HashMap();
        }
        View view = (View) this.findViewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.findViewCache.put(id, view);
        }
        return view;
    }
}
