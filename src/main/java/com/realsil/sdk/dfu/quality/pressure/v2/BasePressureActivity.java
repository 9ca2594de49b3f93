/*
 * Base activity for a Bluetooth OTA firmware test screen. It gets the default Bluetooth adapter
 * and connects to a device picked by scanning. It offers dialogs for the image file, the device
 * info, the test results and the choice of OTA work mode. It turns events from the manager into
 * screen updates by two routes: the handler's switch, fed by postMessageWhat and sendMessage, and
 * pressureManagerCallback, which runs the same updates directly. Subclasses supply
 * getPressureManager and getDfuHelper and fill the hooks updateMessageView, checkStatus,
 * refreshTestResult, redirect2Settings and handleMessageImpl. The selected binInfo, the connected
 * bluetoothDevice and the reused dialog fragments are shared state that these paths read and
 * reset.
 */
package com.realsil.sdk.dfu.quality.pressure.v2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.pressure.callbacks.BinResetListener;
import callbacks.FileTypeFilter;
import callbacks.FilePickListener;
import app.pressure.callbacks.PressureDisconnectListener;
import callbacks.SortOrder;

import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaModeInfo;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.TestResult;
import com.realsil.sdk.dfu.quality.pressure.PressureManagerCallback;
import com.realsil.sdk.dfu.quality.pressure.TestResultFragment;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.device.DeviceInfoDialogFragment;
import com.realsil.sdk.dfu.support.image.BinInfoDialogFragment;
import com.realsil.sdk.dfu.support.ui.SelectWorkmodeFragment;
import com.realsil.sdk.dfu.utils.DfuAdapter;
import com.realsil.sdk.support.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import app.filebrowser.FilePicker;

import app.util2.LogUtil;

public abstract class BasePressureActivity<T extends DfuAdapter, PM extends PressureManager> extends BaseActivity {
    /**
     * Message codes handled by the handler's switch; any other code, including those passed
     * through notifyError and notifyTestError, goes to handleMessageImpl.
     */
    public static final int MSG_PRESSURE_STATE_CHANGED = 0x01;
    public static final int MSG_TEST_RESULT_CHANGED = 0x2;
    public static final int MSG_TARGET_INFO_CHANGED = 0x4;
    public static final int MSG_OTA_PROCESS_STATE_CHANGED = 0x5;
    public static final int MSG_OTA_PROCESS_CHANGED = 0x6;

    /**
     * Durations in milliseconds: 2*60*1000 = 120000 ms bounds the connecting progress bar in
     * onBtScannerCallback, and the next two come to 30000 and 20000 ms.
     */
    public static final int CONNECT_TIME_OUT = 2 * 60 * 1000;
    public static final int BREDR_SCAN_PERIOD = 30 * 1000;
    public static final int ACTIVE_IMAGE_AND_RESET_TIMEOUT = 20 * 1000;

    /**
     * (10*2)*10/10 evaluates to 20.
     */
    public static final int MAX_CONTINUOUS_FAIL_COUNT = (10 * 2) * 10 / 10;

    public BluetoothAdapter bluetoothAdapter;

    public BinInfoDialogFragment binInfoDialogFragment;

    public FilePicker fileChooser;

    /**
     * Read directly by onDestroy and by the OTA process-state branches; other code reaches the
     * manager through the abstract getPressureManager().
     */
    @Nullable
    @Keep
    public PM mPressureManager;
    @Nullable
    @Keep
    public T mDfuHelper;

    public BluetoothDevice bluetoothDevice;
    public DeviceInfoDialogFragment deviceInfoDialogFragment;

    public TestResultFragment testResultFragment;

    public String deviceAddress;

    public BinInfo binInfo;

