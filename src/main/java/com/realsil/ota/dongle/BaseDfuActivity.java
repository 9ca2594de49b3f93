/*
 * Base activity for firmware-update screens that holds the shared screen state: titles, the
 * selected image's info and the DfuConfig. It also provides helpers to pick an image file, toggle
 * an image-info dialog, show "update in progress" dialogs and run a progress timeout. onCreate
 * must run first, because it reads title and subTitle from the launching intent, creates the
 * process-wide SdkManager once and builds the BatchPresenter that openFilePicker relies on.
 * Subclasses override refresh and isOtaProcessing, and refresh also runs when the progress bar
 * times out.
 */
package com.realsil.ota.dongle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.support.image.BinInfoDialogFragment;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.ui.TimeoutDialog;

import app.ActivityRequests;
import app.BinInfoFragmentListener;
import app.ExecutorHolder;
import app.PickedFileCallback;
import app.ProcessingExistClickListener;
import app.R;

import config.ComponentConfig;

import picker.BatchPresenter;

import prefs.SdkManager;

import util.CrashReporter;

public abstract class BaseDfuActivity extends BaseActivity {

    public static final int DEFAULT_FLAG = 0;

    public String title;

    public String subTitle;

    public String message;

    public BinInfo binInfo;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * normally the main thread, so posted tasks and messages run there.
     */
    public Handler handler = new Handler();

    public BinInfoDialogFragment binInfoDialog;

    public TimeoutDialog timeoutDialog;

    public DfuConfig dfuConfig;

    public BatchPresenter contentRequester;

    /**
     * Empty by default. setProgressTimeoutEnabled posts and removes this exact instance, so a
     * subclass that replaces it must do so before enabling the timeout, or removeCallbacks will
     * not match the pending post.
     */
    public Runnable progressTimeoutTask = () -> {
    };

    /**
     * Does nothing until onCreate has created contentRequester. It builds a GET_CONTENT request
     * from the SDK settings and runs it with GET_CONTENT_CODE on the main executor, and the chosen
     * file reaches PickedFileCallback. Any exception thrown on the way is only logged, so the
     * caller never sees a failure.
     */
    public void openFilePicker() {
        if (contentRequester == null) {
            return;
        }

        try {
            if (SdkManager.instance == null) {
                ZLogger.w("not initialized, please call initialize(Context context) first");
            }
            contentRequester.buildRequest(Intent.ACTION_GET_CONTENT, SdkManager.instance.getSettings()).execute(
                    new PickedFileCallback(this),
                    ActivityRequests.GET_CONTENT_CODE,
                    ExecutorHolder.MAIN_EXECUTOR
            );
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
    }

    /**
     * Hook for subclasses to redraw from the current state; it is called on progress timeout and,
     * in subclasses, on resume and on handler messages.
     */
    public void refresh() {

    }

    /**
     * Sends a message that carries only the what code; a null handler is logged rather than
     * throwing.
     */
    public void sendMessage(Handler handler, int what) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what));
        } else {
            ZLogger.w("handler is null");
        }
    }

    /**
     * Enabling posts progressTimeoutTask to run after 400 ms, but only when the SDK manager
     * reports ready; enabling twice queues the task twice. Disabling removes every pending post of
     * that same task.
     */
    public void setProgressTimeoutEnabled(boolean enabled) {
        if (handler == null) {
            return;
        }

        if (enabled) {
            if (SdkManager.instance == null) {
                ZLogger.w("not initialized, please call initialize(Context context) first");
            }
            if (SdkManager.instance.isReady()) {
                handler.postDelayed(progressTimeoutTask, 400);
            }
        } else {
            handler.removeCallbacks(progressTimeoutTask);
        }
    }

    /**
     * Creates the dialog on first use and otherwise reloads it with the current binInfo, then
     * toggles it: an added dialog is dismissed, otherwise it is shown. Failures go to
     * CrashReporter instead of propagating.
     */
    public void toggleBinInfoDialog() {
        try {
            if (binInfoDialog == null) {
                binInfoDialog = BinInfoDialogFragment.getInstance(null, binInfo);
                binInfoDialog.setOnFragmentListener(new BinInfoFragmentListener(this));
            } else {
                binInfoDialog.reload(binInfo);
            }

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            if (binInfoDialog.isAdded()) {
                binInfoDialog.dismiss();
            } else {
                binInfoDialog.show(transaction, "ImageInfoDialogFragment");
            }
        } catch (Exception e) {
            CrashReporter.reportError(e);
        }
    }

    public void warnOtaProcessing() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(R.string.rtk_text_ota_is_processing)
                .setPositiveButton(R.string.rtk_ok, null);
        builder.create();
        builder.show();
    }

    /**
     * The base class never reports an update in progress; the USB subclasses derive this from the
     * 0x400 bit of their state.
     */
    public boolean isOtaProcessing() {
        return false;
    }

    /**
     * The OK text sits on the negative button, so ProcessingExistClickListener handles the
     * confirming click, while the positive Cancel button only closes the dialog.
     */
    public void showOtaProcessingExistDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(R.string.rtk_text_ota_is_processing_exist)
                .setPositiveButton(R.string.rtk_cancel, null)
                .setNegativeButton(R.string.rtk_ok, new ProcessingExistClickListener(this));
        builder.create();
        builder.show();
    }

    /**
     * Lazily creates a plain DfuConfig and keeps returning the same object, so settings written
     * into it persist across calls.
     */
    public DfuConfig getDfuConfig() {
        if (dfuConfig == null) {
            dfuConfig = new DfuConfig();
        }
        return dfuConfig;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            title = intent.getStringExtra("title");
            subTitle = intent.getStringExtra("subTitle");
        }

        // Create the shared preferences instance once per process
        if (SdkManager.instance == null) {
            // The second null check inside the lock stops two activities created at the same time
            // from both constructing the manager. The application context keeps the singleton from
            // holding this activity.
            synchronized (SdkManager.class) {
                if (SdkManager.instance == null) {
                    Context applicationContext = getApplicationContext();
                    SdkManager.instance = new SdkManager(applicationContext, null);
                }
            }
        }
        ComponentConfig.INSTANCE.setEnabled(false);
        contentRequester = new BatchPresenter(this);
    }

    /**
     * Lets the base class handle the timeout first, then refreshes so the screen shows that the
     * wait has ended.
     */
    @Override
    public void onProgressBarTimeout() {
        super.onProgressBarTimeout();
        refresh();
    }
}
