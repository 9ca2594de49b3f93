/*
 * Base activity for repeated firmware-update pressure tests. It tracks a hex-coded process state,
 * and while an OTA run is active it blocks back navigation and the settings menu. Each run's
 * TestResult goes into one lazily created TestReport, which is exported on a background thread and
 * can be shown in a dialog. Subclasses supply the DfuAdapter and the DfuConfig and start the run.
 * The hooks sendMessage, sendProcessStateMessage, checkStatus and handleDfuError are empty here,
 * so state changes and errors reach the UI only through subclass overrides. The bin info,
 * certification and test result dialogs each reuse one fragment field, and calling their show
 * method while that fragment is added dismisses it instead.
 */
package com.realsil.sdk.dfu.quality.pressure.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.model.OtaModeInfo;
import com.realsil.sdk.dfu.quality.CertificationDialogFragment;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.TestResult;
import com.realsil.sdk.dfu.quality.pressure.TestReport;
import com.realsil.sdk.dfu.quality.pressure.TestResultFragment;
import com.realsil.sdk.dfu.support.image.BinInfoDialogFragment;
import com.realsil.sdk.dfu.support.ui.SelectWorkmodeFragment;
import com.realsil.sdk.dfu.utils.DfuAdapter;
import com.realsil.sdk.support.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import app.filebrowser.FilePicker;

import app.util2.LogUtil;

import app.pressure.callback.BinInfoListener;
import app.pressure.callback.CompleteLogAction;
import app.pressure.callback.ErrorLogConsumer;
import app.pressure.callback.ExportReportTask;
import app.pressure.callback.FileSelectedConsumer;

public abstract class BasePressureActivity<T extends DfuAdapter> extends BaseActivity {
    /**
     * Base of the wait time in calcuActiveImageTime; a share of the active image size is added on
     * top of it.
     */
    public static final int MIN_IMAGE_WAIT_ACTIVE_TIME = 6000;
    public static final int ACTIVE_IMAGE_AND_RESET_TIMEOUT = 20000;
    public static final int MAX_CONTINUOUS_FAIL_COUNT = 20;
    public static final int BREDR_SCAN_PERIOD = 30000;
    public static final int CONNECT_TIME_OUT = 1000 * 60 * 2;

    public static final int STATE_INIT = 0x0000;
    public static final int STATE_PERPAR = 0x0100;
    public static final int STATE_BREDR_CONNECTING = 0x0101;
    public static final int STATE_BREDR_CONNECTED = 0x0102;
    public static final int STATE_LE_ADVERTINSING = 0x0103;
    public static final int STATE_OTA_SCANNING_LE = 0x0104;
    public static final int STATE_OTA_CONNECTING_LE = 0x0105;

    /**
     * isOtaProcessing tests only the 0x0800 bit. The four states below OR low bits onto it, and
     * STATE_ABORT_PROCESSING (0x0805) also carries it. STATE_ABORTED (0x1000), STATE_INIT and the
     * 0x01xx states do not, so back and settings are only blocked in the first group.
     */
    public static final int STATE_OTA_PROCESSING = 0x0800;
    public static final int STATE_OTA_WAIT_ACTIVE_IMAGE = STATE_OTA_PROCESSING | 0x0001;
    public static final int STATE_OTA_WAIT_CORRECT_EVB_STATE = STATE_OTA_PROCESSING | 0x0002;
    public static final int STATE_OTA_SCANNING_BREDR = STATE_OTA_PROCESSING | 0x0003;
    public static final int STATE_OTA_RECONNECTING_BREDR = STATE_OTA_PROCESSING | 0x0004;

    public static final int STATE_ABORT_PROCESSING = 0x0805;
    public static final int STATE_ABORTED = 0x1000;

    public static final String EXTRA_KEY_TITLE = "title";
    public static final String EXTRA_KEY_SUB_TITLE = "subTitle";

    public static final int MSG_PROCESS_STATE_CHANGED = 0x0003;
    public static final int MSG_EXPORT_TEST_REPORT_SUCCESS = 0x0006;

    /**
     * Current process state, normally changed through notifyProcessStateChanged so that a UI
     * message follows.
     */
    public int state = STATE_INIT;
    public boolean testCompleted = false;
    public boolean aborted = false;

    public String title;
    public String subTitle;
    public String pendingMessage;

    public TestReport mTestReport;
    public OtaDeviceInfo otaDeviceInfo;

    @Keep
    public String mDeviceLeAddr;

    @Keep
    public DfuConfig mDfuConfig;

    @Keep
    public int mWaitActiveTime;

    @Keep
    public DfuProgressInfo mDfuProgressInfo;

    public BinInfo binInfo;

    public FilePicker fileChooser;
    public TestResultFragment testResultFragment;
    public BinInfoDialogFragment binInfoDialogFragment;
    public CertificationDialogFragment certificationDialogFragment;

