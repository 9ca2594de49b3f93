/*
 * Drives a screen that connects to a device picked from a scanner, reads its information and dumps
 * selected data from it, showing progress and results. Device choice and connection go through
 * selectTargetDevice and connectRemoteDevice, which hands connect parameters to the DumpManager.
 * DumpManager reports back through dumpManagerCallback, whose handlers post every view change to
 * the UI thread and switch the upload and stop buttons between shown and hidden. Views are read
 * through findCachedViewById, so each layout id is looked up once and reused until the cache is
 * cleared.
 */
package com.realsil.sdk.dfu.quality.dump;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.quality.CertificationDialogFragment;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.dump.core.DumpDeviceInfo;
import com.realsil.sdk.dfu.quality.dump.core.DumpHelper;
import com.realsil.sdk.dfu.quality.settings.QualityPrefHelper;
import com.realsil.sdk.dfu.support.settings.SettingsHelper;
import com.realsil.sdk.dfu.support.view.MessageView;
import com.realsil.sdk.dfu.utils.ConnectParams;
import com.realsil.sdk.support.scanner.LegacyScannerActivity;
import com.realsil.sdk.support.view.SettingsItem;

import app.util2.LogUtil;

import settings.ScanSettingsPrefs;

import java.util.HashMap;
import java.util.UUID;

/**
 * Listeners created in onCreate hold this activity and read dumpManager and selectedDumpType from
 * it, so dumpManager has to be set before any of them fire.
 */
public final class SppDumpActivity extends BaseDumpActivity {

    public final static Companion Companion = new Companion();

