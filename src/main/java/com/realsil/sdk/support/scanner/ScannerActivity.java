/*
 * Shows a live list of Bluetooth LE devices and drives a LeScannerPresenter built from
 * ScannerParams, which come from the launching intent or are created fresh. When the SCAN_FILTER
 * extra is set, applyScanSettings copies the saved scan preferences into those params. It does
 * this once at creation and again each time the filter settings screen returns. Scanning starts in
 * onResume through startScan, which first reloads the paired devices into the adapter, and it
 * stops in onPause, from the Stop menu item or on Up. Presenter callbacks post scan tasks to the
 * UI thread, while a location-mode receiver and UiHandler show or hide the location tip.
 */
package com.realsil.sdk.support.scanner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.LeScannerPresenter;
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.bluetooth.scanner.compat.CompatScanFilter;
import com.realsil.sdk.core.bluetooth.utils.BluetoothUuid;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.settings.SettingsActivity;
import com.realsil.sdk.support.view.LineItemDecoration;

import app.res.LayoutResources;
import app.res.MenuRes;
import app.res.ResourceIds;
import app.res.StringRes;

import java.util.ArrayList;
import java.util.UUID;

import app.util2.LogUtil;

import app.scan.ScanPairedTask;
import app.scan.ScanRefreshTask;
import app.scan.ScanDeviceTask;
import app.scan.ScanResultListener;

import settings.ScanSettingsPrefs;

public final class ScannerActivity extends BaseActivity {
    public static final int defaultState = 0;
    /**
     * Main-looper handler that toggles the location tip: message 1 shows it and message 2 hides
     * it. It is nulled in onDestroy after its pending messages are removed.
     */
    public volatile UiHandler uiHandler;
    public Toolbar toolbar;
    public TextView locationTip;
    /**
     * The scanner callbacks post UI work only while this is false.
     */
    public boolean finished = false;
    public RecyclerView devicesRecyclerView;
    public ScannerDeviceAdapter deviceAdapter;
    /**
     * Read from the SCAN_FILTER extra, default false. It decides whether saved scan settings are
     * applied and whether the filter menu item is shown.
     */
    public boolean scanFilterEnabled;
    @Keep
    public ScannerParams mScannerParams;
    public LeScannerPresenter scannerPresenter;

