/*
 * Drives a firmware update over a USB GATT link: it lazily obtains a shared UsbGattDfuAdapter,
 * registers one callback with it in onCreate, and turns that callback's state, progress, error and
 * process-state events into UI updates on the main thread. The callbacks record the latest process
 * state in mode, set or clear deviceInfo and binInfo, and then post message 3 or call
 * notifyProcessStateChanged. refresh reads that same shared state to fill the device, file and
 * work-mode rows, loads firmware image info from fileName when binInfo is empty, and picks which
 * of the upload or stop buttons is shown. Every view access goes through a map-backed lookup
 * cache.
 */
package com.realsil.ota.function;

import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.github.clans.fab.FloatingActionButton;
import com.realsil.ota.R;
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

import java.util.HashMap;

import ota.ViewIds;

import sdk.DfuSdk;

import ota.ui.UsbGattActivateImageClickListener;
import ota.ui.UsbGattDeactivateImageClickListener;

import unnamed.DfuClickListener;

import app.util2.LogUtil;

/**
 * Specialises the base USB GATT activity to UsbGattDfuAdapter, so getDfuHelper and the dfuAdapter
 * field it fills both carry that type.
 */
public final class UsbGattDfuActivity extends BaseUsbGattDfuActivity<UsbGattDfuAdapter> {
    /**
     * Assigned in onCreate and only valid after it; it carries the title and subTitle held by the
     * base class.
     */
    public Toolbar mToolbar;
    /**
     * Stays null until the first findCachedViewById call creates it; it maps a layout id to the
     * View found for that id.
     */
    public HashMap<Integer, View> findViewCache;

    @Override
    public UsbGattDfuAdapter getDfuHelper() {
        // The adapter is created on first use and then reused, so every caller shares one
        // instance; onDestroy checks the field itself, so if no helper was ever requested there is
        // nothing to abort or close.
        if (dfuAdapter == null) {
            dfuAdapter = UsbGattDfuAdapter.getInstance(UsbGattDfuActivity.this);
        }
        return dfuAdapter;
    }

    /**
     * Each override except onError calls super first, then posts its work with runOnUiThread so
     * that view and field changes happen on the main thread.
     */
    private final class DfuHelperCallbackAdapter extends DfuAdapter.DfuHelperCallback {
        public DfuHelperCallbackAdapter() {
        }

