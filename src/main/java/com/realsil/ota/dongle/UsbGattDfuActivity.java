/*
 * Drives a USB-connected firmware update screen on top of BaseUsbGattDfuActivity, using a
 * UsbGattDfuAdapter. onCreate builds the toolbar, gives each button and settings row a listener
 * that holds this activity, gets the USB service, registers the permission receiver and then
 * initializes the adapter with dfuCallback. The callback hands adapter events to runnables on the
 * UI thread. refresh() rebuilds the device, work mode, file and button views from fields shared
 * with the base class (usbDevice, otaDeviceInfo, message, binInfo, connectState). onDestroy aborts
 * and closes the adapter if one was created.
 */
package com.realsil.ota.dongle;

import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.image.FirmwareLoaderX;
import com.realsil.sdk.dfu.image.LoadParams;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.settings.SettingsHelper;
import com.realsil.sdk.dfu.support.view.ProgressView;
import com.realsil.sdk.dfu.utils.DfuAdapter;
import com.realsil.sdk.dfu.utils.UsbGattDfuAdapter;
import com.realsil.sdk.support.view.SettingsItem;

import util.ErrorReporter;

import app.StopClickListener;
import app.SettingsClickListener;
import app.UploadClickListener;
import app.StateRunnable;
import app.ErrorRunnable;
import app.ProcessStateRunnable;
import app.ProgressRunnable;
import app.NavigationClickListener;
import app.Colors;
import app.Ids;
import app.Layouts;
import app.Strings;
import app.FilePathClickListener;
import app.WorkModeClickListener;
import app.DeviceClickListener;

/**
 * The adapter type parameter lets getDfuHelper return the USB adapter without callers casting.
 */
public final class UsbGattDfuActivity extends BaseUsbGattDfuActivity<UsbGattDfuAdapter> {
    public static final int INITIAL_VALUE = 0;