    /**
     * Created with no Looper argument, so it binds to the looper of the thread that builds the
     * activity, and every case below runs there in message order.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_PRESSURE_STATE_CHANGED: {
                    // The state is read again from the manager, not from the message, so the code
                    // sent with the message is not used here.
                    int state = getPressureManager().getState();
                    //更新界面状态
                    updateMessageView(getPressureManager().parseState(state));

                    // Only 4096 and 4097 touch the progress bar: 4096 shows it with the
                    // export-report text and 4097 dismisses it; every state still updates the
                    // message text.
                    if (state == 4096) {
                        showProgressBar(R.string.message_export_test_report_peocessing);
                    } else if (state == 4097) {
                        cancelProgressBar();
                    }

                    // Lets the subclass re-evaluate its controls after each state change.
                    checkStatus();
                }
                break;
                case MSG_TEST_RESULT_CHANGED:
                    // Passing -1 as progress resets the progress display, the same reset used when
                    // progress info is null.
                    updateMessageView(-1);
                    refreshTestResult();
                    break;
                case MSG_TARGET_INFO_CHANGED:
                    cancelProgressBar();
                    // New target info drops the selected image, so the next long click in
                    // longClickFile opens the file picker again.
                    binInfo = null;
                    checkStatus();

                    // The work-mode choice is offered only when no OTA is running and device info
                    // has been read.
                    if (!getPressureManager().isOtaProcessing()) {
                        if (getPressureManager().getOtaDeviceInfo() != null) {
                            selectWorkMode();
                        }
                    }
                    break;
                case MSG_OTA_PROCESS_STATE_CHANGED:
                    try {
                        cancelProgressBar();
                        //设置进度条状态
                        String state = getString(DfuHelperImpl.getProgressStateResId(mPressureManager.getProcessState()));
                        updateMessageView(state);
                    } catch (Exception e) {
                        LogUtil.logException(e);
                    }
                    break;
                case MSG_OTA_PROCESS_CHANGED:
                    DfuProgressInfo progressInfo = (DfuProgressInfo) msg.obj;

                    if (progressInfo != null) {
                        //设置进度条进度
                        updateMessageView(progressInfo.getTotalProgress());

                        // In process state 521 it also shows which file is being sent. Math.min
                        // caps the 1-based index at the file count: index 2 of 3 files shows 3/3,
                        // and index 3 of 3 still shows 3/3.
                        if (getPressureManager().getProcessState() == 521) {
                            updateMessageView(getString(R.string.rtk_dfu_state_ota_send_file, Math.min(progressInfo.getCurrentFileIndex() + 1, progressInfo.getMaxFileCount()), progressInfo.getMaxFileCount()));
                        }
                    } else {
                        //重置进度条显示
                        updateMessageView(-1);
                    }
                    break;
                default:
                    handleMessageImpl(msg);
                    break;
            }
        }
    };

    /**
     * Copies the field to a local so the null check and the send use the same reference; the
     * message carries no payload.
     */
    public void postMessageWhat(int what) {
        Handler mHandler = handler;
        if (null != mHandler) {
            mHandler.sendMessage(mHandler.obtainMessage(what));
        } else {
            ZLogger.w("handler is null");
        }
    }

    /**
     * 在子类中实现扩展
     *
     * @see #MSG_PRESSURE_STATE_CHANGED
     * @see #MSG_TEST_RESULT_CHANGED
     * @see #MSG_TARGET_INFO_CHANGED
     * @see #MSG_OTA_PROCESS_STATE_CHANGED
     * @see #MSG_OTA_PROCESS_CHANGED
     */
    public void handleMessageImpl(Message msg) {
    }

    /**
     * 由子类实现
     */
    public abstract T getDfuHelper();

    /**
     * Writes the mode into the manager's DFU config as given, without checking it against the
     * supported modes.
     */
    public void changeWorkMode(final int workMode) {
        getPressureManager().getDfuConfig().setOtaWorkMode(workMode);
    }

