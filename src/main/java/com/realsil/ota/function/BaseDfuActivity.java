/*
 * Shared base for firmware update activities. It holds the chosen image name and parsed BinInfo, a
 * lazily created DfuConfig that subclasses fill in, and the dialogs for image info, exit
 * confirmation and the post-activation countdown. Image selection goes either to a bundled-asset
 * dialog or to the system content picker, depending on the SDK file location. isOtaProcessing,
 * refresh and onTimeoutTick do nothing here, so subclasses can override them; refresh runs after a
 * progress bar timeout, and onTimeoutTick runs once setRefreshScheduled(true) posts it.
 */
package com.realsil.ota.function;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.realsil.ota.R;
import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.support.image.BinInfoDialogFragment;
import com.realsil.sdk.dfu.support.settings.SettingsHelper;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.file.AssetsFileDialogFragment;
import com.realsil.sdk.support.ui.TimeoutDialog;

import app.filebrowser.FilePicker;

import app.util2.LogUtil;

import ota.ui.BinInfoResetListener;
import ota.ui.CancelLogListener;
import ota.ui.CompletionLogTask;
import ota.ui.DfuDismissListener;
import ota.ui.DfuNameConsumer;
import ota.ui.ErrorLogConsumer;
import ota.ui.FinishClickListener;

import sdk.DfuSdk;

public abstract class BaseDfuActivity extends BaseActivity {
    public final static int DEFAULT_FLAG = 0;
    public String fileName;

    public BinInfo binInfo;
    // UI
    public String title;
    public String subTitle;
    //OTA
    public DfuConfig dfuConfig;
    //Dialog
    public TimeoutDialog timeoutDialog;
    public BinInfoDialogFragment binInfoFragment;
    public AssetsFileDialogFragment assetsFileFragment = null;
    public FilePicker fileChooser;
    /**
     * Built when the activity's fields are initialized, so the assets dialog gets this one
     * listener instance whenever it is created.
     */
    public AssetsFileDialogFragment.SelectionListener assetsFileListener = new AssetSelectionListener(this);

    /**
     * Hands the activity to AssetItemClickListener, which stores the picked asset in fileName.
     */
    public static class AssetSelectionListener implements AssetsFileDialogFragment.SelectionListener {
        public final BaseDfuActivity activity;

