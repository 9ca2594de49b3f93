/*
 * Drives an over-the-air firmware update of a headset from an Android screen: it connects to a
 * chosen Bluetooth device, loads a firmware image checked against that device's info, and runs the
 * upload through a headset DFU adapter. The adapter reports back through mDfuHelperCallback, whose
 * handlers switch to the UI thread, update the message and progress view, and set the shared
 * fields deviceInfo, binInfo and lastProcessState. refresh and changeWorkMode read those fields to
 * decide whether the upload or stop button is shown and enabled. onCreate must run first, because
 * it wires the views and initializes the adapter with the callback; onDestroy aborts and closes
 * it.
 */
package com.realsil.ota.function;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.realsil.ota.R;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.DataConverter;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.image.FirmwareLoaderX;
import com.realsil.sdk.dfu.image.LoadParams;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.settings.SettingsHelper;
import com.realsil.sdk.dfu.support.view.ProgressView;
import com.realsil.sdk.dfu.utils.ConnectParams;
import com.realsil.sdk.dfu.utils.DfuAdapter;
import com.realsil.sdk.dfu.utils.HeadsetDfuAdapter;
import com.realsil.sdk.support.view.SettingsItem;

import app.util2.LogUtil;

import java.util.HashMap;

import settings.ScanSettingsPrefs;

import ota.ViewIds;

import ota.ui.HeadsetActionClickListener;
import ota.ui.HeadsetToggleClickListener;
import ota.ui.HeadsetOptionClickListener;

import unnamed.HeadsetClickListener;

import sdk.DfuSdk;

/**
 * Binds the base DFU activity to HeadsetDfuAdapter, so getDfuAdapter and every adapter call here
 * use the headset adapter type.
 */
public final class HeadsetOtaActivity extends BaseBluetoothDfuActivity<HeadsetDfuAdapter> {

    /**
     * Set once in onCreate from the layout and installed as the support action bar; its navigation
     * click goes to a HeadsetClickListener.
     */
    public Toolbar mToolbar;

    // Views looked up by id, cached after the first lookup
    public HashMap<Integer, View> viewCache;

