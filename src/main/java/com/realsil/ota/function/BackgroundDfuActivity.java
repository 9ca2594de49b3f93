/*
 * Screen that shows the chosen Bluetooth device and firmware file, hands the DFU configuration to
 * a background receiver by broadcast, and shows the progress broadcasts that come back. onCreate
 * wires the click listeners, checks BLE, registers ProgressReceiver and builds the scanner.
 * onTimeoutTick either reuses a paired device whose address matches the chosen one or starts a
 * scan, and connectRemoteDevice stops scanning and stores the address in the shared DfuConfig.
 * startOtaProcess copies settings into that same DfuConfig and broadcasts it, and ProgressReceiver
 * turns each returned broadcast into a UiUpdateRunnable. refresh redraws the device, file and
 * button state, and isOtaProcessing decides whether upload or stop is shown.
 */
package com.realsil.ota.function;

import android.app.ActivityManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.realsil.ota.R;
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.LeScannerPresenter;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.support.settings.SettingsHelper;
import com.realsil.sdk.dfu.support.view.MessageView;
import com.realsil.sdk.dfu.utils.BluetoothDfuAdapter;
import com.realsil.sdk.dfu.utils.GattDfuAdapter;
import com.realsil.sdk.support.view.SettingsItem;

import app.util2.LogUtil;

import ota.ViewIds;
import ota.ui.BackgroundStartClickListener;
import ota.ui.BackgroundToggleClickListener;

import unnamed.BackgroundClickListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 板内升级/后台升级（backgrond）
 */
public final class BackgroundDfuActivity extends BaseBluetoothDfuActivity {
    public static final int NONE = 0;

    /**
     * Created once by initScanner; connectRemoteDevice and onPause stop its scan and onDestroy
     * releases it.
     */
    public LeScannerPresenter scannerPresenter;
    public Toolbar toolBar;
    public ProgressReceiver progressReceiver;
    /**
     * Maps view ids to views for findCachedViewById; it is a raw HashMap with boxed Integer keys,
     * created on first lookup.
     */
    public HashMap findViewCache;