        @Override
        public void onStateChanged(final int state) {
            // Lets the base callback handle the state before the UI reacts to it.
            super.onStateChanged(state);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Only three groups of states are handled: 258 only dismisses the progress
                    // bar; 527 also reads fresh device info from the helper and posts message 3;
                    // 4097 and 4098 clear deviceInfo and post message 3 only when no OTA is
                    // running, so an update in progress keeps its device info.
                    switch (state) {
                        case 258:
                            cancelProgressBar();
                            break;
                        case 527:
                            cancelProgressBar();
                            deviceInfo = getDfuHelper().getOtaDeviceInfo();
                            postMessage(messageHandler, 3);
                            break;
                        case 4097:
                        case 4098:
                            cancelProgressBar();
                            if (!isOtaProcessing()) {
                                deviceInfo = null;
                                postMessage(messageHandler, 3);
                            }
                            break;
                        default:
                            break;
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
                    // Progress is drawn only while the last process state stored in mode is 521,
                    // and a null progress object is ignored rather than passed to the view.
                    if (mode == 521 && progressInfo != null) {
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView))
                                .setProgress(progressInfo);
                    }
                }
            });
        }

        /**
         * deviceInfo is cleared inside the posted UI work, and only when an OTA was running when
         * the error came.
         */
        @Override
        public void onError(final int type, final int code) {
            // The OTA flag is read before the work is posted, so the decision reflects the moment
            // the error arrived, not the later moment the runnable runs.
            final boolean otaProcessing = isOtaProcessing();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (otaProcessing) {
                        deviceInfo = null;
                    }
                    cancelProgressBar();

                    // Turns the error type and code into display text, which replaces whatever
                    // message the progress view was showing.
                    String message = DfuHelperImpl.parseError(getApplicationContext(), type,
                            code);
                    ((ProgressView) findCachedViewById(ViewIds.mMessageView))
                            .setMessage(message);
                    // Reports process state 2048 only after the error text is on screen.
                    notifyProcessStateChanged(2048);
                }
            });
        }

        @Override
        public void onProcessStateChanged(final int state, Throughput throughput) {
            super.onProcessStateChanged(state, throughput);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cancelProgressBar();
                    // Stored before any branching so onProgressChanged and refresh see the new
                    // state right away; for example, leaving state 521 stops further progress
                    // drawing.
                    mode = state;
                    String message = getString(DfuHelperImpl.getProgressStateResId(state));
                    // Logs the state as four hex digits plus its text; state 258, for example, is
                    // logged as "0x0102 - " followed by the message.
                    ZLogger.v(String.format("0x%04X - %s", state, message));
                    // State 258 clears both device and image info, 514 shows the message and
                    // resets progress to null, and 523 shows the message and then a dialog that
                    // cannot be cancelled, so the user has to pick the activate or deactivate
                    // listener; every other state only updates the message.
                    if (state == 258) {
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView))
                                .setMessage(message);
                        // Clearing both fields means refresh keeps the upload button disabled
                        // until a device and an image are available again.
                        deviceInfo = null;
                        binInfo = null;
                        if (DfuSdk.instance == null) {
                            ZLogger.w("not initialized, please call initialize(Context context) first");
                        }
                        DfuSdk dfuSdk = DfuSdk.instance;
                        // When the SDK needs the image activated, state 2049 is reported and a
                        // success dialog is shown; otherwise state 2051 is reported and a refresh
                        // is scheduled.
                        if (dfuSdk.isActiveImageNeeded()) {
                            notifyProcessStateChanged(2049);
                            showActiveImageSuccessDialog();
                        } else {
                            notifyProcessStateChanged(2051);
                            setRefreshScheduled(true);
                        }
                    } else if (state == 514) {
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView))
                                .setMessage(message);
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView))
                                .setProgress(null);
                    } else if (state == 523) {
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView))
                                .setMessage(message);
                        // ask whether the image was activated
                        new AlertDialog.Builder(UsbGattDfuActivity.this)
                                .setMessage(R.string.rtk_dfu_toast_active_image)
                                .setPositiveButton(R.string.rtkbt_ota_yes,
                                        new UsbGattActivateImageClickListener(UsbGattDfuActivity.this))
                                .setNegativeButton(R.string.rtkbt_ota_no,
                                        new UsbGattDeactivateImageClickListener(UsbGattDfuActivity.this))
                                .setCancelable(false)
                                .show();
                    } else {
                        ((ProgressView) findCachedViewById(ViewIds.mMessageView))
                                .setMessage(message);
                    }
                }
            });
        }
    }

    @Override
    public void changeWorkMode(int mode) {
        // The mode is written to the config and then read back from it, so the subtitle shows the
        // value the config actually holds.
        getDfuConfig().setOtaWorkMode(mode);
        ((SettingsItem) findCachedViewById(ViewIds.mWorkModeView)).setSubTitle(getString(
                DfuHelperImpl.getWorkModeNameResId(getDfuConfig().getOtaWorkMode())));
    }

    /**
     * This single instance is the one handed to the helper in onCreate, so all helper events for
     * this activity go through it.
     */
    public final DfuHelperCallbackAdapter mDfuHelperCallback = new DfuHelperCallbackAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ZLogger.v(true, "onCreate");
        super.onCreate(savedInstanceState);
        // Initialize the UI
        setContentView(R.layout.activity_dfu_function);
        // The toolbar must be set up before setSupportActionBar, because the action bar wraps this
        // view.
        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        mToolbar.setTitle(title);
        mToolbar.setSubtitle(subTitle);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            // The up arrow is enabled only when an action bar exists; its click goes to the
            // navigation listener set next.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Each clickable view gets its own DfuClickListener with a distinct integer, from 0 for
        // toolbar navigation up to 6 for the settings button, and the listener keeps a reference
        // to this activity.
        mToolbar.setNavigationOnClickListener(new DfuClickListener(0, this));

        // initialize the buttons
        ((Button) findCachedViewById(ViewIds.btnUpload))
                .setOnClickListener(new DfuClickListener(1, this));
        ((Button) findCachedViewById(ViewIds.btnStop))
                .setOnClickListener(new DfuClickListener(2, this));
        ((SettingsItem) findCachedViewById(ViewIds.mWorkModeView))
                .setOnClickListener(new DfuClickListener(3, this));

        ((SettingsItem) findCachedViewById(ViewIds.mFilePathView))
                .setOnClickListener(new DfuClickListener(4, this));
        ((SettingsItem) findCachedViewById(ViewIds.mDeviceView))
                .setOnClickListener(new DfuClickListener(5, this));
        ((FloatingActionButton) findCachedViewById(ViewIds.fabSettings))
                .setOnClickListener(new DfuClickListener(6, this));

        ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage(null);
        // With no USB service the activity logs the problem and calls finish.
        usbManager = (UsbManager) getSystemService(USB_SERVICE);
        if (usbManager == null) {
            ZLogger.e(true, "USB Not Supported !!!");
            finish();
        }
        // The receiver only hears broadcasts whose action matches this exact permission string.
        IntentFilter permissionFilter = new IntentFilter("com.realsil.quality.usb.USB_PERMISSION");
        registerReceiver(usbPermissionReceiver, permissionFilter);
        ZLogger.v("initialize");
        // Initialisation comes last, after every view listener and the permission receiver are in
        // place, so callbacks that arrive afterwards find the UI ready.
        getDfuHelper().initialize(mDfuHelperCallback);
    }

    @Override
    public void onDestroy() {
        // The base teardown runs first; then any running transfer is aborted before the adapter is
        // closed.
        super.onDestroy();
        if (dfuAdapter != null) {
            dfuAdapter.abort();
            dfuAdapter.close();
        }
    }

    @Override
    public void refresh() {
        // Every step sits inside one try block, so any exception is logged through LogUtil and the
        // rest of the refresh for that call is skipped.
        try {
            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setThoughputEnabled(
                    SettingsHelper.Companion.getInstance().isDfuThroughputEnabled());
            if (DfuSdk.instance == null) {
                ZLogger.w("not initialized, please call initialize(Context context) first");
            }
            ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setProgressType(
                    DfuSdk.instance.getProgressType());

            // With a device attached, the row shows its product name and device name on two lines;
            // getProductName only exists from API 21, so older systems show just the device name.
            if (usbDevice != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setSubTitle(String.format(
                            "%s\n%s", usbDevice.getProductName(), usbDevice.getDeviceName()));
                } else {
                    ((SettingsItem) findCachedViewById(ViewIds.mDeviceView))
                            .setSubTitle(usbDevice.getDeviceName());
                }
                // Device info from the helper marks the device row green and shows the work-mode
                // name; without it the row turns grey and the work-mode subtitle is cleared.
                if (deviceInfo != null) {
                    ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setSubTextColor(
                            ContextCompat.getColor(getApplicationContext(),
                                    R.color.material_green_500));
                    ((SettingsItem) findCachedViewById(ViewIds.mWorkModeView)).setSubTitle(
                            getString(DfuHelperImpl.getWorkModeNameResId(
                                    getDfuConfig().getOtaWorkMode())));
                } else {
                    ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setSubTextColor(
                            ContextCompat.getColor(getApplicationContext(),
                                    R.color.material_grey_500));
                    ((SettingsItem) findCachedViewById(ViewIds.mWorkModeView)).setSubTitle(null);
                }
            } else {
                ((SettingsItem) findCachedViewById(ViewIds.mDeviceView))
                        .setSubTitle(getString(R.string.rtk_toast_no_device));
                ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setSubTextColor(
                        ContextCompat.getColor(getApplicationContext(),
                                R.color.material_grey_500));
                ((SettingsItem) findCachedViewById(ViewIds.mWorkModeView)).setSubTitle(null);
            }

            // An empty or null file name discards any loaded image info, so the upload button
            // stays disabled.
            if (TextUtils.isEmpty(fileName)) {
                binInfo = null;
                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTitle(
                        R.string.text_no_file);
                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTextColor(
                        ContextCompat.getColor(getApplicationContext(),
                                R.color.material_grey_500));
            } else {
                ZLogger.d(fileName);

                // Image info that is already loaded is shown again without reloading the file; it
                // is rebuilt only after binInfo has been cleared.
                if (binInfo != null) {
                    ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTitle(
                            binInfo.fileName);
                    ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTextColor(
                            ContextCompat.getColor(getApplicationContext(),
                                    R.color.material_green_500));
                } else {
                    try {
                        if (DfuSdk.instance == null) {
                            ZLogger.w("not initialized, please call initialize(Context context) first");
                        }
                        // Both branches build the same load parameters from the settings
                        // singleton, except that location 1 also sets fileLocation(1) while the
                        // other branch leaves the builder default.
                        if (DfuSdk.instance.getFileLocation() == 1) {
                            LoadParams binParams = new LoadParams.Builder()
                                    .with(this)
                                    .fileLocation(1)
                                    .setFilePath(fileName)
                                    .setFileSuffix(SettingsHelper.Companion.getInstance().getFileSuffix())
                                    .setOtaDeviceInfo(deviceInfo)
                                    .setIcCheckEnabled(SettingsHelper.Companion.getInstance()
                                            .isDfuChipTypeCheckEnabled())
                                    .setSectionSizeCheckEnabled(SettingsHelper.Companion.getInstance()
                                            .isDfuImageSectionSizeCheckEnabled())
                                    .versionCheckEnabled(SettingsHelper.Companion.getInstance()
                                                    .isDfuVersionCheckEnabled(),
                                            SettingsHelper.Companion.getInstance().getDfuVersionCheckMode())
                                    .build();
                            // The current deviceInfo goes into the parameters, so the chip and
                            // version checks compare against whichever device is known at this
                            // moment, even null.
                            binInfo = FirmwareLoaderX.loadImageBinInfo(binParams);
                        } else {
                            LoadParams binParams = new LoadParams.Builder()
                                    .with(this)
                                    .setFilePath(fileName)
                                    .setFileSuffix(SettingsHelper.Companion.getInstance().getFileSuffix())
                                    .setOtaDeviceInfo(deviceInfo)
                                    .setIcCheckEnabled(SettingsHelper.Companion.getInstance()
                                            .isDfuChipTypeCheckEnabled())
                                    .setSectionSizeCheckEnabled(SettingsHelper.Companion.getInstance()
                                            .isDfuImageSectionSizeCheckEnabled())
                                    .versionCheckEnabled(SettingsHelper.Companion.getInstance()
                                                    .isDfuVersionCheckEnabled(),
                                            SettingsHelper.Companion.getInstance().getDfuVersionCheckMode())
                                    .build();
                            binInfo = FirmwareLoaderX.loadImageBinInfo(binParams);
                        }
                        if (binInfo != null) {
                            // Only status 4096 keeps the loaded info; any other status shows the
                            // parsed error in red and the info is dropped.
                            if (binInfo.status == 4096) {
                                // A stream list that exists but is empty means the file holds no
                                // image for this device, so the info is dropped and the row turns
                                // red; a null list is accepted as valid.
                                if (binInfo.supportBinInputStreams != null
                                        && binInfo.supportBinInputStreams.size() <= 0) {
                                    // Not target device binary files
                                    binInfo = null;
                                    ((SettingsItem) findCachedViewById(ViewIds.mFilePathView))
                                            .setSubTitle(
                                                    R.string.rtk_dfu_no_available_upload_file);
                                    ((SettingsItem) findCachedViewById(ViewIds.mFilePathView))
                                            .setSubTextColor(
                                                    ContextCompat.getColor(getApplicationContext(),
                                                            R.color.material_red_500));
                                } else {
                                    // update the latest dfu file path
                                    getDfuConfig().setFilePath(fileName);

                                    ((SettingsItem) findCachedViewById(ViewIds.mFilePathView))
                                            .setSubTitle(binInfo.fileName);
                                    ((SettingsItem) findCachedViewById(ViewIds.mFilePathView))
                                            .setSubTextColor(
                                                    ContextCompat.getColor(getApplicationContext(),
                                                            R.color.material_green_500));
                                }
                            } else {
                                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTitle(
                                        DfuHelperImpl.parseBinInfoError(getApplicationContext(),
                                                binInfo.status));
                                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView))
                                        .setSubTextColor(ContextCompat.getColor(
                                                getApplicationContext(),
                                                R.color.material_red_500));
                                // Clearing the info after an error makes the next refresh try
                                // loading the file again instead of reusing the failed result.
                                binInfo = null;
                            }
                        } else {
                            ((SettingsItem) findCachedViewById(ViewIds.mFilePathView))
                                    .setSubTitle(fileName);
                            ((SettingsItem) findCachedViewById(ViewIds.mFilePathView))
                                    .setSubTextColor(
                                            ContextCompat.getColor(getApplicationContext(),
                                                    R.color.material_grey_500));
                        }
                    } catch (DfuException exception) {
                        // A load exception leaves binInfo unchanged and shows the parsed error
                        // number in red.
                        exception.printStackTrace();
                        ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTitle(
                                DfuHelperImpl.parseErrorCode(this, exception.getErrorNumber()));
                        ((SettingsItem) findCachedViewById(ViewIds.mFilePathView))
                                .setSubTextColor(
                                        ContextCompat.getColor(getApplicationContext(),
                                                R.color.material_red_500));
                    }
                }
            }

            // While an OTA runs only the stop button is visible, and it is disabled when mode is
            // 524; otherwise only upload is visible, and it is enabled only when both deviceInfo
            // and binInfo are present, so with a device but no image, for example, it stays
            // disabled.
            if (isOtaProcessing()) {
                ((Button) findCachedViewById(ViewIds.btnStop)).setEnabled(!(mode
                        == 524));
                ((Button) findCachedViewById(ViewIds.btnStop)).setVisibility(View.VISIBLE);
                ((Button) findCachedViewById(ViewIds.btnUpload)).setVisibility(View.GONE);
            } else {
                ((Button) findCachedViewById(ViewIds.btnStop)).setVisibility(View.GONE);
                ((Button) findCachedViewById(ViewIds.btnUpload)).setVisibility(View.VISIBLE);
                ((Button) findCachedViewById(ViewIds.btnUpload)).setEnabled(
                        !(deviceInfo == null || binInfo == null));
            }
        } catch (Exception ex) {
            // Exceptions are only logged; the screen keeps whatever state the earlier steps had
            // already applied.
            LogUtil.logException(ex);
        }
    }

    /**
     * Looks a view up once by id and then serves it from the map; a null result is stored too, but
     * get cannot tell it from a missing key, so that id is looked up again on the next call.
     */
    public View findCachedViewById(int id) {
        if (findViewCache == null) {
            findViewCache = new HashMap<>();
        }
        View view = findViewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            findViewCache.put(id, view);
        }
        return view;
    }
}
