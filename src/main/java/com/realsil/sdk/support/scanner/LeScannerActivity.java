/*
 * Runs a Bluetooth LE scan screen. onCreate reads scan parameters, a filter flag and a title from
 * the launching intent, then builds a LeScannerPresenter with a scanner callback and sets up a
 * device list backed by ScannerDeviceAdapter. onResume starts scanning and onPause stops it;
 * before a scan, startScanning fills the list with paired devices, or sends the user to enable
 * Bluetooth instead. Scanner callbacks post their work to the UI thread, while a location-mode
 * receiver and a main-looper handler show or hide a tip asking for location. The filter settings
 * screen returns through onActivityResult, which passes the re-read preferences to the presenter.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.LayoutResources;
import app.res.MenuRes;
import app.res.ResourceIds;
import app.res.StringRes;
import app.scan.LeScanDeviceTask;
import app.scan.LeScanPairedTask;
import app.scan.LeScanRefreshTask;
import app.scan.LeScanResultListener;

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

import settings.ScanSettingsPrefs;

import java.util.ArrayList;
import java.util.UUID;

public final class LeScannerActivity extends BaseActivity {
    public ScannerDeviceAdapter deviceAdapter;
    public TextView locationTipView;
    public RecyclerView devicesList;
    public Toolbar toolbar;
    /**
     * While true, each scanner callback below returns without posting any UI work.
     */
    public boolean stopped = false;
    private static final int MSG_LOCATION_DISABLED = 1;
    private static final int MSG_LOCATION_ENABLED = 2;
    /**
     * Written in onCreate and cleared in onDestroy; the receiver is registered after the handler
     * is created and unregistered before it is cleared, so it only sends to a live handler.
     */
    public volatile ScannerHandler handler;
    /**
     * Comes from the SCAN_FILTER extra and controls three things: applyScanParams in onCreate, the
     * filter menu item's visibility and re-applying filters on return from the filter screen.
     */
    public boolean scanFilterEnabled;
    public LeScannerPresenter presenter;
    @Keep
    public ScannerParams mScannerParams;

    /**
     * Bound to the main looper, so location messages from the receiver change the tip view on the
     * UI thread.
     */
    public class ScannerHandler extends Handler {

        public ScannerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOCATION_ENABLED:
                    locationTipView.setVisibility(View.GONE);
                    break;
                case MSG_LOCATION_DISABLED:
                    locationTipView.setVisibility(View.VISIBLE);
                    break;
                default:
                    ZLogger.e("received an unkown message : " + msg.what);
                    break;

            }
        }
    }


    /**
     * Reacts only to location mode changes. When hasActiveDisplay is false nothing is sent, so the
     * tip keeps its old state until a later change arrives while the screen is displayed.
     */
    public BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LocationManager.MODE_CHANGED_ACTION.equals(action)) {
                boolean isLocationEnabled = isLocationEnabled();
                if (!hasActiveDisplay()) {
                    //do nothing
                } else if (isLocationEnabled) {
                    handler.sendEmptyMessage(MSG_LOCATION_ENABLED);
                } else {
                    handler.sendEmptyMessage(MSG_LOCATION_DISABLED);
                }
            }
        }
    };

    public static final int initialState = 0;

    /**
     * Each callback hands its UI work to runOnUiThread, which runs the task at once when already
     * on the main thread and queues it there otherwise.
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
                runOnUiThread(new LeScanDeviceTask(LeScannerActivity.this, device));
            }
        }

        @Override
        public void onAutoScanTrigger() {
            super.onAutoScanTrigger();
            if (stopped) {
                return;
            }
            runOnUiThread(new LeScanPairedTask(LeScannerActivity.this));
        }

        @Override
        public void onScanStateChanged(int state) {
            super.onScanStateChanged(state);
            if (stopped) {
                return;
            }

            runOnUiThread(new LeScanRefreshTask(LeScannerActivity.this));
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

        // The filter list is rebuilt on each call, so it replaces earlier filters rather than
        // adding to them. Example: name "Foo", no address, HOGP off and no UUID gives one filter
        // matching that name, and the address filter is set to null.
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

        // This first entry is added only when name or address is set.
        if (!TextUtils.isEmpty(ScanSettingsPrefs.instance.getScanFilterName())
                || !TextUtils.isEmpty(ScanSettingsPrefs.instance.getScanFilterAddress())) {
            scanFilters.add(scanFilterBuilder.build());
        }

        // The HOGP service filter is its own entry, so with a name also set the list holds two
        // filters.
        if (ScanSettingsPrefs.instance.isHogpServiceEnabled()) {
            scanFilters.add(new CompatScanFilter.Builder().setServiceUuid(BluetoothUuid.HOGP).build());
        }

        //Service UUID filter
        try {
            if (ScanSettingsPrefs.instance.getScanFilterUuid() != null) {
                UUID filterUUID = UUID.fromString(ScanSettingsPrefs.instance.getScanFilterUuid());
                if (filterUUID != null) {
                    scanFilters.add(new CompatScanFilter.Builder().setServiceUuid(new ParcelUuid(filterUUID)).build());
                }
            }
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }

        // With no name, address, HOGP or UUID set, an empty list is stored.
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

        // Paired devices go into the list before scanning starts, so they show before any scan
        // result arrives.
        deviceAdapter.setDevices(presenter.getPairedDevices());
        presenter.scanDevice(true);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        switch (requestCode) {
            // 37 is the request code used when opening the filter settings screen; the saved
            // filter preferences are read again and passed to the presenter.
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

        locationTipView = findViewById(ResourceIds.tvLocationTip);
        // Tapping the tip opens the system location settings; if starting that screen fails, the
        // error is caught and logged.
        locationTipView.setOnClickListener(new View.OnClickListener() {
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

        devicesList = (RecyclerView) findViewById(ResourceIds.devices_list);

        if (null == mScannerParams) {
            ZLogger.v("create new ScannerParams");
            mScannerParams = new ScannerParams();
        }

        // Filters are applied before the presenter is built, so it starts with them.
        if (scanFilterEnabled) {
            applyScanParams();
        }

        presenter = new LeScannerPresenter(this, mScannerParams, scannerCallback);
        if (!presenter.isBluetoothSupported()) {
            ZLogger.w("This device do not support Bluetooth");
            new AlertDialog.Builder(this)
                    .setMessage("This device do not support Bluetooth")
                    .create()
                    .show();
            finish();
        }

        // The handler must exist before the receiver is registered below, because a broadcast
        // sends straight to it.
        handler = new ScannerHandler(getMainLooper());
        // Sets the tip's first state here; later changes come only through the receiver.
        if (isLocationEnabled()) {
            locationTipView.setVisibility(View.GONE);
        } else {
            locationTipView.setVisibility(View.VISIBLE);
        }

        IntentFilter bluetoothFilter = new IntentFilter(LocationManager.MODE_CHANGED_ACTION);
        registerReceiver(locationReceiver, bluetoothFilter);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        devicesList.setLayoutManager(layoutManager);
        // setHasFixedSize lets RecyclerView skip re-measuring itself when only the item contents
        // change.
        devicesList.setHasFixedSize(true);
        //add the line splitter
        devicesList.addItemDecoration(new LineItemDecoration(this, LinearLayoutManager.VERTICAL, 8));

        // The adapter is created here, before onResume calls startScanning, which writes paired
        // devices into it.
        deviceAdapter = new ScannerDeviceAdapter(this, new LeScanResultListener(this));
        devicesList.setAdapter(deviceAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(MenuRes.rtksdk_menu_scanner, menu);
        menu.findItem(ResourceIds.menu_scan_filter).setVisible(scanFilterEnabled);
        // The menu mirrors scan state: while scanning, the stop item and a progress view are
        // shown; otherwise, the scan item. It changes only when the menu is created or
        // invalidated.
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
        // If unregistering the receiver fails, the error is logged and the rest of the cleanup
        // still runs.
        try {
            unregisterReceiver(locationReceiver);
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
        if (null != presenter) {
            presenter.onDestroy();
        }

        // Pending tip messages are removed before the handler is cleared, so none run after
        // destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            // The scan is stopped before going back, so it does not keep running after leaving.
            presenter.scanDevice(false);
            onBackPressed();
        } else if (id == ResourceIds.menu_scan) {
            startScanning();
        } else if (id == ResourceIds.menu_stop) {
            presenter.scanDevice(false);
        } else if (id == ResourceIds.menu_scan_filter) {
            // Open the screen with filter settings
            final Intent intent = new Intent(this, SettingsActivity.class);
            intent.setAction("rtk.action.settings.BT_SCAN_FILTER");
            startActivityForResult(intent, 37);
        } else if (id == ResourceIds.menu_scan_unbond_alldevices) {
            // Unbonding runs on a new thread instead of the UI thread.
            new Thread(new UnbondAllDevicesTask()).start();
        }
        return true;
    }

    @Override
    public void onPause() {
        // stop scanner if it is still scanning
        presenter.scanDevice(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scanning restarts on every resume, pairing with the stop in onPause.
        startScanning();
    }
}