        public AssetSelectionListener(BaseDfuActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * Tied to the looper of the thread constructing the activity, so timeoutRunnable runs there.
     */
    public Handler timeoutHandler = new Handler();
    /**
     * A method reference, so a subclass override of onTimeoutTick is what actually runs.
     */
    public Runnable timeoutRunnable = BaseDfuActivity.this::onTimeoutTick;

    /**
     * With file location 1, the assets dialog lists files under images/ that have the configured
     * suffix, and each call toggles it between shown and dismissed. Any other location opens the
     * system picker for the SDK file type, and DfuNameConsumer receives the result.
     */
    public void showFileChooser() {
        if (DfuSdk.instance == null) {
            ZLogger.w("not initialized, please call initialize(Context context) first");
        }
        if (DfuSdk.instance.getFileLocation() == 1) {
            String fileSuffix = SettingsHelper.Companion.getInstance().getFileSuffix();
            Bundle args = new Bundle();
            args.putString("fileDir", "images/");
            args.putString("fileExtension", fileSuffix);
            // Arguments and listener are attached only on first creation; later calls reuse the
            // fragment as it is.
            if (assetsFileFragment == null) {
                assetsFileFragment = new AssetsFileDialogFragment();
                assetsFileFragment.setArguments(args);
                assetsFileFragment.listener = assetsFileListener;
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            if (assetsFileFragment.isAdded()) {
                assetsFileFragment.dismiss();
            } else {
                assetsFileFragment.show(transaction, "FileDialogFragment");
            }
        } else {
            // fileChooser is created in onCreate, so before that this branch does nothing.
            if (fileChooser == null) {
                return;
            }
            try {
                if (DfuSdk.instance == null) {
                    ZLogger.w("not initialized, please call initialize(Context context) first");
                }
                fileChooser
                        .pickFileOfType(Intent.ACTION_GET_CONTENT, DfuSdk.instance.getFileType())
                        .subscribe(new DfuNameConsumer(this),
                                ErrorLogConsumer.INSTANCE, CompletionLogTask.INSTANCE);

            } catch (Exception e) {
                ZLogger.e(e.toString());
            }
        }
    }

    /**
     * Sends a message carrying only the what code; a null handler is logged and nothing is sent.
     */
    public void postMessage(Handler handler, int msg) {
        if (handler != null) {
            Message msgObj = handler.obtainMessage(msg);
            handler.sendMessage(msgObj);
        } else {
            ZLogger.w("handler is null");
        }
    }

    /**
     * Enabling posts timeoutRunnable once after 400 ms, and only when bank link is enabled.
     * Disabling removes any post still pending. Each enable adds a further post, so two calls
     * queue two ticks.
     */
    public void setRefreshScheduled(boolean enabled) {
        if (timeoutHandler == null) {
            return;
        }
        if (enabled) {
            if (DfuSdk.instance == null) {
                ZLogger.w("not initialized, please call initialize(Context context) first");
            }
            if (DfuSdk.instance.isBankLinkEnabled()) {
                timeoutHandler.postDelayed(timeoutRunnable, 400L);
            }
        } else {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
    }

    public boolean isOtaProcessing() {
        return false;
    }

    public void refresh() {
    }

    /**
     * Works like the device info dialog: built once with the current binInfo, reloaded later,
     * dismissed if already added, with exceptions logged.
     */
    public void showBinInfoDialog() {
        try {
            ZLogger.v("showFileInfoDialogFragment ...");
            if (binInfoFragment == null) {
                binInfoFragment = BinInfoDialogFragment.getInstance(null, binInfo);
                binInfoFragment.setOnFragmentListener(new BinInfoResetListener(this));
            } else {
                binInfoFragment.reload(binInfo);
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            if (binInfoFragment.isAdded()) {
                binInfoFragment.dismiss();
            } else {
                binInfoFragment.show(transaction, "ImageInfoDialogFragment");
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    /**
     * Creates the DfuConfig on first call and returns that same instance every time after. Values
     * set by one step therefore persist into later ones until overwritten.
     */
    public DfuConfig getDfuConfig() {
        if (dfuConfig == null) {
            dfuConfig = new DfuConfig();
        }
        return dfuConfig;
    }

    /**
     * Button roles run against their labels: the positive button, labeled cancel, just closes the
     * dialog, while the negative one, labeled OK, runs FinishClickListener.
     */
    public void confirmExitDuringOta() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.rtk_text_ota_is_processing_exist)
                .setPositiveButton(R.string.rtk_cancel, null)
                .setNegativeButton(R.string.rtk_ok, new FinishClickListener(this));
        dialog.create();
        dialog.show();
    }

    /**
     * The dialog is built once and kept non-cancelable, while its listeners and both messages are
     * reset on every call. show is skipped while the dialog is visible, so repeated calls do not
     * stack dialogs.
     */
    public void showActiveImageSuccessDialog() {
        if (timeoutDialog == null) {
            timeoutDialog = new TimeoutDialog(this);
            timeoutDialog.setCancelable(false);
        }
        timeoutDialog.setOnDismissListener(new DfuDismissListener(this));
        timeoutDialog.setOnCancelListener(CancelLogListener.INSTANCE);
        String tickMessage = getString(R.string.rtkbt_dfu_tick_message_active_image_success);
        String finishMessage = getString(R.string.rtkbt_dfu_finish_message_active_image_success);
        timeoutDialog.messageFormat = tickMessage;
        timeoutDialog.timeoutMessage = finishMessage;
        if (!timeoutDialog.isShowing()) {
            timeoutDialog.show();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title and subtitle come from intent extras and stay null when absent.
        Intent intent = getIntent();
        if (intent != null) {
            title = intent.getStringExtra("title");
            subTitle = intent.getStringExtra("subTitle");
        }
        // create log file
        WriteLog.getInstance().restartLog();

        fileChooser = new FilePicker(this);
    }

    /**
     * Refreshes after the base class has handled a progress timeout, so the UI reflects the
     * current state.
     */
    @Override
    public void onProgressBarTimeout() {
        super.onProgressBarTimeout();
        refresh();
    }

    public void warnOtaProcessing() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.rtk_text_ota_is_processing)
                .setPositiveButton(R.string.rtk_ok, null);
        dialog.create();
        dialog.show();
    }

    /**
     * Empty here; subclasses override it to act when the 400 ms post from setRefreshScheduled
     * fires.
     */
    public void onTimeoutTick() {
    }


}