    /**
     * Forwards location on/off changes to uiHandler. It is registered in onCreate only after
     * uiHandler exists, and unregistered in onDestroy.
     */
    public BroadcastReceiver locationModeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (LocationManager.MODE_CHANGED_ACTION.equals(intent.getAction())) {
                boolean enabled = isLocationEnabled();
                if (hasActiveDisplay()) {
                    if (enabled) {
                        uiHandler.sendEmptyMessage(2);
                    } else {
                        uiHandler.sendEmptyMessage(1);
                    }
                }
            }
        }
    };

    /**
     * Copies saved scan preferences into mScannerParams and rebuilds its filter list. The list can
     * hold one name/address filter, one HOGP service filter and one custom service UUID filter,
     * each added only when its setting is present. Does nothing while mScannerParams is null.
     */
    public final void applyScanSettings() {

        if (mScannerParams == null) {
            return;
        }
        mScannerParams.setConnectable(ScanSettingsPrefs.instance.isConnectable());
        mScannerParams.setNameNullable(ScanSettingsPrefs.instance.isNameNullable());
        mScannerParams.setRssiFilter(ScanSettingsPrefs.instance.getRssiFilter());
        mScannerParams.setScanMechanism(ScanSettingsPrefs.instance.getBtScanMechanism());
        mScannerParams.setNameFilter(ScanSettingsPrefs.instance.getScanFilterName());
        // The first filter holds the name and address. It is added only when one of them is set.
        ArrayList<CompatScanFilter> scanFilters = new ArrayList<>();
        CompatScanFilter.Builder builder = new CompatScanFilter.Builder();
        if (!TextUtils.isEmpty(ScanSettingsPrefs.instance.getScanFilterName())) {
            builder.setDeviceName(ScanSettingsPrefs.instance.getScanFilterName());
        }
        if (!TextUtils.isEmpty(ScanSettingsPrefs.instance.getScanFilterAddress())) {
            // The address is upper-cased for both the address filter and the scan filter. An empty
            // address clears any address filter left from an earlier call.
            mScannerParams.setAddressFilter(ScanSettingsPrefs.instance.getScanFilterAddress().toUpperCase());
            builder.setDeviceAddress(ScanSettingsPrefs.instance.getScanFilterAddress().toUpperCase());
        } else {
            mScannerParams.setAddressFilter(null);
        }
        if (!TextUtils.isEmpty(ScanSettingsPrefs.instance.getScanFilterName())
                || !TextUtils.isEmpty(ScanSettingsPrefs.instance.getScanFilterAddress())) {
            scanFilters.add(builder.build());
        }
        if (ScanSettingsPrefs.instance.isHogpServiceEnabled()) {
            scanFilters.add(new CompatScanFilter.Builder().setServiceUuid(BluetoothUuid.HOGP).build());
        }

        // A malformed UUID string makes UUID.fromString throw. The error is only logged, and the
        // filters built so far are still applied below.
        try {
            if (ScanSettingsPrefs.instance.getScanFilterUuid() != null) {
                UUID targetAdvServiceUUID = UUID.fromString(ScanSettingsPrefs.instance.getScanFilterUuid());
                if (targetAdvServiceUUID != null) {
                    scanFilters.add(new CompatScanFilter.Builder().setServiceUuid(new ParcelUuid(targetAdvServiceUUID)).build());
                }
            }
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }

        // Replaces the whole filter list, so a setting cleared in preferences drops its filter. An
        // empty list is set when nothing is configured.
        mScannerParams.setScanFilters(scanFilters);
    }

    /**
     * Receives presenter events and hands each one to a task run through runOnUiThread, so that
     * the tasks, not this callback, touch the views.
     */
    public ScannerCallback scannerCallback = new ScannerCallback() {
        @Override
        public void onAutoScanTrigger() {
            super.onAutoScanTrigger();

            if (!finished) {
                runOnUiThread(new ScanPairedTask(ScannerActivity.this));
            }
        }

        @Override
        public void onNewDevice(ExtendedBluetoothDevice device) {
            super.onNewDevice(device);

            // New devices are dropped unless a scan is in progress, so results arriving after
            // scanDevice(false) do not reach the list.
            if (!finished && scannerPresenter != null && scannerPresenter.isScanning()) {
                runOnUiThread(new ScanDeviceTask(ScannerActivity.this, device));
            }
        }

        @Override
        public void onScanStateChanged(int state) {
            super.onScanStateChanged(state);

            if (!finished) {
                runOnUiThread(new ScanRefreshTask(ScannerActivity.this));
            }
        }
    };

    /**
     * Called from onResume and the Scan menu item. If Bluetooth is off, it calls redirect2EnableBT
     * and returns without scanning. Otherwise the adapter is reset to the paired devices before
     * the scan starts, which clears results from an earlier scan.
     */
    public synchronized void startScan() {

        if (!scannerPresenter.isBluetoothEnabled()) {
            if (!scannerPresenter.isBluetoothEnabled()) {
                redirect2EnableBT();
                return;
            }
        }

        deviceAdapter.setDevices(scannerPresenter.getPairedDevices());
        scannerPresenter.scanDevice(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // For request 35, a non-OK result shows a toast and closes the scanner. Request 37 returns
        // from the filter settings screen started in onOptionsItemSelected; the new preferences
        // are reapplied and handed to the presenter with setScannerParams.
        switch (requestCode) {
            case 35:
                if (resultCode == Activity.RESULT_OK) {
                    showShortToast(StringRes.rtksdk_toast_bt_enable);
                } else {
                    showShortToast(StringRes.rtksdk_toast_bt_not_enable);
                    finish();
                }
                break;
            case 37: {
                if (scanFilterEnabled) {
                    applyScanSettings();
                    scannerPresenter.setScannerParams(mScannerParams);
                }
                break;
            }
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.rtk_support_activity_scanner);
        Intent intent = getIntent();
        String title = null;

        if (intent != null) {
            // Params, the filter flag and the toolbar title come from the 'scannerParams',
            // 'SCAN_FILTER' and 'title' extras. Missing params are created further down.
            mScannerParams = intent.getParcelableExtra("scannerParams");
            scanFilterEnabled = intent.getBooleanExtra("SCAN_FILTER", false);
            title = intent.getStringExtra("title");
        }

        toolbar = findViewById(ResourceIds.toolbar_actionbar);
        if (toolbar != null) {
            toolbar.setTitle(title);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        locationTip = findViewById(ResourceIds.tvLocationTip);
        // Tapping the tip opens the system location settings. If that activity cannot be started,
        // the error is only logged.
        locationTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                } catch (Exception e) {
                    ZLogger.e(e.toString());
                }
            }
        });
        devicesRecyclerView = findViewById(ResourceIds.devices_list);

        // The params must exist before applyScanSettings runs and before the presenter is built,
        // because the presenter is given this object.
        if (mScannerParams == null) {
            ZLogger.v("create new ScannerParams");
            mScannerParams = new ScannerParams();
        }

        if (scanFilterEnabled) {
            applyScanSettings();
        }

        // The presenter gets the possibly filtered params and the callback. Without Bluetooth
        // support, a dialog is shown and finish is called, and the remaining setup in this method
        // still runs.
        scannerPresenter = new LeScannerPresenter(this, mScannerParams, scannerCallback);
        if (!scannerPresenter.isBluetoothSupported()) {
            ZLogger.w("This device do not support Bluetooth");
            new AlertDialog.Builder(this).setMessage("This device do not support Bluetooth").create().show();
            finish();
        }

        // uiHandler is created before the receiver is registered because onReceive posts to it.
        // The tip's first state comes from the current location setting.
        uiHandler = new UiHandler(getMainLooper());
        if (isLocationEnabled()) {
            locationTip.setVisibility(View.GONE);
        } else {
            locationTip.setVisibility(View.VISIBLE);
        }

        IntentFilter filter = new IntentFilter(LocationManager.MODE_CHANGED_ACTION);
        registerReceiver(locationModeReceiver, filter);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        devicesRecyclerView.setLayoutManager(layoutManager);
        devicesRecyclerView.setHasFixedSize(true);
        devicesRecyclerView.addItemDecoration(new LineItemDecoration(this, RecyclerView.VERTICAL, 8));
        // Device row clicks go to a ScanResultListener built with this activity.
        deviceAdapter = new ScannerDeviceAdapter(this, new ScanResultListener(this));
        devicesRecyclerView.setAdapter(deviceAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu reflects the scan state. While scanning, Stop is shown and Refresh shows a
        // progress action view; otherwise Scan is shown. The filter item is shown only when
        // SCAN_FILTER was set.
        getMenuInflater().inflate(MenuRes.rtksdk_menu_scanner, menu);
        MenuItem pairDeviceFilterItem = menu.findItem(ResourceIds.menu_scan_filter);
        pairDeviceFilterItem.setVisible(scanFilterEnabled);
        if (!scannerPresenter.isScanning()) {
            menu.findItem(ResourceIds.menu_stop).setVisible(false);
            menu.findItem(ResourceIds.menu_scan).setVisible(true);
            menu.findItem(ResourceIds.menu_refresh).setActionView(null);
        } else {
            menu.findItem(ResourceIds.menu_stop).setVisible(true);
            menu.findItem(ResourceIds.menu_scan).setVisible(false);
            menu.findItem(ResourceIds.menu_refresh).setActionView(LayoutResources.actionbar_indeterminate_progress);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {

        // unregisterReceiver throws if the receiver is not registered, so the call is guarded and
        // the error logged. Afterwards the presenter is destroyed, and pending tip messages are
        // dropped.
        super.onDestroy();
        // Unregister broadcast listeners
        try {
            unregisterReceiver(locationModeReceiver);
        } catch (Exception e) {
            ZLogger.d(true, e.toString());
        }

        if (scannerPresenter != null) {
            scannerPresenter.onDestroy();
        }

        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up stops the scan before leaving through onBackPressed.
            scannerPresenter.scanDevice(false);
            // Respond to the action bar's Up/Home button
            onBackPressed();
        } else if (id == ResourceIds.menu_scan) {
            startScan();
        } else if (id == ResourceIds.menu_stop) {
            scannerPresenter.scanDevice(false);
        } else if (id == ResourceIds.menu_scan_filter) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.setAction("rtk.action.settings.BT_SCAN_FILTER");
            // The result for code 37 is handled in onActivityResult, which reapplies the filter
            // settings.
            startActivityForResult(intent, 37);
        } else if (id == ResourceIds.menu_scan_unbond_alldevices) {
            // Unbonding runs on a new thread rather than on the UI thread.
            new Thread(new UnbondAllTask()).start();
        }
        return true;
    }

    @Override
    public void onPause() {
        // Scanning stops whenever the screen is paused and restarts in onResume through startScan.
        scannerPresenter.scanDevice(false);
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        startScan();
    }

    public class UiHandler extends Handler {
        public UiHandler(Looper looper) {
            super(looper);
        }

        /**
         * Messages come from locationModeReceiver. Any other what value is logged as an error.
         */
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    locationTip.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    locationTip.setVisibility(View.GONE);
                    break;
                default:
                    Log.e("ScannerActivity",
                            LogUtil
                                    .startBuilder("received an unkown message : ")
                                    .append(msg.what)
                                    .toString());
                    break;
            }
        }
    }
}