    /**
     * 显示升级文件信息
     */
    @SuppressWarnings("ConstantConditions")
    public void showBinInfoDialogFragment() {
        // One fragment is created and reused, and later calls reload it with the current binInfo.
        // Each call toggles it: it is dismissed if already shown, otherwise shown. A failure in
        // the transaction is logged, not thrown.
        try {
            if (binInfoDialogFragment == null) {
                binInfoDialogFragment = BinInfoDialogFragment.getInstance(null, binInfo);
                binInfoDialogFragment.setOnFragmentListener(new BinResetListener(this));
            } else {
                binInfoDialogFragment.reload(binInfo);
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            if (binInfoDialogFragment.isAdded()) {
                binInfoDialogFragment.dismiss();
            } else {
                binInfoDialogFragment.show(ft, "ImageInfoDialogFragment");
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    @Nullable
    public BluetoothDevice getRemoteDevice(String deviceAddress) {
        // Returns null when there is no adapter or when getRemoteDevice throws, as it does for a
        // malformed address.
        if (bluetoothAdapter == null) {
            return null;
        }

        try {
            return bluetoothAdapter.getRemoteDevice(deviceAddress);
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }

        return null;
    }

    /**
     * onActivityResult calls this once the Bluetooth enable request with code 35 succeeds.
     */
    public void initialize() {
        //判断当前设备是否支持蓝牙
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            ZLogger.e(true, "Bluetooth Not Suppoerted !!!");
            finish();
        }
        ZLogger.v("initialize");

        getDfuHelper().initialize();
    }

    @SuppressWarnings("ConstantConditions")
    public boolean isBLEEnabled() {
        // Queries the system BluetoothManager instead of the cached field; gives false if the
        // service or adapter is missing or Bluetooth is off.
        BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter ba = null;
        if (bm != null) {
            ba = bm.getAdapter();
        }
        return ba != null && ba.isEnabled();
    }

    /**
     * Returns nothing: when the system lacks the BLE feature it shows a toast and finishes the
     * activity.
     */
    public void isBLESupported() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showShortToast(R.string.rtk_dfu_toast_no_ble);
            finish();
        }
    }

    /**
     * During OTA a long click only shows the image info. Otherwise it opens the file picker when
     * no image is selected yet, or shows the selected image's info.
     */
    public void longClickFile() {
        if (getPressureManager().isOtaProcessing()) {
            //ota过程中，长按显示image信息
            showBinInfoDialogFragment();
        } else {
            //非ota过程，长按选择image file
            if (binInfo == null) {
                // The picked file comes back through FilePickListener, bound to this activity.
                fileChooser.pickFile("android.intent.action.GET_CONTENT").start(new FilePickListener(this), SortOrder.instance, FileTypeFilter.instance);
            } else {
                showBinInfoDialogFragment();
            }
        }
    }

    /**
     * The error code becomes the message code, so the handler's switch runs for it if it matches
     * one of the five constants, else handleMessageImpl does.
     */
    public void notifyError(int code, String message) {
        sendMessage(code, message);
    }

    public void notifyTestError(int code, TestResult result) {
        sendMessage(code, result);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 35: on RESULT_OK Bluetooth setup runs; any other result ends the activity.
        if (requestCode == 35) {
            if (resultCode == RESULT_OK) {
                showShortToast(R.string.rtk_dfu_toast_bt_enabled);
                initialize();
            } else {
                showShortToast(R.string.rtk_dfu_toast_bt_not_enabled);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is blocked with a warning while OTA runs.
        if (getPressureManager().isOtaProcessing()) {
            warnOtaProcessing();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onBtScannerCallback(BluetoothDevice device, SpecScanRecord scanRecord) {
        super.onBtScannerCallback(device, scanRecord);
        // Kept for the device info dialog; the local name comes from the scan record, or is
        // cleared when the record is null.
        bluetoothDevice = device;
        if (scanRecord != null) {
            getPressureManager().getDfuConfig().setLocalName(scanRecord.getDeviceName());
        } else {
            getPressureManager().getDfuConfig().setLocalName(null);
        }

        // The progress bar lasts at most CONNECT_TIME_OUT. Here it is cancelled only when
        // connectDevice fails at once; otherwise a later target-info or OTA-state event cancels
        // it.
        showProgressBar(getString(R.string.rtk_dfu_connect_device, device.getAddress()), CONNECT_TIME_OUT);
        boolean success = getPressureManager().connectDevice(device, false);
        if (!success) {
            cancelProgressBar();
            showShortToast(R.string.rtk_dfu_toast_operation_failed);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // longClickFile uses this picker, so it is only ready after onCreate.
        fileChooser = new FilePicker(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pressure, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        ZLogger.d(true, "onDestroy");

        // Queued handler messages are dropped so no UI update runs after destroy; then the
        // manager, if set, is told to release its resources.
        super.onDestroy();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (mPressureManager != null) {
            mPressureManager.onDestroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (R.id.action_pressure_settings == id) {
            if (getPressureManager().isOtaProcessing()) {
                //update过程中，用户不能更改
                warnOtaProcessing();
            } else {
                //进入设置界面
                redirect2Settings();
            }
        }

        // Returns true for every item, so this activity consumes all menu selections, not only the
        // settings action.
        return true;
    }

    /**
     * 由子类实现，进入设置界面
     */
    public void redirect2Settings() {
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes subclass controls each time the screen returns to the foreground.
        checkStatus();
    }

    /**
     * 由子类实现，刷新测试结果
     */
    public void refreshTestResult() {
    }

    public void selectWorkMode() {
        final List<OtaModeInfo> modes = getDfuHelper().getSupportedModes();

        // A null or empty list selects mode 0, and a single mode is applied directly. With several
        // modes a dialog is shown, and cancelling it falls back to the first mode.
        if (modes == null || modes.size() <= 0) {
            changeWorkMode(0);
        }
        // 如果只有一种模式支持，则设置为该模式
        else if (modes.size() == 1) {
            changeWorkMode(modes.get(0).getWorkmode());
        } else {
            SelectWorkmodeFragment.OnDialogListener listener = new SelectWorkmodeFragment.OnDialogListener() {
                @Override
                public void onListViewItemClick(final OtaModeInfo info) {
                    changeWorkMode(info.getWorkmode());
                }

                @Override
                public void onCancel() {
                    OtaModeInfo info = modes.get(0);

                    changeWorkMode(info.getWorkmode());
                }
            };

            try {
                // If building or showing the dialog throws, the first mode is applied below, so a
                // mode is still set.
                DialogFragment workModeFragment = SelectWorkmodeFragment.getInstance(null,
                        (ArrayList<OtaModeInfo>) modes, listener);

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                workModeFragment.show(ft, "SelectWorkmodeFragment");
            } catch (Exception e) {
                e.printStackTrace();
                ZLogger.e(e.toString());
                changeWorkMode(modes.get(0).getWorkmode());
            }
        }
    }

    /**
     * Like postMessageWhat, but the message carries o in obj, as MSG_OTA_PROCESS_CHANGED expects a
     * DfuProgressInfo.
     */
    public void sendMessage(int what, Object o) {
        Handler mHandler = handler;
        if (null != mHandler) {
            mHandler.sendMessage(mHandler.obtainMessage(what, o));
        } else {
            ZLogger.w("handler is null");
        }
    }

    /**
     * 由子类实现相关逻辑
     */
    public void updateMessageView(String message) {

    }

    /**
     * 由子类实现相关逻辑
     */
    public void updateMessageView(int progress) {

    }

    @SuppressWarnings("ConstantConditions")
    public void showDeviceInfoDialogFragment() {
        try {
            // Same toggle-and-reuse pattern as the image info dialog, loaded with the last scanned
            // device and the manager's current device info.
            if (deviceInfoDialogFragment == null) {
                deviceInfoDialogFragment = DeviceInfoDialogFragment.getInstance(null, bluetoothDevice,
                        getPressureManager().getOtaDeviceInfo());
                deviceInfoDialogFragment.setOnFragmentListener(new PressureDisconnectListener(this));
            } else {
                deviceInfoDialogFragment.reload(bluetoothDevice, getPressureManager().getOtaDeviceInfo());
            }
            FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            if (deviceInfoDialogFragment.isAdded()) {
                deviceInfoDialogFragment.dismiss();
            } else {
                deviceInfoDialogFragment.show(ft, "DeviceInfoDialogFragment");
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    /**
     * Not wrapped in a try, unlike the other dialogs. The report is set again on each call before
     * the fragment is toggled.
     */
    public void showTestResult() {
        if (testResultFragment == null) {
            testResultFragment = new TestResultFragment();
        }
        testResultFragment.setTestResults(getPressureManager().getTestReport());
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        if (testResultFragment.isAdded()) {
            testResultFragment.dismiss();
        } else {
            testResultFragment.show(ft, "TestResultFragment");
        }
    }

    public void warnOtaProcessing() {
        // A modal notice whose only button, OK, just closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(R.string.rtk_dfu_toast_ota_is_processing)
                .setPositiveButton(R.string.rtk_ok, null);
        builder.create();
        builder.show();
    }

    public abstract PM getPressureManager();

    /**
     * 由子类实现相关逻辑
     */
    public void checkStatus() {

    }

    /**
     * 相关回调
     */
    public PressureManagerCallback pressureManagerCallback = new PressureManagerCallback() {
        @Override
        public void onPressureStateChanged(int state) {
            super.onPressureStateChanged(state);
            //更新界面状态
            updateMessageView(getPressureManager().parseState(state));

            if (state == 4096) {
                showProgressBar(R.string.message_export_test_report_peocessing);
            } else if (state == 4097) {
                cancelProgressBar();
            }

            checkStatus();
        }


        @Override
        public void onOtaStateChanged(int state) {
            super.onOtaStateChanged(state);
            // State 527 clears the image, cancels the progress bar and may open the work-mode
            // choice, as MSG_TARGET_INFO_CHANGED does.
            if (state == 527) {
                binInfo = null;

                cancelProgressBar();
                binInfo = null;

                checkStatus();
                if (!getPressureManager().isOtaProcessing()) {
                    if (getPressureManager().getOtaDeviceInfo() != null) {
                        selectWorkMode();
                    }
                }
            } else if (state == 4097 ||
                    state == 4098) {
                // For 4097 and 4098 the reset happens only when no OTA is running at that moment.
                if (!getPressureManager().isOtaProcessing()) {
                    cancelProgressBar();
                    binInfo = null;

                    checkStatus();
                    if (!getPressureManager().isOtaProcessing()) {
                        if (getPressureManager().getOtaDeviceInfo() != null) {
                            selectWorkMode();
                        }
                    }
                }
            }
        }

        @Override
        public void onOtaProcessStateChanged(int state) {
            super.onOtaProcessStateChanged(state);
            try {
                cancelProgressBar();
                //设置进度条状态
                String message = getString(DfuHelperImpl.getProgressStateResId(mPressureManager.getProcessState()));
                updateMessageView(message);
            } catch (Exception e) {
                LogUtil.logException(e);
            }
        }

        @Override
        public void onOtaProgressChanged(DfuProgressInfo progressInfo) {
            super.onOtaProgressChanged(progressInfo);
            if (progressInfo != null) {
                //设置进度条进度
                updateMessageView(progressInfo.getTotalProgress());

                // Same file-count text as the handler: index 0 of 2 files shows 1/2.
                if (getPressureManager().getProcessState() == 521) {
                    updateMessageView(getString(R.string.rtk_dfu_state_ota_send_file, Math.min(progressInfo.getCurrentFileIndex() + 1, progressInfo.getMaxFileCount()),
                            progressInfo.getMaxFileCount()));
                }
            } else {
                //重置进度条显示
                updateMessageView(-1);
            }
        }

        @Override
        public void onTestResultChanged(TestResult result) {
            super.onTestResultChanged(result);
            // Same as MSG_TEST_RESULT_CHANGED: the progress is reset, then the subclass reloads
            // its results.
            updateMessageView(-1);
            refreshTestResult();
        }
    };
}