    /**
     * Assigned in onCreate from the layout, so it is null before then; getMToolbar returns this
     * field.
     */
    public Toolbar mToolbar;
    /**
     * Passed to the adapter in onCreate. Every override first calls the base implementation, then
     * posts its work with runOnUiThread so views are only touched on the UI thread.
     */
    public final DfuAdapter.DfuHelperCallback dfuCallback = new DfuAdapter.DfuHelperCallback() {

        @Override
        public void onProcessStateChanged(int state, Throughput throughput) {
            super.onProcessStateChanged(state, throughput);

            runOnUiThread(new ProcessStateRunnable(UsbGattDfuActivity.this, state));
        }

        @Override
        public void onProgressChanged(DfuProgressInfo dfuProgressInfo) {
            super.onProgressChanged(dfuProgressInfo);

            runOnUiThread(new ProgressRunnable(UsbGattDfuActivity.this, dfuProgressInfo));
        }

        @Override
        public void onStateChanged(int state) {
            super.onStateChanged(state);

            runOnUiThread(new StateRunnable(state, UsbGattDfuActivity.this));
        }

        @Override
        public void onError(int errCode, int source) {
            // Read on the callback's own thread before posting, so the decision reflects whether
            // an OTA was running when the error was reported, not when the runnable later runs.
            final boolean otaProcessing = isOtaProcessing();

            // The device info is cleared and the error is shown on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (otaProcessing) {
                        // Device info is dropped only for errors during an OTA. With otaDeviceInfo
                        // null, refresh leaves the upload button disabled and the device subtitle
                        // grey until device info is set again.
                        otaDeviceInfo = null;
                    }
                    // Run directly rather than posted again, because this code is already on the
                    // UI thread; the clearing above therefore always happens before the error
                    // handling.
                    new ErrorRunnable(UsbGattDfuActivity.this, errCode, source).run();
                }
            });
        }
    };

    @Override
    public UsbGattDfuAdapter getDfuHelper() {
        // Created lazily on first use and cached in the base-class field, so onCreate and later
        // callers share one adapter. The cast narrows the stored field to the USB adapter type.
        if (null == dfuHelper) {
            dfuHelper = UsbGattDfuAdapter.getInstance(this);
        }
        return (UsbGattDfuAdapter) dfuHelper;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups would return
        // null.
        setContentView(Layouts.activity_dongle_ota);

        mToolbar = findViewById(Ids.toolbar_actionbar);

        // title and subTitle come from the base class; the toolbar is then installed as the action
        // bar so the up arrow can be shown.
        getMToolbar().setTitle(title);
        getMToolbar().setSubtitle(subTitle);
        setSupportActionBar(getMToolbar());
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        getMToolbar().setNavigationOnClickListener(new NavigationClickListener(this));

        findViewById(Ids.btnUpload).setOnClickListener(new UploadClickListener(this));
        findViewById(Ids.btnStop).setOnClickListener(new StopClickListener(this));
        findViewById(Ids.mWorkModeView).setOnClickListener(new WorkModeClickListener(this));
        findViewById(Ids.mFilePathView).setOnClickListener(new FilePathClickListener(this));
        findViewById(Ids.mDeviceView).setOnClickListener(new DeviceClickListener(this));
        findViewById(Ids.fabSettings).setOnClickListener(new SettingsClickListener(this));

        ((ProgressView) findViewById(Ids.mMessageView)).setMessage(null);

        // If the platform returns no USB service, the failure is logged and the activity is
        // closed.
        usbManager = (UsbManager) getSystemService(USB_SERVICE);
        if (usbManager == null) {
            ZLogger.e(true,"USB Not Supported !!!");
            this.finish();
        }
        // usbPermissionReceiver receives broadcasts carrying this action string, which is how USB
        // permission results reach the activity.
        IntentFilter intentFilter = new IntentFilter("com.realsil.quality.usb.USB_PERMISSION");
        registerReceiver(usbPermissionReceiver, intentFilter);

        ZLogger.v("initialize");
        // Initialized last, after every view exists, so callbacks that update the UI find their
        // views.
        getDfuHelper().initialize(dfuCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // dfuHelper is only set through getDfuHelper, so the check covers a screen that never
        // created an adapter. Any running transfer is aborted before the adapter is closed.
        if (null != dfuHelper){
            dfuHelper.abort();
            dfuHelper.close();
        }
    }

    @Override
    public void refresh() {
        // Everything in refresh runs inside one try, so any exception is passed to ErrorReporter
        // instead of escaping to the caller.
        try {
            ((ProgressView) findViewById(Ids.mMessageView)).setThoughputEnabled(
                    SettingsHelper.Companion.getInstance().isDfuThroughputEnabled());

            if (usbDevice != null) {
                // UsbDevice.getProductName exists only from API 21, so older devices show just the
                // device name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    ((SettingsItem) findViewById(Ids.mDeviceView)).setSubTitle(String.format(
                            "%s\n%s",
                            usbDevice.getProductName(),
                            usbDevice.getDeviceName()));
                }else {
                    ((SettingsItem) findViewById(Ids.mDeviceView)).setSubTitle(
                            usbDevice.getDeviceName());
                }

                // A device counts as ready for OTA only once otaDeviceInfo is present. Its
                // subtitle is then green and the work mode name is shown; otherwise it is grey
                // with no work mode.
                boolean isOtaSupported = null != otaDeviceInfo;
                if (isOtaSupported) {
                    ((SettingsItem) findViewById(Ids.mDeviceView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), Colors.material_green_500));

                    ((SettingsItem) findViewById(Ids.mWorkModeView)).setSubTitle(
                            getString(DfuHelperImpl.getWorkModeNameResId(getDfuConfig().getOtaWorkMode())));
                } else {
                    ((SettingsItem) findViewById(Ids.mDeviceView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), Colors.material_grey_500));

                    ((SettingsItem) findViewById(Ids.mWorkModeView)).setSubTitle(null);
                }
            } else {
                ((SettingsItem) findViewById(Ids.mDeviceView)).setSubTitle(
                        getString(Strings.rtk_toast_no_device));
                ((SettingsItem) findViewById(Ids.mDeviceView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), Colors.material_grey_500));

                ((SettingsItem) findViewById(Ids.mWorkModeView)).setSubTitle(null);
            }

            // message holds the selected file path. An empty path also discards any loaded image
            // info, so upload cannot be enabled.
            if (TextUtils.isEmpty(message)) {
                binInfo = null;
                ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTitle(Strings.text_no_file);
                ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), Colors.material_grey_500));
            } else {
                ZLogger.d(message);
                // Image info is loaded only when none is cached, so later refreshes reuse it
                // without reading the file again.
                if (binInfo == null) {
                    try {
                        // Built from the current settings and otaDeviceInfo, so the chip, section
                        // size and version checks run against the connected device.
                        LoadParams loadParams = new LoadParams.Builder()
                                .with(this)
                                .setFilePath(message)
                                .setFileSuffix(SettingsHelper.Companion.getInstance().getFileSuffix())
                                .setOtaDeviceInfo(otaDeviceInfo)
                                .setIcCheckEnabled(SettingsHelper.Companion.getInstance().isDfuChipTypeCheckEnabled())
                                .setSectionSizeCheckEnabled(SettingsHelper.Companion.getInstance().isDfuImageSectionSizeCheckEnabled())
                                .versionCheckEnabled(
                                        SettingsHelper.Companion.getInstance().isDfuVersionCheckEnabled(),
                                        SettingsHelper.Companion.getInstance().getDfuVersionCheckMode()
                                )
                                .build();

                        binInfo = FirmwareLoaderX.loadImageBinInfo(loadParams);

                        if (binInfo != null) {
                            // 4096 is the status of an image loaded without errors
                            if (binInfo.status == 4096) {
                                // An image that loads cleanly but reports an empty list of usable
                                // streams is rejected and binInfo is cleared. A null list goes to
                                // the success branch instead.
                                if (binInfo.supportBinInputStreams != null && binInfo.supportBinInputStreams.size() <= 0) {
                                    binInfo = null;
                                    ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTitle(Strings.rtk_dfu_no_available_upload_file);
                                    ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), Colors.material_red_500));
                                } else {
                                    // The path is written to the DFU config only in this success
                                    // branch, so a failed load never replaces a configured path.
                                    getDfuConfig().setFilePath(message);
                                    ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTitle(
                                            binInfo.fileName);
                                    ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), Colors.material_green_500));
                                }
                            } else {
                                ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTitle(
                                        DfuHelperImpl.parseBinInfoError(getApplicationContext(), binInfo.status));
                                ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), Colors.material_red_500));
                                // Clearing binInfo after a failed status makes the next refresh
                                // try the load again.
                                binInfo = null;
                            }
                        } else {
                            ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTitle(message);
                            ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), Colors.material_grey_500));
                        }

                    } catch (DfuException e) {
                        // If the loader throws, binInfo keeps its null value, so the next refresh
                        // retries. The error number is turned into text for the file row.
                        e.printStackTrace();
                        ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTitle(
                                DfuHelperImpl.parseErrorCode(this, e.getErrorNumber()));
                        ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), Colors.material_red_500));
                    }
                } else {
                    ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTitle(binInfo.fileName);
                    ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), Colors.material_green_500));
                }
            }

            // During an OTA only the stop button is shown, and it is disabled while connectState
            // equals 524. Otherwise only upload is shown; for example, with device info present
            // but no image loaded, upload stays visible but disabled.
            if (isOtaProcessing()) {
                (findViewById(Ids.btnStop)).setEnabled(connectState != 524);
                (findViewById(Ids.btnStop)).setVisibility(View.VISIBLE);
                (findViewById(Ids.btnUpload)).setVisibility(View.GONE);
            } else {
                (findViewById(Ids.btnStop)).setVisibility(View.GONE);
                (findViewById(Ids.btnUpload)).setVisibility(View.VISIBLE);
                (findViewById(Ids.btnUpload)).setEnabled(otaDeviceInfo != null && binInfo != null);
            }
        } catch (Exception e) {
            // A failure partway through leaves the views updated before the exception as they are.
            ErrorReporter.report(e);
        }
    }

    @Override
    public void changeWorkMode(int otaWorkMode) {
        // The subtitle is read back from the config after storing, so it shows the value the
        // config actually holds.
        getDfuConfig().setOtaWorkMode(otaWorkMode);

        ((SettingsItem) findViewById(Ids.mWorkModeView)).setSubTitle(
                getString(DfuHelperImpl.getWorkModeNameResId(getDfuConfig().getOtaWorkMode())));
    }

    /**
     * Returns the toolbar set in onCreate, or null if called before it.
     */
    public final Toolbar getMToolbar() {
        return mToolbar;
    }
}