    /**
     * Assigned in onCreate after the Bluetooth LE check, so it stays null when onCreate finishes
     * early; onDestroy checks for that.
     */
    public DumpManager dumpManager;
    public Toolbar mToolbar;
    /**
     * View lookups keyed by resource id; filled lazily by findCachedViewById and emptied by
     * clearFindViewByIdCache.
     */
    public HashMap<Integer, View> findViewCache;
    /**
     * Turns manager events into view updates. Each handler calls the super method first, then
     * posts its view work with runOnUiThread, because views may only be touched on the UI thread.
     */
    public final DumpManagerCallback dumpManagerCallback = new DumpManagerCallback() {
        /**
         * 回调函数在sub线程中运行
         */
        @Override
        public void onDumpProgressUpdate(final DumpProgressInfo progressInfo) {
            super.onDumpProgressUpdate(progressInfo);
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // A null progress report is dropped without touching the views.
                    if (progressInfo != null) {
                        // Percent is received*100/total, capped at 100: 512 of 2048 gives 25, and
                        // 2100 of 2048 gives 102, shown as 100. The multiply comes before the
                        // divide so integer division does not round every partial ratio down to 0.
                        int percentage = Math.min(progressInfo.getCurDumpReceivedSize() * 100
                                / progressInfo.getCurDumpTotalSize(), 100);
                        MessageView mMessageView = (MessageView) findCachedViewById(R.id.mMessageView);
                        mMessageView.setProgress(percentage);
                        // Example: bitmask 5 with 512 of 2048 received reads "dump: 0x05,
                        // 512/2048".
                        String msg = String.format("dump: 0x%02X, %d/%d", progressInfo
                                .getCurDumpBitmask(), progressInfo.getCurDumpReceivedSize(), progressInfo
                                .getCurDumpTotalSize());
                        mMessageView.setMessage(msg);
                    }
                }
            });
        }

        @Override
        public void onError(int errorCode) {
            super.onError(errorCode);
            // The text is formatted before posting and captured as final for the runnable; code 18
            // reads "errorCode:0x0012".
            final String msg = String.format("errorCode:0x%04X", errorCode);
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    ((MessageView) findCachedViewById(R.id.mMessageView)).setMessage(msg);
                    // After an error, upload is shown but disabled and stop is hidden, the same
                    // button layout as state 265.
                    Button btnUpload = (Button) findCachedViewById(R.id.btnUpload);
                    btnUpload.setVisibility(View.VISIBLE);
                    btnUpload.setEnabled(false);
                    ((Button) findCachedViewById(R.id.btnStop)).setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onStateChanged(int state) {
            super.onStateChanged(state);
            String msg = String.format("state=0x%04X", state);
            ZLogger.v(msg);
            // Each listed state posts its own UI update; the code is also logged in hex, so state
            // 258 logs "state=0x0102".
            switch (state) {
                // State 257 only dismisses the progress bar.
                case 257:
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            cancelProgressBar();
                        }
                    });
                    break;
                // State 258 shows CONNECTED and keeps upload disabled until the device information
                // is filled in by state 259.
                case 258:
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            ((MessageView) findCachedViewById(R.id.mMessageView)).setMessage("CONNECTED");
                            ((Button) findCachedViewById(R.id.btnUpload)).setEnabled(false);
                        }
                    });
                    break;
                // State 259 fills every info row from the manager's DumpDeviceInfo and, like 260,
                // is a state where upload becomes enabled.
                case 259:
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            ((MessageView) findCachedViewById(R.id.mMessageView)).setMessage("PREPARED");
                            // The info is read inside the runnable, so it reflects the manager's
                            // data when the UI thread runs, not when the state was reported.
                            DumpDeviceInfo dumpDeviceInfo = getDumpManager().getDumpDeviceInfo();
                            ZLogger.d(dumpDeviceInfo.toString());

                            ((SettingsItem) findCachedViewById(R.id.mLeName))
                                    .setSubTitle(dumpDeviceInfo.getLeName());
                            ((SettingsItem) findCachedViewById(R.id.mLegacyName))
                                    .setSubTitle(dumpDeviceInfo.getLegacyName());
                            ((SettingsItem) findCachedViewById(R.id.mBdAddr))
                                    .setSubTitle(dumpDeviceInfo.getBdAddr());

                            ((SettingsItem) findCachedViewById(R.id.itemIcPackage))
                                    .setSubTitle(DumpHelper.parseIcInfo(dumpDeviceInfo.getIcId(), dumpDeviceInfo
                                            .getPackageId()));

                            ((SettingsItem) findCachedViewById(R.id.mAppVersion))
                                    .setSubTitle(VersionWrapper.formatAppVersion(dumpDeviceInfo.getAppVersion()));
                            ((SettingsItem) findCachedViewById(R.id.mPatchVersion))
                                    .setSubTitle(VersionWrapper.formatPatchVersion(dumpDeviceInfo.getPatchVersion()));
                            ((SettingsItem) findCachedViewById(R.id.mMcuConfigToolVersion))
                                    .setSubTitle(VersionWrapper.formatMcuConfigToolVersion(dumpDeviceInfo.getMcuConfigToolVersion()));

                            ((SettingsItem) findCachedViewById(R.id.mDspConfigToolVersion))
                                    .setSubTitle(VersionWrapper.formatDspConfigToolVersion(dumpDeviceInfo.getDspConfigToolVersion()));
                            ((SettingsItem) findCachedViewById(R.id.mDspAppVersion))
                                    .setSubTitle(VersionWrapper.formatDspAppVersion(dumpDeviceInfo.getDspAppVersion()));

                            ((SettingsItem) findCachedViewById(R.id.mDspSysVersion))
                                    .setSubTitle(VersionWrapper.formatDspSystemVersion(dumpDeviceInfo.getDspSysVersion()));
                            ((Button) findCachedViewById(R.id.btnUpload)).setEnabled(true);
                            // The progress bar is dismissed only after the rows are filled and
                            // upload is enabled.
                            cancelProgressBar();
                        }
                    });
                    break;
                // State 260 ends a dump: upload is enabled and shown in place of stop, and an
                // alert repeats the completion message.
                case 260:
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            ((MessageView) findCachedViewById(R.id.mMessageView)).setMessage("DUMP COMPLETED");
                            Button btnUpload = (Button) findCachedViewById(R.id.btnUpload);
                            btnUpload.setEnabled(true);
                            btnUpload.setVisibility(View.VISIBLE);
                            ((Button) findCachedViewById(R.id.btnStop)).setVisibility(View.GONE);
                            showAlertMessage("DUMP COMPLETED");
                        }
                    });
                    break;
                // State 263 shows DISCONNECTED, disables upload and dismisses the progress bar.
                case 263:
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            ((MessageView) findCachedViewById(R.id.mMessageView)).setMessage("DISCONNECTED");
                            ((Button) findCachedViewById(R.id.btnUpload)).setEnabled(false);
                            cancelProgressBar();
                        }
                    });
                    break;
                // State 265 leaves upload visible but disabled and hides stop, so no new dump can
                // start until state 259 or 260 enables upload again.
                case 265:
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            ((MessageView) findCachedViewById(R.id.mMessageView)).setMessage("ERROR");
                            Button btnUpload = (Button) findCachedViewById(R.id.btnUpload);
                            btnUpload.setEnabled(false);
                            btnUpload.setVisibility(View.VISIBLE);
                            ((Button) findCachedViewById(R.id.btnStop)).setVisibility(View.GONE);
                        }
                    });
                    break;
                // State 513 disables upload while the status reads CONNECTING..., so upload cannot
                // be pressed during the connect.
                case 513:
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            ((Button) findCachedViewById(R.id.btnUpload)).setEnabled(false);
                            ((MessageView) findCachedViewById(R.id.mMessageView)).setMessage("CONNECTING...");
                        }
                    });
                    break;
                // States 514 to 519 only change the status text; the buttons are left as they are.
                case 514:
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            ((MessageView) findCachedViewById(R.id.mMessageView)).setMessage("STATE_GET_LE_NAME...");
                        }
                    });
                    break;
                case 515:
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            ((MessageView) findCachedViewById(R.id.mMessageView)).setMessage("STATE_GET_LEGACY_NAME...");
                        }
                    });
                    break;
                case 516:
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            ((MessageView) findCachedViewById(R.id.mMessageView)).setMessage("GET_BD_ADDR...");
                        }
                    });
                    break;
                case 517:
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            ((MessageView) findCachedViewById(R.id.mMessageView)).setMessage("STATE_GET_FW_VERSION...");
                        }
                    });
                    break;
                case 518:
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            ((MessageView) findCachedViewById(R.id.mMessageView)).setMessage("STATE_GET_SUPPORT_DUMP_MASK...");
                        }
                    });
                    break;
                case 519:
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            ((MessageView) findCachedViewById(R.id.mMessageView)).setMessage("STATE_GET_PACKAGE_ID...");
                        }
                    });
                    break;
                // Any other state lines the buttons up with the manager: stop is shown while
                // isDumping() is true, upload otherwise.
                default:
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            Button btnUpload = (Button) findCachedViewById(R.id.btnUpload);
                            Button btnStop = (Button) findCachedViewById(R.id.btnStop);
                            // The manager is asked at run time on the UI thread, so the buttons
                            // follow its current dumping flag, not the one at report time.
                            if (getDumpManager().isDumping()) {
                                btnUpload.setVisibility(View.GONE);
                                btnStop.setVisibility(View.VISIBLE);
                            } else {
                                btnUpload.setVisibility(View.VISIBLE);
                                btnStop.setVisibility(View.GONE);
                            }
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Static so the device listener can call it with the activity. The current connection is
     * dropped before scanning, so the next device is connected from a disconnected manager.
     */
    public static final void selectTargetDevice(SppDumpActivity activity) {
        activity.dumpManager.disconnect();
        // The scanner gets the name-nullable preference, a scan period of 60000 and the scan
        // filter flag; its result returns to onActivityResult under request code 36.
        ScannerParams params = new ScannerParams(32);
        params.setNameNullable(ScanSettingsPrefs.instance.isNameNullable());
        params.setScanPeriod(60000);
        Intent intent = new Intent(activity, LegacyScannerActivity.class);
        intent.putExtra("scannerParams", params);
        intent.putExtra("SCAN_FILTER", true);
        activity.startActivityForResult(intent, 36);
    }

    /**
     * Called with the chosen device. The bonding flag is passed through as the hid setting, and
     * the reconnect count and optional OTA service UUID are read from SettingsHelper on each call,
     * so settings changes apply to the next connect.
     */
    @Override
    public void connectRemoteDevice(BluetoothDevice bluetoothDevice, boolean bonding) {
        // bluetoothDevice is set first because the connect parameters below are built from its
        // address.
        this.bluetoothDevice = bluetoothDevice;
        // Message 1 is sent only when messageHandler exists; the connect still goes ahead without it.
        if (messageHandler != null) {
            messageHandler.sendMessage(messageHandler.obtainMessage(1));
        } else {
            ZLogger.w("handler is null");
        }
        ConnectParams.Builder builder = new ConnectParams.Builder()
                .address(bluetoothDevice.getAddress())
                .hid(bonding)
                .reconnectTimes(SettingsHelper.Companion.getInstance().getDfuMaxReconnectTimes());
        String dfuServiceUUIDString = SettingsHelper.Companion.getInstance().getOtaServiceUUID();
        // An empty or null UUID setting leaves the builder's default; a non-empty string not in
        // UUID form makes UUID.fromString throw IllegalArgumentException before connectDevice is
        // reached.
        if (!TextUtils.isEmpty(dfuServiceUUIDString)) {
            builder.otaServiceUuid(UUID.fromString(dfuServiceUUIDString));
        }
        // Connection progress comes back through dumpManagerCallback as the state changes handled
        // above.
        dumpManager.connectDevice(builder.build());
    }

    public final DumpManager getDumpManager() {
        return dumpManager;
    }

    public final Toolbar getMToolbar() {
        return mToolbar;
    }

    /**
     * Views and listeners are wired before the Bluetooth LE check, so they are in place even when
     * the activity finishes right after.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ZLogger.v(true, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dump);
        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        mToolbar.setTitle(R.string.text_quality_spp_dump);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mToolbar.setNavigationOnClickListener(new DumpNavigationClickListener(this));
        MessageView mMessageView = (MessageView) findCachedViewById(R.id.mMessageView);
        // The status starts empty at 0 percent, and upload stays disabled until a device reaches
        // state 259.
        mMessageView.setMessage(null);
        mMessageView.setProgress(0);
        Button btnUpload = (Button) findCachedViewById(R.id.btnUpload);
        btnUpload.setEnabled(false);
        btnUpload.setOnClickListener(new DumpUploadClickListener(this));
        ((Button) findCachedViewById(R.id.btnStop)).setOnClickListener(new DumpStopClickListener(this));

        ((SettingsItem) findCachedViewById(R.id.mDeviceView)).setOnClickListener(new DumpDeviceClickListener(this));

        ((SettingsItem) findCachedViewById(R.id.itemDumpMask)).setOnClickListener(new DumpTypeClickListener(this));

        //check this device support ble
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Without Bluetooth LE the activity shows a toast and finishes, returning before
            // dumpManager is created.
            showShortToast(R.string.rtk_dfu_toast_no_ble);
            finish();
            return;
        }

        //check if open the BLE
        if (!isBLEEnabled()) {
            // When Bluetooth is off the user is sent to enable it instead of initializing now.
            redirect2EnableBT();
        } else {
            initialize();
        }
        // The manager is obtained after the Bluetooth branch and given this activity's callback,
        // so its state changes flow to the handlers above.
        dumpManager = DumpManager.getInstance(this, dumpManagerCallback);

        // An uncertified app gets the certification dialog; the fragment is created once and
        // reused on later calls.
        if (!QualityPrefHelper.Companion.getInstance().isCertified()) {
            try {
                if (null == certificationFragment) {
                    certificationFragment = CertificationDialogFragment.getInstance(null, certificationListener);
                }

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                // If the dialog is already added it is dismissed rather than shown, so the same
                // fragment is never added twice.
                if (certificationFragment.isAdded()) {
                    certificationFragment.dismiss();
                } else {
                    certificationFragment.show(ft, "CertificationDialogFragment");
                }
            } catch (Exception e) {
                LogUtil.logException(e);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The null check covers an onCreate that finished early before dumpManager was assigned.
        super.onDestroy();
        //close dump maanger
        if (null != dumpManager) {
            dumpManager.destroy();
        }
    }

    /**
     * Redraws the device row, the dump-mask row and the button pair from current state. Any
     * exception is logged, so a failed lookup does not crash the screen.
     */
    @Override
    public void refresh() {
        try {
            SettingsItem mDeviceView = (SettingsItem) findCachedViewById(R.id.mDeviceView);
            SettingsItem itemDumpMask = (SettingsItem) findCachedViewById(R.id.itemDumpMask);
            // With a device, its row reads name/address and turns green once the manager holds
            // DumpDeviceInfo, grey while it does not.
            if (null != bluetoothDevice) {
                mDeviceView.setSubTitle(String.format("%s/%s", bluetoothDevice
                        .getName(), bluetoothDevice.getAddress()));
                DumpDeviceInfo dumpDeviceInfo = dumpManager.getDumpDeviceInfo();

                if (null != dumpDeviceInfo) {
                    mDeviceView.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color
                            .material_green_500));
                } else {
                    mDeviceView.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color
                            .material_grey_500));
                }

                // The dump-mask row shows selectedDumpName in green whenever a device is set, even
                // before a type is chosen.
                itemDumpMask.setSubTitle(selectedDumpName);
                itemDumpMask.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color
                        .material_green_500));
            } else {
                // Without a device both rows fall back to grey placeholders, with "NA" for the
                // mask.
                mDeviceView.setSubTitle(getString(R.string.rtk_toast_no_device));
                mDeviceView.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color
                        .material_grey_500));
                itemDumpMask.setSubTitle("NA");
                itemDumpMask.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color
                        .material_grey_500));
            }

            Button btnStop = (Button) findCachedViewById(R.id.btnStop);
            Button btnUpload = (Button) findCachedViewById(R.id.btnUpload);
            // Here stop and upload are never both shown: stop is enabled and shown while
            // isOtaProcessing() is true, upload otherwise.
            if (isOtaProcessing()) {
                btnStop.setEnabled(true);
                btnStop.setVisibility(View.VISIBLE);
                btnUpload.setVisibility(View.GONE);
            } else {
                btnStop.setVisibility(View.GONE);
                btnUpload.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    public final void setDumpManager(DumpManager dumpManager) {
        this.dumpManager = dumpManager;
    }

    public final void setMToolbar(Toolbar mToolbar) {
        this.mToolbar = mToolbar;
    }

    /**
     * Empties the view cache, so the next lookup of each id calls findViewById again.
     */
    public void clearFindViewByIdCache() {
        if (findViewCache != null) {
            findViewCache.clear();
        }
    }

    /**
     * Creates the cache lazily, then returns the stored view or looks it up and stores it.
     */
    public View findCachedViewById(int id) {
        if (findViewCache == null) {
            findViewCache = new HashMap<>();
        }
        View view = findViewCache.get(id);
        // A view that is not found is stored as null, and because get then returns null too, it is
        // looked up again on every call.
        if (view == null) {
            view = findViewById(id);
            findViewCache.put(id, view);
        }
        return view;
    }

    /**
     * Has no members besides a no-argument constructor; the static Companion field only holds an
     * instance of it.
     */
    public static final class Companion {
        public Companion() {
        }
    }
}