    /**
     * Declining the certification closes the activity, and accepting does nothing.
     */
    public CertificationDialogFragment.OnDialogListener certificationListener = new CertificationDialogFragment.OnDialogListener() {

        @Override
        public void onSubmit(boolean isAccept) {
            if (!isAccept) {
                finish();
            }
        }
    };

    @Keep
    public int mProcessState = 0;

    public abstract T getDfuHelper();

    public abstract DfuConfig getDfuConfig();

    /**
     * Empty here, so notifyProcessStateChanged only logs and stores the state unless a subclass
     * posts the message somewhere.
     */
    @SuppressWarnings("unused")
    public void sendProcessStateMessage(int message) {

    }

    @SuppressWarnings("unused")
    public void sendMessage(int message, Object obj) {

    }

    /**
     * One fragment is created on first use and then reused for later calls. Exceptions from the
     * fragment transaction are logged rather than thrown.
     */
    public void showCertificationDialog() {
        try {
            if (certificationDialogFragment == null) {
                certificationDialogFragment = CertificationDialogFragment
                        .getInstance(null, certificationListener);
            }
            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            if (certificationDialogFragment.isAdded()) {
                certificationDialogFragment.dismiss();
            } else {
                certificationDialogFragment.show(fragmentTransaction, "CertificationDialogFragment");
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    public void calcuActiveImageTime() {
        if (mDfuProgressInfo != null) {
            // Integer division: an active image size of 30000 gives 6000 + 1000 = 7000. Sizes
            // below 30 add nothing.
            mWaitActiveTime = MIN_IMAGE_WAIT_ACTIVE_TIME + mDfuProgressInfo.getActiveImageSize() / 30;
        } else {
            mWaitActiveTime = MIN_IMAGE_WAIT_ACTIVE_TIME;
        }
        // Without progress info the wait falls back to the base value.
        ZLogger.v("mWaitActiveTime= " + mWaitActiveTime);
    }

    @SuppressWarnings("unused")
    public void checkStatus() {
    }

    @SuppressWarnings("unused")
    public void handleDfuError(TestResult error) {
    }

    /**
     * Writes into whatever config the subclass returns, so the chosen mode applies to the next OTA
     * started with that config.
     */
    public void changeWorkMode(int workMode) {
        getDfuConfig().setOtaWorkMode(workMode);
    }

    /**
     * Reuses one fragment. It is created with the current binInfo the first time and reloaded
     * with it afterwards. Calling this while the dialog is added dismisses it.
     */
    public void showBinInfoDialog() {
        // The binInfo passed in may be null when no file has been chosen yet.
        try {
            if (binInfoDialogFragment == null) {
                binInfoDialogFragment = BinInfoDialogFragment
                        .getInstance(null, binInfo);
                binInfoDialogFragment.setOnFragmentListener(new BinInfoListener(this));
            } else {
                binInfoDialogFragment.reload(binInfo);
            }
            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            if (binInfoDialogFragment.isAdded()) {
                binInfoDialogFragment.dismiss();
            } else {
                binInfoDialogFragment.show(fragmentTransaction, "ImageInfoDialogFragment");
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    public void exportTestReport() {
        ZLogger.v("start to export report...");
        // The progress bar stays until it is cancelled; the USB subclass does this when
        // MSG_EXPORT_TEST_REPORT_SUCCESS arrives.
        showProgressBar(R.string.message_export_test_report_peocessing);
        // The export runs on a new thread with a reference to this activity, so the UI thread is
        // not blocked while the report is written.
        new Thread(new ExportReportTask(this)).start();
    }

    /**
     * Lazily created once, so results from every run in this activity instance accumulate in the
     * same report.
     */
    public TestReport getTestReport() {
        if (mTestReport == null) {
            mTestReport = new TestReport();
        }
        return mTestReport;
    }

    public void handleMessageImpl(Message msg) {

    }

    public void handleAutoTestResult(TestResult testResult) {
        getTestReport().add(testResult);
    }

    /**
     * Both notify methods only forward to sendMessage, which is empty in this class.
     */
    public void notifyError(int type, String targetAddr) {
        sendMessage(type, targetAddr);
    }

    public void notifyTestError(int type, TestResult error) {
        sendMessage(type, error);
    }

    public void notifyProcessStateChanged(int state) {
        // Logs old and new state as four hex digits, for example ">> 0x0000 > 0x0801".
        ZLogger.v(String.format(">> 0x%04X > 0x%04X", this.state, state));
        this.state = state;
        sendProcessStateMessage(MSG_PROCESS_STATE_CHANGED);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            title = intent.getStringExtra(EXTRA_KEY_TITLE);
            subTitle = intent.getStringExtra(EXTRA_KEY_SUB_TITLE);
        }

        // Restarts the log for this test session; the USB subclass stops it in onDestroy.
        WriteLog.getInstance().restartLog();

        fileChooser = new FilePicker(this);
    }

    public boolean isOtaProcessing() {
        return (state & STATE_OTA_PROCESSING) == STATE_OTA_PROCESSING;
    }

    public void redirect2Settings() {
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-evaluates status every time the activity returns to the foreground.
        checkStatus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pressure, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opening settings mid-run is refused with a dialog instead of leaving the screen.
        if (R.id.action_pressure_settings == item.getItemId()) {
            if (isOtaProcessing()) {
                warnOtaProcessing();
            } else {
                redirect2Settings();
            }
        }

        // Returns true for every item, so any other menu item is consumed without action.
        return true;
    }

    @Override
    public void onBackPressed() {
        if (isOtaProcessing()) {
            warnOtaProcessing();
        } else {
            super.onBackPressed();
        }
    }

    public void warnOtaProcessing() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(R.string.rtk_dfu_toast_ota_is_processing)
                .setPositiveButton(R.string.rtk_ok, null);
        builder.create();
        builder.show();
    }

    @Override
    public void onProgressBarTimeout() {
        super.onProgressBarTimeout();

        checkStatus();
    }

    public abstract void startOtaProcess();

    public void selectFile() {
        // During a run the loaded image cannot be replaced, only inspected.
        if (isOtaProcessing()) {
            showBinInfoDialog();
        } else {
            // The picker opens only when no image is loaded. Otherwise the bin info dialog is
            // shown, and the file can be changed from there through BinInfoListener.
            if (binInfo == null) {
                // start pick bin or zip file
                fileChooser.pickFile(Intent.ACTION_GET_CONTENT)
                        .subscribe(new FileSelectedConsumer(this), ErrorLogConsumer.instance, CompleteLogAction.instance);
            } else {
                showBinInfoDialog();
            }
        }
    }

    /**
     * Returns null for any state not listed, for example STATE_INIT or STATE_LE_ADVERTINSING
     * (0x0103). Several reconnect-like states share one text.
     */
    public String parseState(int state) {
        String ret = null;
        switch (state) {
            case STATE_OTA_PROCESSING:
                ret = getString(R.string.rtk_dfu_pressure_state_ota_processing);
                break;
            case STATE_OTA_WAIT_ACTIVE_IMAGE:
                ret = getString(R.string.rtk_dfu_pressure_state_wait_active_image);
                break;
            case STATE_OTA_WAIT_CORRECT_EVB_STATE:
            case STATE_OTA_RECONNECTING_BREDR:
                ret = getString(R.string.rtk_dfu_pressure_state_reconnect_bredr);
                break;
            case STATE_OTA_SCANNING_BREDR:
                ret = getString(R.string.rtk_dfu_pressure_state_scanning_bredr);
                break;
            case STATE_ABORTED:
                ret = getString(R.string.rtk_dfu_pressure_state_aborted);
                break;
            case STATE_ABORT_PROCESSING:
                ret = getString(R.string.rtk_dfu_pressure_state_aborted_processing);
                break;
            case STATE_BREDR_CONNECTING:
                ret = getString(R.string.rtk_dfu_pressure_state_reconnect_bredr);
                break;
            default:
                break;
        }
        return ret;
    }

    public void selectWorkMode() {
        final List<OtaModeInfo> modes = getDfuHelper().
                getSupportedModes();
        // With no supported modes (null or empty), mode 0 is used. With exactly one mode, it is
        // applied without asking.
        if (modes != null && modes.size() > 0) {
            if (modes.size() == 1) {
                changeWorkMode(modes.get(0).getWorkmode());
            } else {
                SelectWorkmodeFragment.OnDialogListener listener = new SelectWorkmodeFragment.OnDialogListener() {

                    @Override
                    public void onListViewItemClick(OtaModeInfo otaModeInfo) {
                        changeWorkMode(otaModeInfo.getWorkmode());
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling the dialog falls back to the first supported mode, so a mode
                        // is always set.
                        changeWorkMode(modes.get(0).getWorkmode());
                    }
                };

                try {
                    DialogFragment selectWorkmodeFragment = SelectWorkmodeFragment
                            .getInstance(null, (ArrayList<OtaModeInfo>) modes, listener);
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                            .beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    selectWorkmodeFragment.show(fragmentTransaction, "SelectWorkmodeFragment");
                } catch (Exception e) {
                    e.printStackTrace();
                    ZLogger.e(e.toString());
                    changeWorkMode(modes.get(0).getWorkmode());
                }
            }
        } else {
            changeWorkMode(0);
        }
    }

    public void showTestResult() {
        if (testResultFragment == null) {
            testResultFragment = new TestResultFragment();
        }

        // The report is pushed on every call, so the dialog shows results added since it was last
        // opened.
        testResultFragment.setTestResults(getTestReport());

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        if (testResultFragment.isAdded()) {
            testResultFragment.dismiss();
        } else {
            testResultFragment.show(fragmentTransaction, "TestResultFragment");
        }
    }

    public void onTestCompleted() {
        testCompleted = true;
        // STATE_ABORTED clears the OTA-processing bit, so back and settings work again after
        // completion.
        notifyProcessStateChanged(STATE_ABORTED);

        // The report is exported right away, and status is rechecked so the UI can reflect
        // completion.
        exportTestReport();

        checkStatus();
    }
}
