/*
 * Drives a firmware update of a Bluetooth HID device. onCreate wires the views, checks that BLE is
 * present and on, and registers otaCallback with the lazily created HidDfuAdapter.
 * applyDfuSettings copies saved settings into the DfuConfig, and connectRemoteDevice builds the
 * ConnectParams used to reach the device. The adapter callbacks run their view work on the UI
 * thread, where they update the shared fields deviceInfo, binInfo and lastProcessState and post
 * messages to stateHandler. refresh() redraws the device, file and button views from those fields,
 * loading the firmware image info once per chosen file.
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
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.DataConverter;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.image.FirmwareLoaderX;
import com.realsil.sdk.dfu.image.LoadParams;
import com.realsil.sdk.dfu.image.stream.BaseBinInputStream;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.settings.SettingsHelper;
import com.realsil.sdk.dfu.support.view.ProgressView;
import com.realsil.sdk.dfu.utils.ConnectParams;
import com.realsil.sdk.dfu.utils.DfuAdapter;
import com.realsil.sdk.dfu.utils.HidDfuAdapter;
import com.realsil.sdk.support.view.SettingsItem;

import app.util2.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import settings.ScanSettingsPrefs;

import ota.ViewIds;

import unnamed.HidClickListener;

import sdk.DfuSdk;

/**
 * The type argument binds the base activity to HidDfuAdapter, so getDfuAdapter() below must return
 * that adapter type; the inherited fields dfuAdapter, deviceInfo, binInfo, fileName and
 * bluetoothDevice carry the state that the callbacks and refresh() share.
 */
