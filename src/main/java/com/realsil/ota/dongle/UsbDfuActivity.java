/*
 * Screen for updating a USB-attached device's firmware, built on a shared UsbDfuAdapter. onCreate
 * wires the views to click listeners and obtains the adapter, which is created lazily and given
 * the DfuCallback. Adapter events arrive in DfuCallback and are forwarded as runnables onto the UI
 * thread, while messages sent to the handler from getProcessHandler reach DfuHandler. Both paths
 * end in refresh, which rebuilds every label and button from the fields usbDevice, otaDeviceInfo,
 * message, binInfo and pendingState. refresh also loads the firmware file when binInfo is null, so
 * clearing binInfo forces the next refresh to load the file again.
 */
package com.realsil.ota.dongle;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.image.FirmwareLoaderX;
import com.realsil.sdk.dfu.image.LoadParams;
import com.realsil.sdk.dfu.image.stream.BaseBinInputStream;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.settings.SettingsHelper;
import com.realsil.sdk.dfu.support.view.ProgressView;
import com.realsil.sdk.dfu.usb.UsbDfuAdapter;
import com.realsil.sdk.dfu.usb.UsbDfuAdapterCallback;
import com.realsil.sdk.support.view.SettingsItem;

import java.util.List;

import util.Helpers;

import app.Colors;
import app.Ids;
import app.Layouts;
import app.UsbDfuStopClickListener;
import app.Strings;
import app.UsbDfuSettingsClickListener;
import app.UsbDfuDeviceClickListener;
import app.UsbDfuUploadClickListener;
import app.UsbDfuNavigationClickListener;
import app.UsbDfuWorkModeClickListener;
import app.UsbDfuProgressRunnable;
import app.UsbDfuFilePathClickListener;
import app.UsbDfuUsbProgressRunnable;
import app.UsbDfuProcessStateRunnable;
import app.UsbDfuStateRunnable;
import app.UsbDfuErrorRunnable;

/**
 * Activity that takes its USB device, DFU config and processing state from BaseUsbDfuActivity and
 * adds the view wiring, callback forwarding and screen refresh.
 */
public final class UsbDfuActivity extends BaseUsbDfuActivity {
    public static final int NONE = 0;
    /**
     * Set once in onCreate from the layout; getMToolbar returns it, so it is null before
     * setContentView has run.
     */
    public Toolbar toolbar;
    /**
     * Created while the activity is constructed, so the no-argument Handler binds to the looper of
     * the thread that constructs the activity, normally the main thread.
     */
    public final DfuHandler uiHandler = new DfuHandler();
    /**
     * One instance for the activity's lifetime, so the adapter always holds the same callback
     * object that getDfuAdapter registered.
     */
    public final DfuCallback dfuCallback = new DfuCallback();

    public final Toolbar getMToolbar() {
        return this.toolbar;
    }

    /** Creates the adapter on first use and registers the callback with it. */
    @Override
    public UsbDfuAdapter getDfuAdapter() {
        if (this.dfuAdapter == null) {
            this.dfuAdapter = UsbDfuAdapter.getInstance(this);
            this.dfuAdapter.addDfuHelperCallback(this.dfuCallback);
        }
        UsbDfuAdapter usbDfuAdapter = this.dfuAdapter;
        return usbDfuAdapter;
    }

