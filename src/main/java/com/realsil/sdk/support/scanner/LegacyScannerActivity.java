/*
 * Runs a Bluetooth scan screen with the same flow as the LE scanner, but uses a
 * BrEdrScannerPresenter driven by startScan and stopScan and has no location tip or receiver.
 * onCreate reads scan parameters, the filter flag and a title from the launching intent, then
 * builds the presenter with a callback that posts list updates to the UI thread and sets up the
 * device list. onResume fills in paired devices and starts scanning, and onPause stops it. The
 * filter settings screen returns through onActivityResult, which re-applies preferences to the
 * presenter.
 */
package com.realsil.sdk.support.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.LayoutResources;
import app.res.MenuRes;
import app.res.ResourceIds;
import app.res.StringRes;
import app.scan.LegacyScanDeviceTask;
import app.scan.LegacyScanPairedTask;
import app.scan.LegacyScanRefreshTask;
import app.scan.LegacyScanResultListener;

import com.realsil.sdk.core.bluetooth.scanner.BrEdrScannerPresenter;
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.bluetooth.scanner.compat.CompatScanFilter;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.settings.SettingsActivity;
import com.realsil.sdk.support.view.LineItemDecoration;

import settings.ScanSettingsPrefs;

import java.util.ArrayList;

public final class LegacyScannerActivity extends BaseActivity {
    public ScannerDeviceAdapter deviceAdapter;
    public RecyclerView devicesList;
    public Toolbar toolbar;
    /**
     * While true, each scanner callback below returns without posting any UI work.
     */
    public boolean stopped = false;
    /**
     * Comes from the SCAN_FILTER extra and controls applyScanParams in onCreate, the filter menu
     * item and re-applying filters on return from the filter screen.
     */
    public boolean scanFilterEnabled;
    public BrEdrScannerPresenter presenter;
    @Keep
    public ScannerParams mScannerParams;

    /**
     * Each callback hands its UI work to runOnUiThread, which runs the task at once on the main
     * thread or queues it there from another thread.
     */
    public ScannerCallback scannerCallback = new ScannerCallback() {
        @Override
        public void onNewDevice(final ExtendedBluetoothDevice device) {
            super.onNewDevice(device);
            if (stopped) {
                return;
            }
            // New devices are forwarded only while the presenter reports an active scan, so
            // results arriving after a stop are dropped.
            if (null != presenter && presenter.isScanning()) {
                runOnUiThread(new LegacyScanDeviceTask(LegacyScannerActivity.this, device));
            }
        }

        @Override
        public void onAutoScanTrigger() {
            super.onAutoScanTrigger();
            if (stopped) {
                return;
            }
            runOnUiThread(new LegacyScanPairedTask(LegacyScannerActivity.this));
        }

        @Override
        public void onScanStateChanged(int state) {
            super.onScanStateChanged(state);
            if (stopped) {
                return;
            }

            runOnUiThread(new LegacyScanRefreshTask(LegacyScannerActivity.this));
        }
    };

    /**
     * Add/update scanner filter
     */
    public final void applyScanParams() {
        // Without a params object there is nothing to update, so preferences are not read at all.
        if (null == mScannerParams) {
            return;
        }

        mScannerParams.setConnectable(ScanSettingsPrefs.instance.isConnectable());
        mScannerParams.setNameNullable(ScanSettingsPrefs.instance.isNameNullable());
        mScannerParams.setRssiFilter(ScanSettingsPrefs.instance.getRssiFilter());
        mScannerParams.setScanMechanism(ScanSettingsPrefs.instance.getBtScanMechanism());

        //Local Name
        mScannerParams.setNameFilter(ScanSettingsPrefs.instance.getScanFilterName());

        // The list is rebuilt on each call and, unlike the LE screen, always holds exactly one
        // filter, with no HOGP or UUID entries. Example: with both name and address empty, the
        // single filter comes from an empty builder and the address filter is set to null.
        ArrayList<CompatScanFilter> scanFilters = new ArrayList<>();
        CompatScanFilter.Builder scanFilterBuilder = new CompatScanFilter.Builder();
        if (!TextUtils.isEmpty(ScanSettingsPrefs.instance.getScanFilterName())) {
            scanFilterBuilder.setDeviceName(ScanSettingsPrefs.instance.getScanFilterName());
        }
        //BT scan filter by address
        if (!TextUtils.isEmpty(ScanSettingsPrefs.instance.getScanFilterAddress())) {
            // The address is upper-cased for both the parameter filter and the scan filter, so
            // input in either case is stored the same way.
            mScannerParams.setAddressFilter(ScanSettingsPrefs.instance.getScanFilterAddress().toUpperCase());
            scanFilterBuilder.setDeviceAddress(ScanSettingsPrefs.instance.getScanFilterAddress().toUpperCase());
        } else {
            mScannerParams.setAddressFilter(null);
        }

        scanFilters.add(scanFilterBuilder.build());

        mScannerParams.setScanFilters(scanFilters);
    }

