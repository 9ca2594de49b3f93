/*
 * Base activity for batch OTA screens. onCreate reads the title and subTitle extras, initializes
 * QualityPrefHelper once, and creates the FilePicker. otaState holds the process state:
 * notifyProcessStateChanged logs and stores a new value, then posts message 3 through
 * sendDfuMessage, which is empty here and overridden in subclasses. While isOtaProcessing is true,
 * both the back key and the settings menu item show a warning dialog instead of leaving or opening
 * settings. checkStatus, redirect2Settings and onDfuMessage do nothing here; checkStatus runs on
 * every resume and on every progress bar timeout.
 */
package com.realsil.ota.batch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.support.image.BinInfoDialogFragment;
import com.realsil.sdk.support.base.BaseActivity;

import common.BinInfoDialogListener;
import common.MenuResources;
import common.ResourceIds;
import common.StringResources;

import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.dfu.quality.settings.QualityPrefHelper;

import app.filebrowser.FilePicker;

import app.util2.LogUtil;

public abstract class BaseBatchActivity extends BaseActivity {

    public static final int DEFAULT_MODE = 0;

    public String title;
    public String subTitle;
    public FilePicker presenter;

    @Keep
    public DfuConfig mDfuConfig;
    @Keep
    public long mWaitActiveTime;
    @Keep
    public String mDeviceLeAddr;//the le addr
    // current ota process state
    public int otaState = 0;

    public String message;

    public BinInfo binInfo;
    public BinInfoDialogFragment binInfoDialog;

    /**
     * Goes through getDfuConfig, so with BaseBluetoothBatchActivity the config is built on this
     * call if mDfuConfig is still null.
     */
    public void changeWorkMode(int newMode) {
        getDfuConfig().setOtaWorkMode(newMode);
    }

    /**
     * Toggles the bin info dialog: dismisses it when already added, otherwise shows it. The
     * fragment is created once and reused, and later calls reload it with the current binInfo. Any
     * exception goes to LogUtil.logException instead of propagating.
     */
    public void showBinInfoDialog() {
        try {
            if (binInfoDialog == null) {
                binInfoDialog = BinInfoDialogFragment.getInstance(null, binInfo);

                binInfoDialog.setOnFragmentListener(
                        new BinInfoDialogListener(this));
            } else {
                binInfoDialog.reload(binInfo);
            }

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            if (binInfoDialog.isAdded()) {
                binInfoDialog.dismiss();
            } else {
                binInfoDialog.show(ft, "ImageInfoDialogFragment");
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    public abstract DfuConfig getDfuConfig();

    /**
     * while ota is processing, it is not allowed to start other process and quit current activity.
     */
    public boolean isOtaProcessing() {
        // Only bit 0x800 of otaState counts: 0x0801 gives true, while 0x0400 and 0x1000 give
        // false.
        return (otaState & 0x800) == 0x800;
    }

    public void checkStatus() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (null != intent) {

            this.title = intent.getStringExtra("title");
            this.subTitle = intent.getStringExtra("subTitle");

        }

        // 初始化QualityPrefHelper
        if (QualityPrefHelper.instance == null) {
            // The outer null test skips the lock once the helper exists. The inner test, made
            // under the class lock, keeps concurrent callers from initializing it twice.
            synchronized (QualityPrefHelper.class) {
                if (QualityPrefHelper.instance == null) {
                    Context applicationContext = getApplicationContext();
                    QualityPrefHelper.Companion.initialize(applicationContext);
                }
            }
        }
        WriteLog.getInstance().setShowToastEnabled(false);

        presenter = new FilePicker(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-checks state each time the activity comes back to the front; the base checkStatus is
        // empty, so only subclass overrides have an effect.
        checkStatus();
    }

    @Override
    public void onBackPressed() {
        // While bit 0x800 is set, the activity stays open and the user only sees the warning
        // dialog.
        if (isOtaProcessing()) {
            warnOtaProcessing();
        } else {
            super.onBackPressed();
        }
    }

    public void warnOtaProcessing() {
        // The positive button has no listener, so OK just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(StringResources.rtk_dfu_toast_ota_is_processing)
                .setPositiveButton(StringResources.rtk_ok, null);

        builder.create();
        builder.show();
    }

    public void redirect2Settings() {

    }

    @Override
    public void onProgressBarTimeout() {
        super.onProgressBarTimeout();
        checkStatus();
    }

    public void onDfuMessage() {

    }

    public void notifyProcessStateChanged(int otaState) {
        // Logs the old and new state as four-digit hex, for example ">> 0x0000 > 0x0801", before
        // otaState is overwritten.
        ZLogger.v(String.format(">> 0x%04X > 0x%04X", this.otaState, otaState));
        this.otaState = otaState;
        // In BaseBluetoothBatchActivity's handler, what 3 falls into an empty case, so the change
        // only shows up in later isOtaProcessing checks.
        sendDfuMessage(3);
    }

    public void sendDfuMessage(int what) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MenuResources.menu_batch, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the pressure-settings item is acted on. Every item, handled or not, returns true
        // and so counts as consumed.
        if (ResourceIds.action_pressure_settings == item.getItemId()) {
            if (isOtaProcessing()) {
                warnOtaProcessing();
            } else {
                redirect2Settings();
            }
        }
        return true;
    }
}