    /**
     * Reacts to message codes: 1 shows a connecting progress bar then refreshes, 2 only refreshes,
     * 3 drops the loaded image so refresh loads the file again, and any other code only reaches
     * super.handleMessage.
     */
    public final class DfuHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            // The nested ifs test 1 first, then 2, then 3; all three branches and every other code
            // still fall through to super.handleMessage at the end.
            int i = message.what;
            if (i != 1) {
                if (i != 2) {
                    if (i == 3) {
                        UsbDfuActivity usbDfuActivity = UsbDfuActivity.this;
                        usbDfuActivity.binInfo = null;
                        usbDfuActivity.refresh();
                    }
                } else {
                    UsbDfuActivity.this.refresh();
                }
            } else {
                UsbDfuActivity usbDfuActivity2 = UsbDfuActivity.this;
                UsbDevice usbDevice = usbDfuActivity2.usbDevice;
                // The progress bar needs the device name for its text, so it is skipped when no
                // USB device is selected, but refresh still runs.
                if (usbDevice != null) {
                    usbDfuActivity2.showProgressBar(usbDfuActivity2.getString(Strings.rtkbt_ota_connect_device, new Object[]{usbDevice.getDeviceName()}), 120000L);
                }
                UsbDfuActivity.this.refresh();
            }
            super.handleMessage(message);
        }
    }

    /**
     * Adapter callbacks may arrive off the main thread; each override wraps its arguments in a
     * runnable and posts it with runOnUiThread so the work inside runs on the UI thread.
     */
    public final class DfuCallback extends UsbDfuAdapterCallback {
        @Override
        public void onError(int i, int i2) {
            UsbDfuActivity usbDfuActivity = UsbDfuActivity.this;
            usbDfuActivity.runOnUiThread(new UsbDfuErrorRunnable(usbDfuActivity, i, i2));
        }

        @Override
        public void onProcessStateChanged(int i, Throughput throughput) {
            // The superclass hook runs first, before the UI runnable is queued, so the
            // adapter-side handling is never delayed by the UI thread.
            super.onProcessStateChanged(i, throughput);
            UsbDfuActivity usbDfuActivity = UsbDfuActivity.this;
            usbDfuActivity.runOnUiThread(new UsbDfuProcessStateRunnable(usbDfuActivity, i));
        }

        @Override
        public void onProgressChanged(DfuProgressInfo dfuProgressInfo) {
            super.onProgressChanged(dfuProgressInfo);
            UsbDfuActivity usbDfuActivity = UsbDfuActivity.this;
            usbDfuActivity.runOnUiThread(new UsbDfuProgressRunnable(usbDfuActivity, dfuProgressInfo));
        }

        @Override
        public void onStateChanged(int i) {
            super.onStateChanged(i);
            Helpers.formatString(new Object[]{Integer.valueOf(i)}, 1, "state=0x%04X", "java.lang.String.format(format, *args)");
            UsbDfuActivity usbDfuActivity = UsbDfuActivity.this;
            // The runnable takes the state first and the activity second, the reverse of the other
            // runnables' argument order.
            usbDfuActivity.runOnUiThread(new UsbDfuStateRunnable(i, usbDfuActivity));
        }

        @Override
        public void onUsbProgressChanged(DfuProgressInfo dfuProgressInfo) {
            super.onUsbProgressChanged(dfuProgressInfo);
            UsbDfuActivity usbDfuActivity = UsbDfuActivity.this;
            usbDfuActivity.runOnUiThread(new UsbDfuUsbProgressRunnable(usbDfuActivity, dfuProgressInfo));
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before any findViewById call below, otherwise every lookup
        // returns null.
        setContentView(Layouts.activity_dongle_ota);
        View findViewById = findViewById(Ids.toolbar_actionbar);
        Toolbar toolbar2 = (Toolbar) findViewById;
        this.toolbar = toolbar2;
        getMToolbar().setTitle(Strings.text_function_test_usb);
        // The toolbar becomes the support action bar, which is why getSupportActionBar can be
        // non-null in the next check.
        setSupportActionBar(getMToolbar());
        if (getSupportActionBar() != null) {
            ActionBar supportActionBar = getSupportActionBar();
            // Shows the up arrow; the navigation listener set just after decides what tapping it
            // does.
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        getMToolbar().setNavigationOnClickListener(new UsbDfuNavigationClickListener(this));
        ((ProgressView) findViewById(Ids.mMessageView)).setMessage(null);
        ((Button) findViewById(Ids.btnUpload)).setOnClickListener(new UsbDfuUploadClickListener(this));
        ((Button) findViewById(Ids.btnStop)).setOnClickListener(new UsbDfuStopClickListener(this));
        ((SettingsItem) findViewById(Ids.mWorkModeView)).setOnClickListener(new UsbDfuWorkModeClickListener(this));
        ((SettingsItem) findViewById(Ids.mFilePathView)).setOnClickListener(new UsbDfuFilePathClickListener(this));
        ((SettingsItem) findViewById(Ids.mDeviceView)).setOnClickListener(new UsbDfuDeviceClickListener(this));
        ((FloatingActionButton) findViewById(Ids.fabSettings)).setOnClickListener(new UsbDfuSettingsClickListener(this));
        // "usb" is the Context.USB_SERVICE name, so the cast to UsbManager holds.
        this.usbManager = (UsbManager) getSystemService("usb");
        ZLogger.v("initialize");
        // The first call creates the adapter and registers dfuCallback; the repeated call finds
        // dfuAdapter set and returns the same adapter without registering the callback again.
        getDfuAdapter();
        getDfuAdapter();
    }

    @Override
    public void onDestroy() {
        // Teardown runs after the superclass; abort stops any running update before close, and
        // both are skipped when no adapter was ever created.
        super.onDestroy();
        UsbDfuAdapter usbDfuAdapter = this.dfuAdapter;
        if (usbDfuAdapter != null) {
            usbDfuAdapter.abort();
            this.dfuAdapter.close();
        }
    }

    /**
     * Left empty, so a pending-image notification has no effect in this activity.
     */
    @Override
    public void onPendingActiveImage() {
    }

    /**
     * Left empty; this screen works with a USB device, so a Bluetooth connect request does nothing
     * here.
     */
    @Override
    public void connectRemoteDevice(BluetoothDevice bluetoothDevice, boolean z) {
    }

    /**
     * The subtitle comes from the work mode stored in the DFU config, not from the argument, so
     * the config must already hold the new mode when this is called.
     */
    public void changeWorkMode(int i) {
        ((SettingsItem) findViewById(Ids.mWorkModeView)).setSubTitle(getString(DfuHelperImpl.getWorkModeNameResId(getDfuConfig().getOtaWorkMode())));
    }

    /**
     * Callers sending messages through this handler have them processed by DfuHandler on its
     * looper's thread.
     */
    @Override
    public Handler getProcessHandler() {
        return this.uiHandler;
    }

    /**
     * Rebuilds the device row, file row and buttons from current fields; any exception stops the
     * rest of the refresh and goes to Helpers.handleException.
     */
    @Override
    public void refresh() {
        try {
            ((ProgressView) findViewById(Ids.mMessageView)).setThoughputEnabled(SettingsHelper.Companion.getInstance().isDfuThroughputEnabled());
            // A device with otaDeviceInfo shows green with its work mode; a device without it
            // shows grey with no mode; no device shows the no-device text.
            if (this.usbDevice != null) {
                ((SettingsItem) findViewById(Ids.mDeviceView)).setSubTitle(this.usbDevice.getDeviceName());
                if (this.otaDeviceInfo != null) {
                    ((SettingsItem) findViewById(Ids.mDeviceView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), Colors.material_green_500));
                    ((SettingsItem) findViewById(Ids.mWorkModeView)).setSubTitle(getString(DfuHelperImpl.getWorkModeNameResId(getDfuConfig().getOtaWorkMode())));
                } else {
                    ((SettingsItem) findViewById(Ids.mDeviceView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), Colors.material_grey_500));
                    ((SettingsItem) findViewById(Ids.mWorkModeView)).setSubTitle(null);
                }
            } else {
                ((SettingsItem) findViewById(Ids.mDeviceView)).setSubTitle(getString(Strings.rtk_toast_no_device));
                ((SettingsItem) findViewById(Ids.mDeviceView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), Colors.material_grey_500));
                ((SettingsItem) findViewById(Ids.mWorkModeView)).setSubTitle(null);
            }
            // The message field holds the chosen file path; TextUtils.isEmpty treats both null and
            // "" as no file and also clears any loaded image.
            if (TextUtils.isEmpty(this.message)) {
                this.binInfo = null;
                ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTitle(Strings.text_no_file);
                ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), Colors.material_grey_500));
            } else {
                ZLogger.d(this.message);
                // Loading happens only when binInfo is null, so a loaded image is reused on later
                // refreshes until DfuHandler code 3 or a failed load clears it.
                if (this.binInfo == null) {
                    try {
                        // Builder chain: the path from message plus file suffix, chip-type,
                        // section-size and version checks, each read from SettingsHelper at the
                        // moment of the refresh.
                        LoadParams.Builder with = new LoadParams.Builder().setPrimaryIcType(5).setFilePath(this.message).with(this);
                        SettingsHelper companion = SettingsHelper.Companion.getInstance();
                        LoadParams.Builder fileSuffix = with.setFileSuffix(companion.getFileSuffix());
                        SettingsHelper companion2 = SettingsHelper.Companion.getInstance();
                        LoadParams.Builder sectionSizeCheckEnabled = fileSuffix.setIcCheckEnabled(companion2.isDfuChipTypeCheckEnabled()).setSectionSizeCheckEnabled(SettingsHelper.Companion.getInstance().isDfuImageSectionSizeCheckEnabled());
                        SettingsHelper companion3 = SettingsHelper.Companion.getInstance();
                        LoadParams.Builder versionCheckEnabled = sectionSizeCheckEnabled.versionCheckEnabled(companion3.isDfuVersionCheckEnabled(), SettingsHelper.Companion.getInstance().getDfuVersionCheckMode());
                        this.binInfo = FirmwareLoaderX.loadImageBinInfo(versionCheckEnabled.build());
                        BinInfo binInfo2 = this.binInfo;
                        // A null result keeps the raw path as grey text; binInfo stays null, so
                        // the next refresh tries loading again.
                        if (binInfo2 == null) {
                            ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTitle(this.message);
                            ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), Colors.material_grey_500));
                        } else if (binInfo2.status == 4096) {
                            List<BaseBinInputStream> list = this.binInfo.supportBinInputStreams;
                            // A null stream list is accepted just like a non-empty one; only an
                            // empty list is rejected. Example: zero streams shows the
                            // no-available-file text in red and sets binInfo to null.
                            if (list == null || list.size() > 0) {
                                // Accepting the file stores its path in the DFU config, which is
                                // the only place this screen writes the path there.
                                getDfuConfig().setFilePath(this.message);
                                ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTitle(this.binInfo.fileName);
                                ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), Colors.material_green_500));
                            } else {
                                this.binInfo = null;
                                ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTitle(Strings.rtk_dfu_no_available_upload_file);
                                ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), Colors.material_red_500));
                            }
                        } else {
                            ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTitle(DfuHelperImpl.parseBinInfoError(getApplicationContext(), this.binInfo.status));
                            ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), Colors.material_red_500));
                            this.binInfo = null;
                        }
                    } catch (DfuException e) {
                        // The exception comes from the load call, so binInfo is still null here
                        // and the next refresh retries the load.
                        e.printStackTrace();
                        ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTitle(DfuHelperImpl.parseErrorCode(this, e.getErrorNumber()));
                        ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), Colors.material_red_500));
                    }
                } else {
                    ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTitle(this.binInfo.fileName);
                    ((SettingsItem) findViewById(Ids.mFilePathView)).setSubTextColor(ContextCompat.getColor(getApplicationContext(), Colors.material_green_500));
                }
            }
            // With no update running, Stop is hidden (8 is View.GONE) and Upload shown (0 is
            // View.VISIBLE); Upload is enabled only when both device info and a loaded image
            // exist.
            if (!isOtaProcessing()) {
                ((Button) findViewById(Ids.btnStop)).setVisibility(8);
                ((Button) findViewById(Ids.btnUpload)).setVisibility(0);
                // Example: a device is connected but the file failed its checks, so binInfo is
                // null and Upload stays disabled.
                if (this.otaDeviceInfo == null || this.binInfo == null) {
                    ((Button) findViewById(Ids.btnUpload)).setEnabled(false);
                } else {
                    ((Button) findViewById(Ids.btnUpload)).setEnabled(true);
                }
            } else if (this.pendingState == 524) {
                ((Button) findViewById(Ids.btnStop)).setEnabled(false);
                ((Button) findViewById(Ids.btnStop)).setVisibility(0);
                ((Button) findViewById(Ids.btnUpload)).setVisibility(8);
            } else {
                ((Button) findViewById(Ids.btnStop)).setEnabled(true);
                ((Button) findViewById(Ids.btnStop)).setVisibility(0);
                ((Button) findViewById(Ids.btnUpload)).setVisibility(8);
            }
        } catch (Exception e2) {
            // Any failure above, including a missing view or a null config, lands here and leaves
            // the later views as they were.
            Helpers.handleException(e2);
        }
    }
}