    /**
     * Receives error, process-state, progress and connection-state events from the adapter once
     * onCreate passes it to initialize. Each handler does its view work inside runOnUiThread, so
     * views are touched on the main thread whichever thread the adapter calls from.
     */
    public final DfuAdapter.DfuHelperCallback mDfuHelperCallback = new DfuAdapter.DfuHelperCallback() {

        @Override
        public void onError(final int type, final int code) {
            // Read before posting, so the check reflects whether an OTA was running when the error
            // arrived, not when the runnable later runs.
            final boolean otaProcessing = isOtaProcessing();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (otaProcessing) {
                        // Dropping deviceInfo only for an error during an OTA means the next
                        // refresh leaves upload disabled until device info is fetched again; an
                        // error outside an OTA keeps the known device info.
                        deviceInfo = null;
                    }
                    cancelProgressBar();
                    String errorInfo = DfuHelperImpl.parseError(getApplicationContext(), type, code);

                    ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(errorInfo);
                    // The error text is shown first, then code 2048 is passed on through
                    // notifyProcessStateChanged.
                    notifyProcessStateChanged(2048);
                }
            });
        }

        @Override
        public void onProcessStateChanged(final int state, Throughput throughput) {
            // The base class sees the new state before the UI runnable is queued.
            super.onProcessStateChanged(state, throughput);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cancelProgressBar();
                    // The state is kept in lastProcessState. onProgressChanged shows progress
                    // only while it is 521, and refresh and changeWorkMode keep the stop button
                    // disabled while it is 524.
                    lastProcessState = state;
                    // The text for every state comes from DfuHelperImpl's resource id for that
                    // state and is used as the message in each branch below.
                    String stateInfo = getString(
                            DfuHelperImpl.getProgressStateResId(state));

                    switch (state) {
                        // Clearing both deviceInfo and binInfo keeps upload disabled until new
                        // device info arrives and an image is loaded again.
                        case 258: {
                            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(stateInfo);

                            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setProgress(null);
                            deviceInfo = null;
                            binInfo = null;

                            if (DfuSdk.instance == null) {
                                ZLogger.w("not initialized, please call initialize(Context context) first");
                            }

                            DfuSdk dfuSdk = DfuSdk.instance;
                            // The SDK setting chooses the follow-up for state 258: either a
                            // success dialog, reported as 2049, or a scheduled refresh, reported
                            // as 2051.
                            boolean showSuccessDialog = dfuSdk.shouldShowSuccessDialog();
                            if (showSuccessDialog) {
                                notifyProcessStateChanged(2049);
                                showActiveImageSuccessDialog();
                            } else {
                                notifyProcessStateChanged(2051);
                                setRefreshScheduled(true);
                            }
                        }
                        break;

                        case 523: {
                            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(stateInfo);
                            // For state 523 the state text is shown before onPendingActiveImage
                            // runs.
                            onPendingActiveImage();
                        }
                        break;

                        case 521: {
                            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(stateInfo);
                        }
                        break;

                        case 524: {
                            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(stateInfo);
                            // The stop button is disabled from this state on. refresh and
                            // changeWorkMode leave it disabled while lastProcessState is still 524.
                            findCachedViewById(ViewIds.btnStop).setEnabled(false);
                        }
                        break;

                        default: {
                            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(stateInfo);
                        }
                        break;
                    }
                }
            });
        }

        @Override
        public void onProgressChanged(final DfuProgressInfo progressInfo) {
            // The base class handler runs first, and the progress is logged at verbose level
            // before the view is updated.
            super.onProgressChanged(progressInfo);
            ZLogger.v(">>" + progressInfo);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null progressInfo, or any state other than 521, clears the progress
                    // display, so stale numbers never remain after the transfer phase ends.
                    if (lastProcessState == 521 && progressInfo != null) {
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setProgress(progressInfo);
                    } else {
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setProgress(null);
                    }
                }
            });
        }

        @Override
        public void onStateChanged(final int state) {
            // Connection-level states from the adapter; every handled state cancels the progress
            // bar first, and states not listed are ignored on the UI side.
            super.onStateChanged(state);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (state) {
                        case 258: {
                            cancelProgressBar();
                        }
                        break;

                        // 4097 and 4098 share handling. Outside an OTA they drop deviceInfo and
                        // post message 3 to stateHandler. During an OTA they only cancel the
                        // progress bar, so the running transfer's device info is kept.
                        case 4097:
                        case 4098: {
                            cancelProgressBar();

                            if (!isOtaProcessing()) {
                                deviceInfo = null;
                                postMessage(stateHandler, 3);
                            }
                        }
                        break;

                        // For state 527 the message and progress are cleared, the device info is
                        // taken from the adapter, and message 3 is posted so the screen can update
                        // with the new info.
                        case 527: {
                            cancelProgressBar();

                            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(null);
                            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setProgress(null);

                            deviceInfo = getDfuAdapter().getOtaDeviceInfo();
                            ZLogger.v(deviceInfo.toString());
                            postMessage(stateHandler, 3);
                        }
                        break;

                        // Handled like 4097 and 4098, but the message view also shows a fixed text
                        // and its progress is cleared.
                        case 2062: {
                            cancelProgressBar();
                            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage("connect back failed");
                            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setProgress(null);

                            if (!isOtaProcessing()) {
                                deviceInfo = null;
                                postMessage(stateHandler, 3);
                            }
                        }
                        break;

                        // Unlike 2062, this case always re-reads device info from the adapter and
                        // posts message 3, whether or not an OTA is running.
                        case 2061: {
                            cancelProgressBar();
                            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage("check ota result failed");
                            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setProgress(null);

                            deviceInfo = getDfuAdapter().getOtaDeviceInfo();
                            ZLogger.v(deviceInfo.toString());
                            postMessage(stateHandler, 3);
                        }
                        break;

                        // Same steps as state 527: the view is cleared and device info is reloaded
                        // from the adapter.
                        case 2063: {
                            cancelProgressBar();
                            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(null);
                            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setProgress(null);

                            deviceInfo = getDfuAdapter().getOtaDeviceInfo();
                            ZLogger.v(deviceInfo.toString());
                            postMessage(stateHandler, 3);
                        }
                        break;
                    }
                }
            });
        }
    };

    /**
     * Stores the new work mode in the DFU config, then redraws the screen like refresh does. The
     * body is in one try block, so an exception from a view or the SDK is only logged and the rest
     * of the update is skipped.
     */
    @Override
    public void changeWorkMode(int mode) {
        getDfuConfig().setOtaWorkMode(mode);
        try {
            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setThoughputEnabled(
                    SettingsHelper.Companion.getInstance().isDfuThroughputEnabled());
            if (DfuSdk.instance == null) {
                ZLogger.w("not initialized, please call initialize(Context context) first");
            }
            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setProgressType(
                    DfuSdk.instance.getProgressType());
            updateDeviceInfo();
            // The reload is forced because a binInfo loaded under the previous work mode no longer
            // matches the new mode.
            loadFirmwareImage(true);

            if (!isOtaProcessing()) {
                findCachedViewById(ViewIds.btnStop).setVisibility(View.GONE);
                findCachedViewById(ViewIds.btnUpload).setVisibility(View.VISIBLE);
                // Upload is enabled only when both device info and a loaded image exist; for
                // example, with a device connected but no file chosen, binInfo is null and the
                // button stays disabled.
                if (deviceInfo == null || binInfo == null) {
                    findCachedViewById(ViewIds.btnUpload).setEnabled(false);
                } else {
                    findCachedViewById(ViewIds.btnUpload).setEnabled(true);

                    // Logs the OTA header image version of the device and of the file for the
                    // device's inactive bank, each as four hex digits such as 0x0102, for
                    // comparison in the log.
                    ZLogger.v(String.format("device, otaHeader:0x%04X", deviceInfo.getOtaHeaderImageVersion()));
                    ZLogger.v(String.format("file, otaHeader:0x%04X", binInfo.getOtaHeaderImageVersion(deviceInfo.getInactiveBank())));
                }
            } else {
                // While an OTA runs, the stop button is shown instead of upload.
                findCachedViewById(ViewIds.btnStop).setEnabled(lastProcessState != 524);
                findCachedViewById(ViewIds.btnStop).setVisibility(View.VISIBLE);
                findCachedViewById(ViewIds.btnUpload).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    /**
     * Stores the device so updateDeviceInfo can show its name and address, posts message 1 to
     * stateHandler, then asks the adapter to connect. The result arrives later through
     * mDfuHelperCallback.
     */
    @Override
    public void connectRemoteDevice(BluetoothDevice device, boolean oadEnabled) {
        bluetoothDevice = device;
        postMessage(stateHandler, 1);

        // The connection asks for bonding, takes the reconnect count from the saved settings and
        // the local name from the DFU config.
        ConnectParams params = new ConnectParams.Builder()
                .address(bluetoothDevice.getAddress())
                .createBond(true)
                .reconnectTimes(SettingsHelper.Companion.getInstance().getDfuMaxReconnectTimes())
                .localName(getDfuConfig().getLocalName())
                .build();
        getDfuAdapter().connectDevice(params);
    }

    @Override
    public void onTimeoutTick() {
        postMessage(stateHandler, 1);
        boolean connectBackEnabled = getDfuAdapter().connectBack();
        if (!connectBackEnabled) {
            cancelProgressBar();
        }
    }

    @Override
    public void applyDfuSettings() {
        super.applyDfuSettings();

        String aesKey = SettingsHelper.Companion.getInstance().getDfuAesKey();
        // The key is set only when the hex setting is non-empty; an empty setting leaves whatever
        // key the config already holds.
        if (!TextUtils.isEmpty(aesKey)) {
            getDfuConfig().setSecretKey(DataConverter.hex2Bytes(aesKey));
        }

        getDfuConfig().setBreakpointResumeEnabled(SettingsHelper.Companion.getInstance().isDfuBreakpointResumeEnabled());
        getDfuConfig().setAutomaticActiveEnabled(SettingsHelper.Companion.getInstance().isDfuAutomaticActiveEnabled());

        getDfuConfig().setBatteryCheckEnabled(SettingsHelper.Companion.getInstance().isDfuBatteryCheckEnabled());
        getDfuConfig().setLowBatteryThreshold(SettingsHelper.Companion.getInstance().getDfuLowBatteryThreshold());
        getDfuConfig().setBatteryLevelFormat(SettingsHelper.Companion.getInstance().getDfuBatteryLevelFormat());

        getDfuConfig().setVersionCheckEnabled(SettingsHelper.Companion.getInstance().isDfuVersionCheckEnabled());
        getDfuConfig().setVersionCheckMode(SettingsHelper.Companion.getInstance().getDfuVersionCheckMode());
        getDfuConfig().setIcCheckEnabled(SettingsHelper.Companion.getInstance().isDfuChipTypeCheckEnabled());
        getDfuConfig().setSectionSizeCheckEnabled(SettingsHelper.Companion.getInstance().isDfuImageSectionSizeCheckEnabled());

        getDfuConfig().setThroughputEnabled(SettingsHelper.Companion.getInstance().isDfuThroughputEnabled());
        getDfuConfig().setMtuUpdateEnabled(SettingsHelper.Companion.getInstance().isDfuMtuUpdateEnabled());

        getDfuConfig().setWaitActiveCmdAckEnabled(SettingsHelper.Companion.getInstance().isDfuActiveAndResetAckEnabled());
        getDfuConfig().setHandoverTimeout(SettingsHelper.Companion.getInstance().getDfuHandoverTimeout());

        if (DfuSdk.instance == null) {
            ZLogger.w("not initialized, please call initialize(Context context) first");
        }
        getDfuConfig().setFileLocation(DfuSdk.instance.getFileLocation());
        getDfuConfig().setFileSuffix(SettingsHelper.Companion.getInstance().getFileSuffix());
        // Error action 1 is added or removed to match the setting, so turning the option off takes
        // effect on the next apply; complete action 1 below follows the same pattern.
        if (SettingsHelper.Companion.getInstance().isDfuErrorActionDisconnectEnabled()) {
            getDfuConfig().addErrorAction(1);
        } else {
            getDfuConfig().removeErrorAction(1);
        }
        if (SettingsHelper.Companion.getInstance().isDfuCompleteActionRemoveBondEnabled()) {
            getDfuConfig().addCompleteAction(1);
        } else {
            getDfuConfig().removeCompleteAction(1);
        }

        // Log level 1 when debug is enabled in the scan settings, otherwise 0.
        getDfuConfig().setLogLevel(ScanSettingsPrefs.instance.isDebugEnabled() ? 1 : 0);
        // Wait-on-disconnect is written only for work mode 0; in other modes the config keeps its
        // previous value.
        if (getDfuConfig().getOtaWorkMode() == 0) {
            getDfuConfig().setWaitDisconnectWhenEnterOtaMode(
                    SettingsHelper.Companion.getInstance().isDfuWaitDisconnectWhenEnterOtaModeEnabled());
        }

        dfuConfig.setFlowControlEnabled(SettingsHelper.Companion.getInstance().isDfuFlowControlEnabled());
        dfuConfig.setFlowControlInterval(SettingsHelper.Companion.getInstance().getDfuFlowControlInterval());
    }

    @Override
    public HeadsetDfuAdapter getDfuAdapter() {
        if (dfuAdapter == null) {
            dfuAdapter = HeadsetDfuAdapter.getInstance(this);
        }
        return dfuAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dfu_function);
        mToolbar = findViewById(R.id.toolbar_actionbar);
        mToolbar.setTitle(title);
        mToolbar.setSubtitle(subTitle);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The navigation, stop, device and settings views each get a HeadsetClickListener with a
        // distinct integer from 0 to 3.
        mToolbar.setNavigationOnClickListener((new HeadsetClickListener(0, this)));

        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(null);

        // Upload, file path and work mode each have their own listener type.
        findCachedViewById(ViewIds.btnUpload).setOnClickListener((new HeadsetActionClickListener(this)));
        findCachedViewById(ViewIds.btnStop).setOnClickListener(new HeadsetClickListener(1, this));
        findCachedViewById(ViewIds.mFilePathView).setOnClickListener(new HeadsetToggleClickListener(this));
        findCachedViewById(ViewIds.mWorkModeView).setOnClickListener(new HeadsetOptionClickListener(this));
        findCachedViewById(ViewIds.mDeviceView).setOnClickListener((new HeadsetClickListener(2, this)));
        findCachedViewById(ViewIds.fabSettings).setOnClickListener((new HeadsetClickListener(3, this)));

        isBLESupported();
        // Stops setup if the activity is already finishing after the BLE support check, so no
        // adapter is set up for a closing screen.
        if (isFinishing()) {
            return;
        }

        // Ensures Bluetooth is enabled on the device.
        if (!isBLEEnabled()) {
            // When Bluetooth is off the user is sent to enable it; the adapter setup below still
            // runs in both cases.
            redirect2EnableBT();
        } else {
            initialize();
        }

        // Channel type 1 and a primary MTU of 256 are set before the adapter is initialized.
        getDfuConfig().setChannelType(1);
        getDfuConfig().setPrimaryMtuSize(256);

        if ("qc".equals("customer")) {
            getDfuAdapter().setMode(1);
        } else {
            getDfuAdapter().setMode(0);
        }
        // From here on, adapter events reach mDfuHelperCallback.
        getDfuAdapter().initialize(mDfuHelperCallback);
    }

    @Override
    public void onDestroy() {
        // A running transfer is aborted before the adapter is closed.
        super.onDestroy();
        if (dfuAdapter != null) {
            getDfuAdapter().abort();
            getDfuAdapter().close();
        }
    }

    @Override
    public int getSettingsIndicator() {
        return 11;
    }

    /**
     * Sets binInfo to a usable image or to null, and colors the file row to match: grey for no
     * file or no result, red for a rejected image, green for an accepted one. Only an accepted
     * image sets the config's file path.
     */
    public final void loadFirmwareImage(boolean forceLoad) {
        // An empty file name clears binInfo and shows the no-file text, so upload stays disabled.
        if (TextUtils.isEmpty(fileName)) {
            binInfo = null;
            ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTitle(R.string.text_no_file);
            ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                    R.color.material_grey_500));
            return;
        }

        // Without forceLoad an existing binInfo is reused. refresh passes false so that repeated
        // refreshes do not parse the file again.
        if (binInfo == null || forceLoad) {
            try {
                // Loading depends on the current work mode, deviceInfo and the check settings,
                // so a change to any of them needs a forced reload.
                LoadParams params = new LoadParams.Builder()
                        .with(this)
                        .setWorkMode(getDfuConfig().getOtaWorkMode())
                        .setPrimaryIcType(11)
                        .setFilePath(fileName)
                        .fileLocation(DfuSdk.instance.getFileLocation())
                        .setFileSuffix(SettingsHelper.Companion.getInstance().getFileSuffix())
                        .setOtaDeviceInfo(deviceInfo)
                        .setIcCheckEnabled(SettingsHelper.Companion.getInstance().isDfuChipTypeCheckEnabled())
                        .setSectionSizeCheckEnabled(SettingsHelper.Companion.getInstance()
                                .isDfuImageSectionSizeCheckEnabled())
                        .versionCheckEnabled(SettingsHelper.Companion.getInstance()
                                .isDfuVersionCheckEnabled(), SettingsHelper.Companion.getInstance().getDfuVersionCheckMode())
                        .build();
                // deviceInfo may still be null here; it is passed to the loader as it is.
                binInfo = FirmwareLoaderX.loadImageBinInfo(params);
            } catch (DfuException e) {
                e.printStackTrace();
                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTitle(e.getMessage());
                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_red_500));
                // On a load exception binInfo is cleared, which keeps upload disabled. The
                // subtitle shows the error.
                binInfo = null;
                return;
            }
        }

        // binInfo can still be null here when the loader returned null without throwing; the raw
        // file name is then shown in grey and upload stays disabled.
        if (binInfo != null) {
            // Only status 4096 is accepted. Any other status is turned into text by
            // parseBinInfoError, and binInfo is cleared.
            if (binInfo.status == 4096) {
                // Images that need a forced copy only trigger a warning toast; the image is still
                // accepted.
                if (binInfo.forceCopyImages != null && binInfo.forceCopyImages.size() > 0) {
                    showShortToast("data image loss, recommend select force copy work mode");
                }
                // Only a non-null empty list rejects the image. If supportBinInputStreams is null,
                // the image goes to the accept branch and its file name turns green.
                if (binInfo.supportBinInputStreams != null && binInfo.supportBinInputStreams.size() <= 0) {
                    binInfo = null;
                    ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTitle(R.string.rtk_dfu_no_available_upload_file);
                    ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_red_500));
                } else {
                    // The config's file path is set only when the image is accepted.
                    getDfuConfig().setFilePath(fileName);
                    ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTitle(binInfo.fileName);
                    ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_green_500));
                }
            } else {
                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTitle(DfuHelperImpl.parseBinInfoError(getApplicationContext(), binInfo.status));
                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_red_500));
                binInfo = null;
            }
        } else {
            ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTitle(fileName);
            ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
        }
    }

    /**
     * Redraws the device and work mode rows. With no device both show empty or grey. With a device
     * its name and address are shown, green plus the work mode name once deviceInfo is known, grey
     * and no mode otherwise.
     */
    public final void updateDeviceInfo() {
        if (bluetoothDevice == null) {
            ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setSubTitle(getString(R.string.rtk_toast_no_device));
            ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
            ((SettingsItem) findCachedViewById(ViewIds.mWorkModeView)).setSubTitle(null);
            return;
        }

        ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setSubTitle(String.format("%s/%s", bluetoothDevice.getName(), bluetoothDevice.getAddress()));
        if (deviceInfo != null) {
            ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_green_500));
            ((SettingsItem) findCachedViewById(ViewIds.mWorkModeView)).setSubTitle(getString(DfuHelperImpl.getWorkModeNameResId(getDfuConfig().getOtaWorkMode())));
        } else {
            ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
            ((SettingsItem) findCachedViewById(ViewIds.mWorkModeView)).setSubTitle(null);
        }
    }

    @Override
    public void refresh() {
        try {
            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setThoughputEnabled(
                    SettingsHelper.Companion.getInstance().isDfuThroughputEnabled());
            if (DfuSdk.instance == null) {
                ZLogger.w("not initialized, please call initialize(Context context) first");
            }
            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setProgressType(
                    DfuSdk.instance.getProgressType());
            updateDeviceInfo();
            loadFirmwareImage(false);

            if (!isOtaProcessing()) {
                findCachedViewById(ViewIds.btnStop).setVisibility(View.GONE);
                findCachedViewById(ViewIds.btnUpload).setVisibility(View.VISIBLE);
                // Upload is enabled only when both deviceInfo and binInfo are set.
                findCachedViewById(ViewIds.btnUpload).setEnabled(deviceInfo != null && binInfo != null);
            } else {
                findCachedViewById(ViewIds.btnStop).setEnabled(lastProcessState != 524);
                findCachedViewById(ViewIds.btnStop).setVisibility(View.VISIBLE);
                findCachedViewById(ViewIds.btnUpload).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    /**
     * Creates the map on first use and stores each looked-up view under its id. A null from
     * findViewById is stored too, but it reads back as null, so that id is looked up again on the
     * next call.
     */
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }
}