    /**
     * Redraws the device row, file row and buttons from the current fields. Any exception,
     * including one from a view id that is absent from the layout, is logged instead of escaping.
     */
    @Override
    public void refresh() {
        try {
            if (bluetoothDevice != null) {
                ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setSubTitle(bluetoothDevice.getName());
                ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setSubTextColor(
                        ContextCompat.getColor(getApplicationContext(), R.color.material_green_500));
            } else {
                ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setSubTitle(getString(R.string.rtk_toast_no_device));
                ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setSubTextColor(
                        ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
            }
            // Null and empty fileName both take the grey no-file branch, because TextUtils.isEmpty
            // treats null as empty.
            if (TextUtils.isEmpty(fileName)) {
                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTitle(R.string.text_no_file);
                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTextColor(
                        ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
            } else {
                // Besides displaying it, a non-empty name is written into the shared DfuConfig, so
                // startOtaProcess later sends the path last copied here.
                getDfuConfig().setFilePath(fileName);
                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTitle(fileName);
                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setSubTextColor(
                        ContextCompat.getColor(getApplicationContext(), R.color.material_green_500));
            }

            // Exactly one of stop or upload is visible: stop while a background update runs,
            // upload otherwise.
            boolean isProcessing = isOtaProcessing();
            if (isProcessing) {
                ((Button) findCachedViewById(ViewIds.btnStop)).setEnabled(true);
                ((Button) findCachedViewById(ViewIds.btnStop)).setVisibility(View.VISIBLE);
                ((Button) findCachedViewById(ViewIds.btnUpload)).setVisibility(View.GONE);
            } else {
                ((Button) findCachedViewById(ViewIds.btnStop)).setVisibility(View.GONE);
                ((Button) findCachedViewById(ViewIds.btnUpload)).setVisibility(View.VISIBLE);
                ((Button) findCachedViewById(ViewIds.btnUpload)).setEnabled(true);
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    /**
     * Prefers a paired device over scanning. If a paired device has the same address as
     * bluetoothDevice and no background update is running, it connects and returns. In every other
     * case, including no paired devices or no chosen device, it makes sure the scanner exists and
     * starts a scan.
     */
    @Override
    public void onTimeoutTick() {
        List pairedDevices = this.scannerPresenter.getPairedDevices();
        if (pairedDevices != null && pairedDevices.size() > 0) {
            Iterator iterator = pairedDevices.iterator();

            while (iterator.hasNext()) {
                ExtendedBluetoothDevice extendedDevice = (ExtendedBluetoothDevice) iterator.next();
                BluetoothDevice device = extendedDevice.getDevice();
                if (device != null && bluetoothDevice != null) {
                    // Matching is by address string only.
                    if (TextUtils.equals(bluetoothDevice.getAddress(), device.getAddress()))
                        if (!this.isOtaProcessing()) {
                            String message = LogUtil.startBuilder("banklink paired device:")
                                    .append(device.getAddress())
                                    .toString();
                            ZLogger.v(message);
                            // retry is passed as false; the override in this class does not read
                            // it.
                            this.connectRemoteDevice(device, false);
                            return;
                        }
                }
            }
        }

        this.initScanner();
        this.scannerPresenter.startScan();
    }

    /**
     * Records the device as the target and stops any running scan. It then writes the device
     * address into the shared DfuConfig and posts 3 to stateHandler. The device must be non-null,
     * because its address is read without a check.
     */
    @Override
    public void connectRemoteDevice(BluetoothDevice device, boolean retry) {
        bluetoothDevice = device;
        if (scannerPresenter != null) {
            scannerPresenter.stopScan();
        }

        DfuConfig dfuConfig = getDfuConfig();
        device = bluetoothDevice;
        dfuConfig.setAddress(device.getAddress());
        postMessage(stateHandler, 3);
    }

    /**
     * Builds new ScannerParams on every call with a 60000 ms scan period. It creates the presenter
     * only the first time and always pushes the new params to it, so repeated calls replace the
     * params instead of creating more presenters.
     */
    public final void initScanner() {
        ScannerParams scannerParams = new ScannerParams(17);
        scannerParams.setScanPeriod(60000);
        if (scannerPresenter == null) {
            scannerPresenter = new LeScannerPresenter(this, scannerParams, this.scannerCallback);
        }

        scannerPresenter.setScannerParams(scannerParams);
    }

    /**
     * Walks every running app process and returns true if any has exactly this name. The loop does
     * not stop at a match, so every process name is logged. A null ActivityManager yields false.
     */
    @Override
    public boolean isOtaProcessing() {
        boolean isProcessing = false;
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            Iterator iterator = am.getRunningAppProcesses().iterator();

            while (iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo app = (ActivityManager.RunningAppProcessInfo) iterator.next();
                String message = LogUtil.startBuilder("processName=")
                        .append(app.processName)
                        .toString();
                ZLogger.v(message);
                if (app.processName.equals("com.realsil.ota.function.RtkUpdateService")) {
                    isProcessing = true;
                }
            }
        }

        return isProcessing;
    }

    /**
     * Order matters here. Views and listeners are wired before the BLE check, which may finish the
     * activity. If it does, onCreate returns before the receiver is registered, and the try block
     * around unregisterReceiver in onDestroy absorbs the resulting failure.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ZLogger.v(true, "onCreate");
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_dfu_function_background);

        toolBar = (Toolbar) this.findViewById(R.id.toolbar_actionbar);
        toolBar.setTitle(R.string.text_function_test);
        toolBar.setSubtitle(R.string.text_function_test_background);
        this.setSupportActionBar(toolBar);
        if (this.getSupportActionBar() != null) {
            ActionBar actionBar = this.getSupportActionBar();

            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The same listener class is reused with a different integer for each target: 0 for
        // navigation, 1 for the device row and 2 for the stop button.
        toolBar.setNavigationOnClickListener(new BackgroundClickListener(0, this));
        ((MessageView) findCachedViewById(ViewIds.mMessageView)).setMessage(null);
        ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setOnClickListener(new BackgroundClickListener(1, this));
        ((Button) findCachedViewById(ViewIds.btnUpload)).setOnClickListener(new BackgroundStartClickListener(this));
        ((Button) findCachedViewById(ViewIds.btnStop)).setOnClickListener(new BackgroundClickListener(2, this));
        ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).setOnClickListener(new BackgroundToggleClickListener(this));
        this.isBLESupported();
        if (isFinishing()) {
            return;
        }
        // With Bluetooth off the user is sent to enable it; otherwise initialize runs now.
        if (!this.isBLEEnabled()) {
            this.redirect2EnableBT();
        } else {
            this.initialize();
        }

        // Only the three background OTA actions are received. From API 33 RECEIVER_NOT_EXPORTED
        // keeps out broadcasts sent by other apps.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_BACKGROUND_OTA_ERROR");
        intentFilter.addAction("ACTION_BACKGROUND_OTA_PROGRESS_CHANGED");
        intentFilter.addAction("ACTION_BACKGROUND_OTA_PROGRESS_STATE_CHANGED");
        // The receiver is an inner class, so it holds this activity until onDestroy unregisters
        // it.
        this.progressReceiver = this.new ProgressReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(this.progressReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(this.progressReceiver, intentFilter);
        }
        // The scanner is built last so it exists for onTimeoutTick and onPause; no scan starts
        // here.
        this.initScanner();
    }

    /**
     * Releases the scanner, then unregisters the receiver. Unregistering throws if onCreate
     * returned before registering, and that exception is only printed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.scannerPresenter != null) {
            this.scannerPresenter.onDestroy();
        }

        try {
            this.unregisterReceiver(this.progressReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stops scanning whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        if (this.scannerPresenter != null) {
            this.scannerPresenter.stopScan();
        }

        super.onPause();
    }

    /**
     * Does nothing without a chosen device. Otherwise it restarts the log and fills the shared
     * DfuConfig with the address and each DFU option read from SettingsHelper. It then broadcasts
     * the config as the DFU_CONFIG extra so the update runs outside this screen, with results
     * returning through ProgressReceiver. The file path in the config is whatever refresh last
     * copied from fileName.
     */
    @Override
    public void startOtaProcess() {
        if (bluetoothDevice == null) {
            return;
        }
        WriteLog.getInstance().restartLog();
        DfuConfig dfuConfig = getDfuConfig();
        dfuConfig.setAddress(bluetoothDevice.getAddress());
        dfuConfig = getDfuConfig();
        SettingsHelper settingsHelper = SettingsHelper.Companion.getInstance();

        dfuConfig.setBreakpointResumeEnabled(settingsHelper.isDfuBreakpointResumeEnabled());
        dfuConfig = getDfuConfig();
        settingsHelper = SettingsHelper.Companion.getInstance();

        dfuConfig.setAutomaticActiveEnabled(settingsHelper.isDfuAutomaticActiveEnabled());
        dfuConfig = getDfuConfig();
        settingsHelper = SettingsHelper.Companion.getInstance();

        dfuConfig.setBatteryCheckEnabled(settingsHelper.isDfuBatteryCheckEnabled());
        dfuConfig = getDfuConfig();
        settingsHelper = SettingsHelper.Companion.getInstance();

        dfuConfig.setLowBatteryThreshold(settingsHelper.getDfuLowBatteryThreshold());
        dfuConfig = getDfuConfig();
        settingsHelper = SettingsHelper.Companion.getInstance();

        dfuConfig.setBatteryLevelFormat(settingsHelper.getDfuBatteryLevelFormat());
        dfuConfig = getDfuConfig();
        settingsHelper = SettingsHelper.Companion.getInstance();

        dfuConfig.setVersionCheckEnabled(settingsHelper.isDfuVersionCheckEnabled());
        dfuConfig = getDfuConfig();
        settingsHelper = SettingsHelper.Companion.getInstance();

        dfuConfig.setVersionCheckMode(settingsHelper.getDfuVersionCheckMode());
        dfuConfig = getDfuConfig();
        settingsHelper = SettingsHelper.Companion.getInstance();

        dfuConfig.setIcCheckEnabled(settingsHelper.isDfuChipTypeCheckEnabled());
        dfuConfig = getDfuConfig();
        settingsHelper = SettingsHelper.Companion.getInstance();

        dfuConfig.setSectionSizeCheckEnabled(settingsHelper.isDfuImageSectionSizeCheckEnabled());
        dfuConfig = getDfuConfig();
        settingsHelper = SettingsHelper.Companion.getInstance();

        dfuConfig.setThroughputEnabled(settingsHelper.isDfuThroughputEnabled());
        dfuConfig = getDfuConfig();
        settingsHelper = SettingsHelper.Companion.getInstance();

        dfuConfig.setMtuUpdateEnabled(settingsHelper.isDfuMtuUpdateEnabled());
        dfuConfig = getDfuConfig();
        settingsHelper = SettingsHelper.Companion.getInstance();

        dfuConfig.setConParamUpdateLatencyEnabled(settingsHelper.isDfuConnectionParameterLatencyEnabled());
        Intent otaIntent = new Intent();
        otaIntent.putExtra("DFU_CONFIG", getDfuConfig());
        // From API 26, most implicit broadcasts are no longer delivered to manifest-declared
        // receivers, so the intent names the receiver component explicitly. Older versions only
        // restrict it to the package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            otaIntent.setAction("rtk_ACTION_START_OTA");
            otaIntent.setComponent(new ComponentName("com.realsil.ota", "com.realsil.ota.function.RtkOtaReceiver"));
        } else {
            otaIntent.setAction("rtk_ACTION_START_OTA");
            otaIntent.setPackage("com.realsil.ota");
        }

        this.sendBroadcast(otaIntent);
    }

    /**
     * Lazily fills the inherited dfuAdapter field with the GattDfuAdapter instance for this
     * context and returns it.
     */
    @Override
    public BluetoothDfuAdapter getDfuAdapter() {
        if (dfuAdapter == null) {
            dfuAdapter = GattDfuAdapter.getInstance(this);
        }

        return (GattDfuAdapter) dfuAdapter;
    }

    /**
     * Caches findViewById results by id. A lookup that returns null is stored as null, so the next
     * call for that id searches the layout again.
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

    @Override
    public int getSettingsIndicator() {
        return 3;
    }

    /**
     * Maps each of the three registered actions to the matching UiUpdateRunnable kind and ignores
     * any other action. onReceive already runs on the main thread for this registration, so
     * runOnUiThread runs the runnable at once.
     */
    public final class ProgressReceiver extends BroadcastReceiver {
        // Outer activity, read by UiUpdateRunnable
        final BackgroundDfuActivity activity = BackgroundDfuActivity.this;

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            ZLogger.w(true, action);
            if ("ACTION_BACKGROUND_OTA_PROGRESS_STATE_CHANGED".equals(action)) {
                BackgroundDfuActivity.this.runOnUiThread(new UiUpdateRunnable(0, this, intent));
            } else if ("ACTION_BACKGROUND_OTA_ERROR".equals(action)) {
                BackgroundDfuActivity.this.runOnUiThread(new UiUpdateRunnable(1, this, intent));
            } else if ("ACTION_BACKGROUND_OTA_PROGRESS_CHANGED".equals(action)) {
                BackgroundDfuActivity.this.runOnUiThread(new UiUpdateRunnable(2, this, intent));
            }

        }
    }
}