    /**
     * Synchronized on the activity instance; called from onResume and from the scan menu item.
     */
    public synchronized void startScanning() {
        // With Bluetooth off no scan starts; the user is sent to enable it, and the next onResume
        // calls this method again.
        if (!presenter.isBluetoothEnabled() && !presenter.isBluetoothEnabled()) {
            //bluetooth is off, start to enable bt
            redirect2EnableBT();
            return;
        }

        // Paired devices go into the list before startScan, so they show before any scan result
        // arrives.
        deviceAdapter.setDevices(presenter.getPairedDevices());
        presenter.startScan();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        switch (requestCode) {
            // 37 is the request code used when opening the filter settings screen; the saved
            // preferences are read again and passed to the presenter.
            case 37:
                if (scanFilterEnabled) {
                    applyScanParams();
                    presenter.setScannerParams(mScannerParams);
                }
                break;
            // 35 is handled as the result of the Bluetooth-enable request; if the user refuses, a
            // toast is shown and the screen closes.
            case 35:
                //bluetooth
                if (resultCode == Activity.RESULT_OK) {
                    showShortToast(StringRes.rtksdk_toast_bt_enable);

                } else {
                    showShortToast(StringRes.rtksdk_toast_bt_not_enable);
                    //finish current activity
                    finish();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutResources.rtk_support_activity_scanner);

        final Intent extras = getIntent();
        String title = null;
        if (extras != null) {
            // Each extra is optional: missing params are created below, SCAN_FILTER defaults to
            // false, and a missing title leaves the toolbar without one.
            mScannerParams = extras.getParcelableExtra("scannerParams");
            scanFilterEnabled = extras.getBooleanExtra("SCAN_FILTER", false);
            title = extras.getStringExtra("title");
        }
        toolbar = findViewById(ResourceIds.toolbar_actionbar);
        if (toolbar != null) {
            toolbar.setTitle(title);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        devicesList = (RecyclerView) findViewById(ResourceIds.devices_list);

        if (null == mScannerParams) {
            ZLogger.v("create new ScannerParams");
            mScannerParams = new ScannerParams();
        }

        // Filters are applied before the presenter is built, so it starts with them.
        if (scanFilterEnabled) {
            applyScanParams();
        }

        presenter = new BrEdrScannerPresenter(this, mScannerParams, scannerCallback);
        if (!presenter.isBluetoothSupported()) {
            ZLogger.w("This device do not support Bluetooth");
            new AlertDialog.Builder(this)
                    .setMessage("This device do not support Bluetooth")
                    .create()
                    .show();
            finish();
        }

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        devicesList.setLayoutManager(layoutManager);
        devicesList.setHasFixedSize(true);
        //add the line splitter
        devicesList.addItemDecoration(new LineItemDecoration(this, LinearLayoutManager.VERTICAL, 8));

        // The adapter is created here, before onResume calls startScanning, which writes paired
        // devices into it.
        deviceAdapter = new ScannerDeviceAdapter(this, new LegacyScanResultListener(this));
        devicesList.setAdapter(deviceAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(MenuRes.rtksdk_menu_scanner, menu);
        menu.findItem(ResourceIds.menu_scan_filter).setVisible(scanFilterEnabled);
        // The menu mirrors scan state: while scanning, the stop item and a progress view are
        // shown; otherwise, the scan item.
        if (!presenter.isScanning()) {
            menu.findItem(ResourceIds.menu_stop).setVisible(false);
            menu.findItem(ResourceIds.menu_scan).setVisible(true);
            menu.findItem(ResourceIds.menu_refresh).setActionView(null);
        } else {
            menu.findItem(ResourceIds.menu_stop).setVisible(true);
            menu.findItem(ResourceIds.menu_scan).setVisible(false);
            menu.findItem(ResourceIds.menu_refresh).setActionView(
                    LayoutResources.actionbar_indeterminate_progress);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This screen has no receiver or handler, so only the presenter is released.
        if (null != presenter) {
            presenter.onDestroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            // The scan is stopped before going back, so it does not keep running after leaving.
            presenter.stopScan();
            onBackPressed();
        } else if (id == ResourceIds.menu_scan) {
            startScanning();
        } else if (id == ResourceIds.menu_stop) {
            presenter.stopScan();
        } else if (id == ResourceIds.menu_scan_filter) {
            // Open the screen with filter settings
            final Intent intent = new Intent(this, SettingsActivity.class);
            intent.setAction("rtk.action.settings.BT_SCAN_FILTER");
            startActivityForResult(intent, 37);
        } else if (id == ResourceIds.menu_scan_unbond_alldevices) {
            // Unbonding runs on a new thread instead of the UI thread.
            new Thread(new LegacyUnbondAllDevicesTask()).start();
        }
        return true;
    }

    @Override
    public void onPause() {
        // stop scanner if it is still scanning
        presenter.stopScan();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scanning restarts on every resume, pairing with stopScan in onPause.
        startScanning();
    }
}