public final class HidOtaActivity extends BaseBluetoothDfuActivity<HidDfuAdapter> {
    /**
     * Callbacks from the DFU adapter. Each one moves its view work into runOnUiThread, so views
     * are only touched on the main thread. Fields such as deviceInfo and lastProcessState are shared
     * with refresh() through these runnables.
     */
    public final DfuAdapter.DfuHelperCallback otaCallback = new DfuAdapter.DfuHelperCallback() {
        @Override
        public void onError(final int type, final int errorCode) {
            // Device info is dropped only if the error came during an OTA. The OTA state is read
            // on the callback's thread, and the write happens inside the posted runnable.
            final boolean otaProcessing = isOtaProcessing();
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (otaProcessing) {
                        deviceInfo = null;
                    }
                    cancelProgressBar();
                    // The error type and code are turned into a readable string by the SDK helper,
                    // and that string replaces whatever progress message was showing.
                    String error = DfuHelperImpl.parseError(getApplicationContext(), type, errorCode);
                    ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(error);
                    // Process state 2048 is reported only after the progress bar is cancelled and
                    // the message is set, so anything reacting to it sees the error text already
                    // on screen.
                    notifyProcessStateChanged(2048);
                }
            });
        }

        @Override
        public void onProcessStateChanged(final int state, final Throughput throughput) {
            // The base class handles the state on the callback thread first; the view updates
            // below happen later, once the posted runnable runs on the UI thread.
            super.onProcessStateChanged(state, throughput);

            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    cancelProgressBar();

                    // The state is saved in lastProcessState before it is looked up.
                    // onProgressChanged reads it to decide whether to show progress, and refresh()
                    // reads it to enable or disable Stop. Since both readers run on the UI thread,
                    // they see the value from the last state runnable that has already run.
                    String statusMessage = getString(DfuHelperImpl.getProgressStateResId(lastProcessState = state));

                    // For state 258 both deviceInfo and binInfo are cleared, so the next refresh()
                    // shows Upload disabled until the device info is fetched again and the image
                    // is reloaded.
                    if (state == 258) {
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(statusMessage);
                        deviceInfo = null;
                        binInfo = null;

                        // With automatic activation on, the image is taken as already active, so
                        // 2049 is reported and a success dialog is shown; otherwise 2051 is
                        // reported and a refresh is scheduled instead.
                        if (DfuSdk.getInstance().isAutomaticActive()) {
                            notifyProcessStateChanged(2049);
                            showActiveImageSuccessDialog();
                        } else {
                            notifyProcessStateChanged(2051);

                            // No dialog is shown on this path, so the scheduled refresh is what
                            // brings the views up to date after the transfer.
                            setRefreshScheduled(true);
                        }
                    } else if (state == 523) {
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(statusMessage);
                        // State 523 hands control to onPendingActiveImage after showing the status
                        // text.
                        onPendingActiveImage();
                    } else if (state == 514) {
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(statusMessage);
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setProgress(null);
                    } else if (state == 521) {
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(statusMessage);
                    } else {
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(statusMessage);
                    }
                }
            });
        }

        @Override
        public void onProgressChanged(final DfuProgressInfo progressInfo) {
            super.onProgressChanged(progressInfo);

            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // progress is only shown while the image is being transferred
                    if (lastProcessState == 521
                            && progressInfo != null) {
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setProgress(progressInfo);
                    }
                }
            });
        }

        @Override
        public void onStateChanged(final int newState) {
            super.onStateChanged(newState);

            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // The cases differ in whether deviceInfo is refetched, kept or cleared; each
                    // ends by cancelling the progress bar, and most of them then post message 3 to
                    // stateHandler.
                    if (newState == 258) {
                        cancelProgressBar();

                    } else if (newState == 527) {
                        cancelProgressBar();

                        // State 527 is the only case here that fetches device info without first
                        // showing a message; the value it stores is what makes Upload enabled in
                        // refresh() once a valid image is also loaded.
                        deviceInfo = getDfuAdapter().getOtaDeviceInfo();
                        postMessage(stateHandler, 3);

                    } else if (newState == 4097
                            || newState == 4098) {
                        cancelProgressBar();

                        // A disconnect during an OTA keeps deviceInfo, because the transfer may
                        // still reconnect; only an idle disconnect clears it and posts message 3.
                        if (!isOtaProcessing()) {
                            deviceInfo = null;
                            postMessage(stateHandler, 3);
                        }
                    } else if (newState == 2062) {
                        cancelProgressBar();
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage("connect back failed");
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setProgress(null);

                        // As with 4097 and 4098, deviceInfo survives while an OTA is running, so a
                        // failed reconnect mid-update does not wipe the device state.
                        if (!isOtaProcessing()) {
                            deviceInfo = null;
                            postMessage(stateHandler, 3);
                        }
                    } else if (newState == 2061) {
                        cancelProgressBar();
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage("check ota result failed");
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setProgress(null);

                        // The info is read back from the adapter even though the result check
                        // failed, so the device view keeps its connected colour.
                        deviceInfo = getDfuAdapter().getOtaDeviceInfo();
                        ZLogger.v(deviceInfo.toString());
                        postMessage(stateHandler, 3);
                    } else if (newState == 2063) {
                        cancelProgressBar();
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(null);
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setProgress(null);

                        deviceInfo = getDfuAdapter().getOtaDeviceInfo();
                        ZLogger.v(deviceInfo.toString());
                        postMessage(stateHandler, 3);
                    }
                }
            });
        }
    };

    @Override
    public HidDfuAdapter getDfuAdapter() {
        // The adapter is created lazily, so any caller may trigger creation, including onCreate
        // before BT is enabled.
        if (dfuAdapter == null) {
            dfuAdapter = HidDfuAdapter.getInstance(this);
        }
        return dfuAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ZLogger.v(true, "onCreate");
        // super.onCreate must run before setContentView and the view lookups, as with any
        // AppCompat activity.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dfu_function);

        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        toolbar.setTitle(title);
        toolbar.setSubtitle(subTitle);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Each click listener gets the activity plus a fixed index from 0 to 6; the same listener
        // class serves the toolbar, both buttons, the three settings rows and the settings button.
        toolbar.setNavigationOnClickListener(new HidClickListener(0, this));

        ((Button) findCachedViewById(ViewIds.btnUpload))
                .setOnClickListener(new HidClickListener(1, this));
        ((Button) findCachedViewById(ViewIds.btnStop))
                .setOnClickListener(new HidClickListener(2, this));
        ((SettingsItem) findCachedViewById(ViewIds.mWorkModeView))
                .setOnClickListener(new HidClickListener(3, this));
        ((SettingsItem) findCachedViewById(ViewIds.mFilePathView))
                .setOnClickListener(new HidClickListener(4, this));
        ((SettingsItem) findCachedViewById(ViewIds.mDeviceView))
                .setOnClickListener(new HidClickListener(5, this));
        ((FloatingActionButton) findCachedViewById(ViewIds.fabSettings))
                .setOnClickListener(new HidClickListener(6, this));

        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(null);

        // The support check may finish the activity, and the early return then skips both the
        // Bluetooth setup and the adapter registration.
        isBLESupported();
        if (isFinishing()) {
            return;
        }
        if (!isBLEEnabled()) {
            redirect2EnableBT();
        } else {
            initialize();
        }

        // The callback is registered whether or not Bluetooth was already on, so the adapter can
        // report events after the user enables Bluetooth from the redirect.
        getDfuAdapter().initialize(otaCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // dfuAdapter stays null when onCreate returned early at the finishing check, because
        // getDfuAdapter() was never reached; the null check covers that path.
        if (dfuAdapter != null) {
            dfuAdapter.abort();
            dfuAdapter.close();
        }
    }

    @Override
    public int getSettingsIndicator() {
        // The value 7 is returned as this activity's settings indicator.
        return 7;
    }

    @Override
    public void applyDfuSettings() {
        // The base settings are applied first, and the HID-specific values below override them;
        // connect-back and result checking are always forced on here, whatever the saved settings
        // say.
        super.applyDfuSettings();

        String otaServiceUUID = SettingsHelper.Companion.getInstance().getOtaServiceUUID();
        // An empty saved UUID leaves the config's existing service UUID in place rather than
        // clearing it.
        if (!TextUtils.isEmpty(otaServiceUUID)) {
            getDfuConfig().setOtaServiceUuid(otaServiceUUID);
        }
        getDfuConfig().setHid(true);
        getDfuConfig().setConnectBackEnabled(true);
        getDfuConfig().setCheckOtaResultEnabled(true);

        String dfuAesKey = SettingsHelper.Companion.getInstance().getDfuAesKey();
        if (!TextUtils.isEmpty(dfuAesKey)) {
            // The saved key is a hex string converted to raw bytes; with no saved key, the
            // config's secret key is left as it was.
            getDfuConfig().setSecretKey(DataConverter.hex2Bytes(dfuAesKey));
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
        getDfuConfig().setConParamUpdateLatencyEnabled(SettingsHelper.Companion.getInstance().isDfuConnectionParameterLatencyEnabled());
        getDfuConfig().setLatencyTimeout(SettingsHelper.Companion.getInstance().getDfuConnectionParameterLatencyTimeout());
        getDfuConfig().setHandoverTimeout(SettingsHelper.Companion.getInstance().getDfuHandoverTimeout());
        getDfuConfig().setFileLocation(DfuSdk.getInstance().getFileLocation());
        getDfuConfig().setFileSuffix(SettingsHelper.Companion.getInstance().getFileSuffix());

        // Each error or completion action is both added when enabled and removed when disabled, so
        // turning a setting off also clears an action left over from an earlier call.
        if (SettingsHelper.Companion.getInstance().isDfuErrorActionDisconnectEnabled()) {
            getDfuConfig().addErrorAction(1);
        } else {
            getDfuConfig().removeErrorAction(1);
        }

        if (SettingsHelper.Companion.getInstance().isDfuErrorActionRefreshDeviceEnabled()) {
            getDfuConfig().addErrorAction(2);
        } else {
            getDfuConfig().removeErrorAction(2);
        }

        if (SettingsHelper.Companion.getInstance().isDfuErrorActionCloseGattEnabled()) {
            getDfuConfig().addErrorAction(4);
            // This static flag is global to the process, so the close-GATT setting chosen here
            // also affects every other GlobalGatt user.
            GlobalGatt.CLOSE_GATT_ENABLED = true;
        } else {
            getDfuConfig().removeErrorAction(4);
            GlobalGatt.CLOSE_GATT_ENABLED = false;
        }

        if (SettingsHelper.Companion.getInstance().isDfuCompleteActionRemoveBondEnabled()) {
            getDfuConfig().addCompleteAction(1);
        } else {
            getDfuConfig().removeCompleteAction(1);
        }
        getDfuConfig().setPhy(SettingsHelper.Companion.getInstance().getPreferredPhy());
        // Debug mode in the scan settings maps to log level 1, and any other case to 0.
        getDfuConfig().setLogLevel(ScanSettingsPrefs.getInstance().isDebugEnabled() ? 1 : 0);

        // The wait-for-disconnect option is set only in work mode 0; in any other mode the config
        // keeps whatever value it already held.
        if (getDfuConfig().getOtaWorkMode() == 0) {
            getDfuConfig().setWaitDisconnectWhenEnterOtaMode(SettingsHelper.Companion.getInstance().isDfuWaitDisconnectWhenEnterOtaModeEnabled());
        }
        dfuConfig.setFlowControlEnabled(SettingsHelper.Companion.getInstance().isDfuFlowControlEnabled());
        dfuConfig.setFlowControlInterval(SettingsHelper.Companion.getInstance().getDfuFlowControlInterval());
    }

    @Override
    public void changeWorkMode(int workMode) {
        // The subtitle is built from the value read back from the config, so the row shows what
        // the config actually holds after the set.
        getDfuConfig().setOtaWorkMode(workMode);
        ((SettingsItem) findCachedViewById(ViewIds.mWorkModeView))
                .setSubTitle(getString(DfuHelperImpl.getWorkModeNameResId(getDfuConfig().getOtaWorkMode())));
    }

    @Override
    public void connectRemoteDevice(BluetoothDevice device, boolean activeConnect) {
        // The device is stored before connecting because refresh() uses bluetoothDevice for the
        // device row's name and address.
        bluetoothDevice = device;
        postMessage(stateHandler, 1);
        ConnectParams.Builder builder = new ConnectParams.Builder()
                .address(bluetoothDevice.getAddress())
                .hid(true)
                .reconnectTimes(SettingsHelper.Companion.getInstance().getDfuMaxReconnectTimes())
                .localName(getDfuConfig().getLocalName());

        String otaServiceUUID = SettingsHelper.Companion.getInstance().getOtaServiceUUID();
        // UUID.fromString throws IllegalArgumentException on a malformed string, and nothing here
        // catches it; an empty setting simply skips the custom service UUID.
        if (!TextUtils.isEmpty(otaServiceUUID)) {
            builder.otaServiceUuid(UUID.fromString(otaServiceUUID));
        }

        // The connection result comes back through otaCallback, not as a return value.
        getDfuAdapter().connectDevice(builder.build());
    }

    @Override
    public void onTimeoutTick() {
        postMessage(stateHandler, 1);
        // When connectBack() returns false the progress bar is cancelled at once; when it returns
        // true the bar stays until a callback cancels it.
        if (!getDfuAdapter().connectBack()) {
            cancelProgressBar();
        }
    }

    @Override
    public void refresh() {
        // Any exception in the body is logged and the rest of the refresh is skipped, so a failure
        // in one section leaves later views, including the buttons, as they were.
        try {
            ((ProgressView) findCachedViewById(ViewIds.mMessageView))
                    .setThoughputEnabled(SettingsHelper.Companion.getInstance().isDfuThroughputEnabled());

            ((ProgressView) findCachedViewById(ViewIds.mMessageView))
                    .setProgressType(DfuSdk.getInstance().getProgressType());
            // The device row has three cases: no device, a device with no OTA info (grey, no work
            // mode shown) and a device with OTA info (green, with the work mode name).
            if (bluetoothDevice != null) {
                ((SettingsItem) findCachedViewById(ViewIds.mDeviceView))
                        .setSubTitle(String.format("%s / %s",
                                bluetoothDevice.getName(), bluetoothDevice.getAddress()));
                // deviceInfo being non-null is what the view treats as connected and ready; it is
                // set by the 527 and check-result callbacks and cleared on errors and disconnects.
                if (deviceInfo != null) {
                    ((SettingsItem) findCachedViewById(ViewIds.mDeviceView))
                            .setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                                    R.color.material_green_500));
                    ((SettingsItem) findCachedViewById(ViewIds.mWorkModeView))
                            .setSubTitle(getString(DfuHelperImpl
                                    .getWorkModeNameResId(getDfuConfig().getOtaWorkMode())));
                } else {
                    ((SettingsItem) findCachedViewById(ViewIds.mDeviceView))
                            .setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                                    R.color.material_grey_500));
                    ((SettingsItem) findCachedViewById(ViewIds.mWorkModeView))
                            .setSubTitle(null);
                }
            } else {
                ((SettingsItem) findCachedViewById(ViewIds.mDeviceView))
                        .setSubTitle(getString(R.string.rtk_toast_no_device));
                ((SettingsItem) findCachedViewById(ViewIds.mDeviceView))
                        .setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                                R.color.material_grey_500));
                ((SettingsItem) findCachedViewById(ViewIds.mWorkModeView))
                        .setSubTitle(null);
            }
            // Clearing binInfo here means a cleared file choice also disables Upload further down.
            if (TextUtils.isEmpty(fileName)) {
                binInfo = null;
                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView))
                        .setSubTitle(R.string.text_no_file);
                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView))
                        .setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                                R.color.material_grey_500));
            } else {
                ZLogger.d(fileName);
                // binInfo works as a cache: the image is loaded only when it is null, so later
                // refreshes reuse it until completion, a bad status or an empty file name clears
                // it.
                if (binInfo == null) {
                    try {
                        //check if the update file can be loaded
                        if (DfuSdk.getInstance().getFileLocation() == 1) {
                            // Location 1 is passed to the builder explicitly; for any other
                            // location the builder's own default is used, and both branches
                            // otherwise apply the same checks.
                            LoadParams params = new LoadParams.Builder()
                                    .with(this)
                                    .fileLocation(1)
                                    .setFilePath(fileName)
                                    .setFileSuffix(SettingsHelper.Companion.getInstance().getFileSuffix())
                                    .setOtaDeviceInfo(deviceInfo)
                                    .setIcCheckEnabled(SettingsHelper.Companion.getInstance().isDfuChipTypeCheckEnabled())
                                    .setSectionSizeCheckEnabled(SettingsHelper.Companion.getInstance().isDfuImageSectionSizeCheckEnabled())
                                    .versionCheckEnabled(SettingsHelper.Companion.getInstance().isDfuVersionCheckEnabled(),
                                            SettingsHelper.Companion.getInstance().getDfuVersionCheckMode())
                                    .build();
                            // The current deviceInfo goes into the load, so the chip, section and
                            // version checks run against the connected device; a null deviceInfo
                            // is passed as it is.
                            binInfo = FirmwareLoaderX.loadImageBinInfo(params);
                        } else {
                            LoadParams params = new LoadParams.Builder()
                                    .with(this)
                                    .setFilePath(fileName)
                                    .setFileSuffix(SettingsHelper.Companion.getInstance().getFileSuffix())
                                    .setOtaDeviceInfo(deviceInfo)
                                    .setIcCheckEnabled(SettingsHelper.Companion.getInstance().isDfuChipTypeCheckEnabled())
                                    .setSectionSizeCheckEnabled(SettingsHelper.Companion.getInstance().isDfuImageSectionSizeCheckEnabled())
                                    .versionCheckEnabled(SettingsHelper.Companion.getInstance().isDfuVersionCheckEnabled(),
                                            SettingsHelper.Companion.getInstance().getDfuVersionCheckMode())
                                    .build();
                            binInfo = FirmwareLoaderX.loadImageBinInfo(params);
                        }

                        // A null result keeps binInfo null, and the row just shows the raw file
                        // name in grey.
                        if (binInfo != null) {
                            // Only status 4096 is accepted; any other status is turned into an
                            // error text and binInfo is dropped, so the file is checked again on
                            // the next refresh.
                            if (binInfo.status == 4096) {
                                List<BaseBinInputStream> streams = binInfo.supportBinInputStreams;
                                // A non-null but empty stream list means nothing in the file fits
                                // the device, so the image is rejected; a null list falls through
                                // to the accepting branch.
                                if (streams != null && streams.size() <= 0) {
                                    binInfo = null;
                                    ((SettingsItem) findCachedViewById(ViewIds.mFilePathView))
                                            .setSubTitle(R.string.rtk_dfu_no_available_upload_file);
                                    ((SettingsItem) findCachedViewById(ViewIds.mFilePathView))
                                            .setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                                                    R.color.material_red_500));
                                } else {
                                    // The file path goes into the config only after the image is
                                    // accepted, so the transfer never uses a file that failed the
                                    // checks.
                                    DfuConfig dfuConfig = getDfuConfig();
                                    dfuConfig.setFilePath(fileName);
                                    ((SettingsItem) findCachedViewById(ViewIds.mFilePathView))
                                            .setSubTitle(binInfo.fileName);
                                    ((SettingsItem) findCachedViewById(ViewIds.mFilePathView))
                                            .setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                                                    R.color.material_green_500));
                                }
                            } else {
                                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView))
                                        .setSubTitle(DfuHelperImpl.parseBinInfoError(
                                                getApplicationContext(), binInfo.status));
                                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView))
                                        .setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                                                R.color.material_red_500));
                                // binInfo is dropped after its status has been read for the error
                                // text; the order matters because the message needs the status.
                                binInfo = null;
                            }
                        } else {
                            ((SettingsItem) findCachedViewById(ViewIds.mFilePathView))
                                    .setSubTitle(fileName);
                            ((SettingsItem) findCachedViewById(ViewIds.mFilePathView))
                                    .setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                                            R.color.material_grey_500));
                        }
                    } catch (DfuException e) {
                        // A load exception leaves binInfo null, so the file shows the decoded
                        // error code in red and Upload stays disabled.
                        e.printStackTrace();
                        ((SettingsItem) findCachedViewById(ViewIds.mFilePathView))
                                .setSubTitle(DfuHelperImpl.parseErrorCode(this, e.getErrorNumber()));
                        ((SettingsItem) findCachedViewById(ViewIds.mFilePathView))
                                .setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                                        R.color.material_red_500));
                    }
                } else {
                    ((SettingsItem) findCachedViewById(ViewIds.mFilePathView))
                            .setSubTitle(binInfo.fileName);
                    ((SettingsItem) findCachedViewById(ViewIds.mFilePathView))
                            .setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                                    R.color.material_green_500));
                }
            }
            // While an OTA runs, Stop replaces Upload; otherwise Upload is shown and Stop is
            // hidden.
            if (isOtaProcessing()) {
                // Stop is disabled only for the last process state 524 and is enabled for every
                // other state during an OTA.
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
                // Upload needs both a device and a loaded image; for example, a connected device
                // with a file that failed its checks leaves binInfo null, so Upload shows but
                // stays disabled.
                if (deviceInfo != null && binInfo != null) {
                    ((Button) findCachedViewById(ViewIds.btnUpload)).setEnabled(true);
                } else {
                    ((Button) findCachedViewById(ViewIds.btnUpload)).setEnabled(false);
                }
            }
        } catch (Exception e) {
            // The exception is only logged, so the activity keeps running with partly refreshed
            // views.
            LogUtil.logException(e);
        }
    }
    /**
     * Raw map from a boxed view id to the View found for it, created on first lookup.
     */
    public HashMap cachedViews;
    /**
     * The map is created on first use, and each id is searched in the layout only until it yields
     * a view; since a stored null reads back as null, a missing view is searched for again on
     * every call.
     */
    public View findCachedViewById(int id) {
            if (cachedViews == null) cachedViews = new HashMap();
                View view = (View) cachedViews.get(id);
            // Because the cached views come from the current content view, the cache stays valid
            // only while setContentView is not called again.
            if (view == null) {
                view = findViewById(id);
                cachedViews.put(id, view);
            }
            return view;
       }
    /**
     * Set in onCreate from the layout and installed as the support action bar; its navigation
     * click goes to listener index 0.
     */
    public Toolbar toolbar;
}
