/*
 * Base activity for automated firmware-update test cases over Bluetooth LE. It sets up a GATT
 * update adapter and an LE scanner, connects to a target device, and turns update callbacks into
 * test results and handler messages. Adapter callbacks are moved to the UI thread, and scanner
 * events and report export are posted to mHandle, whose messages reach handleMessageImpl. That
 * hook, handleAutoTestResult, checkStatus, updateDfuProcessState and notifyDfuProcessChanged are
 * empty here for subclasses to fill. State is shared through public fields, chiefly stateFlags,
 * whose 0x200 bit marks a run in progress and decides how errors and scanned targets are handled.
 * initialize must run before scanning or connecting, and onTestComplete ends a run and exports the
 * report.
 */
package com.realsil.sdk.dfu.quality.automator;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util2.LogUtil;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.LeScannerPresenter;
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord;
import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.quality.CertificationDialogFragment;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.TestResult;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.device.DeviceInfoDialogFragment;
import com.realsil.sdk.dfu.utils.ConnectParams;
import com.realsil.sdk.dfu.utils.DfuAdapter;
import com.realsil.sdk.dfu.utils.GattDfuAdapter;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.scanner.ScannerActivity;

public abstract class BaseCaseActivity extends BaseActivity {

    /**
     * Base wait before an activated image counts as running; the 258 handler adds a part that
     * grows with image size.
     */
    public final static int MIN_IMAGE_WAIT_ACTIVE_TIME = 4000;

    /**
     * All the message codes below are distinct (0x1, 0x2, 0x3, 0x4, 0x5, 0x7, 0x9), so
     * handleMessageImpl can tell them apart by msg.what alone.
     */
    public final static int OTA_GET_FILE_INFO_SUCCESS = 0x3;
    public final static int OTA_GET_FILE_INFO_FAIL = 0x4;
    public final static int MSG_OTA_FAILED = 0x01;
    public final static int MSG_AUTO_TEST_DEVICE_SCANED = 0x02;
    public final static int MSG_PROCESS_STATE_CHANGED = 0x05;
    public final static int MSG_EXPORT_TEST_REPORT_SUCCESS = 0x09;
    public final static int MSG_TRIGGLE_START_OTA = 0x07;

    public TestResultFragment testResultFragment;
    public CertificationDialogFragment certificationDialogFragment;

    public BinInfo mBinInfo;
    public OtaDeviceInfo mOtaDeviceInfo;
    public DfuProgressInfo mDfuProgressInfo;
    public BluetoothDevice bluetoothDevice;
    public DeviceInfoDialogFragment deviceInfoDialogFragment;

    /**
     * Last process state reported by the adapter, kept so subclasses can read it outside the
     * callback.
     */
    public int mProcessState;
    /**
     * Bit flags for the current test phase; notifyProcessStateChanged replaces the whole value,
     * and isOtaProcessing tests bit 0x200.
     */
    public int stateFlags = 0;

    public DfuConfig dfuConfig;
    public GattDfuAdapter dfuAdapter;
    public BluetoothAdapter bluetoothAdapter;
    public LeScannerPresenter mScannerPresenter;
    public CaseTestReport testReport;
    /**
     * Computed when an image is activated, as MIN_IMAGE_WAIT_ACTIVE_TIME plus the active image
     * size divided by 30.
     */
    public long mWaitActiveTime;

    @Keep
    public int mLoopCounter = 0x0;

    /**
     * Built lazily once, with battery and version checks off and automatic activation on; later
     * calls return the same object, so settings made on it, such as the target address, persist.
     */
    public DfuConfig getDfuConfig() {
        if (dfuConfig == null) {
            dfuConfig = new DfuConfig();
            dfuConfig.setFileIndicator(-1);
            dfuConfig.setBatteryCheckEnabled(false);
            dfuConfig.setVersionCheckEnabled(false);
            dfuConfig.setAutomaticActiveEnabled(true);
        }
        return dfuConfig;
    }

    public final DfuAdapter.DfuHelperCallback dfuHelperCallback = new DfuAdapter.DfuHelperCallback() {

        @Override
        public void onProgressChanged(final DfuProgressInfo progressInfo) {
            super.onProgressChanged(progressInfo);
            BaseCaseActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stored so the 258 handler can size the post-activation wait from the active
                    // image size.
                    mDfuProgressInfo = progressInfo;
                    ZLogger.v("onProgressChanged: progress= " + progressInfo.getProgress());
                    // The hook receives the total progress across all images, not the per-image
                    // value that is logged.
                    notifyDfuProcessChanged(progressInfo.getTotalProgress());
                }
            });
        }

        @Override
        public void onError(final int code, final int extCode) {
            BaseCaseActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cancelProgressBar();
                    // An error during a case is its result.
                    if (isOtaProcessing()) {
                        handleAutoTestResult(new TestResult(3, extCode,
                                DfuHelperImpl.parseError(BaseCaseActivity.this, code, extCode)));
                    }
                    // Runs on every error, in or out of a run, so the subclass can refresh its
                    // status display.
                    BaseCaseActivity.this.checkStatus();
                }
            });
        }

        @Override
        public void onStateChanged(final int state) {
            super.onStateChanged(state);
            BaseCaseActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 527: connected and device info read, which validates a pending case.
                    if (state == 527) {
                        cancelProgressBar();
                        mOtaDeviceInfo = getDfuHelper().getOtaDeviceInfo();
                        notifyTargetInfoChanged();
                    }
                    // Called for every connection state, not only 527, so the status display
                    // follows disconnects too.
                    BaseCaseActivity.this.checkStatus();
                }
            });
        }

        @Override
        public void onProcessStateChanged(final int processState, final Throughput throughput) {
            super.onProcessStateChanged(processState, throughput);
            BaseCaseActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProcessState = processState;
                    // The process state is turned into a string resource for the hook before the
                    // 258 check, so the last step is shown as well.
                    updateDfuProcessState(getString(DfuHelperImpl.getProgressStateResId(processState)));
                    // 258: image sent and activated; the device is given time to reboot into it.
                    if (processState == 258) {
                        // Example: an active image size of 300000 gives 4000 + 300000 / 30 =
                        // 14000; without progress info the wait is just 4000.
                        mWaitActiveTime = MIN_IMAGE_WAIT_ACTIVE_TIME
                                + (mDfuProgressInfo != null ? mDfuProgressInfo.getActiveImageSize() / 30 : 0);
                        handleAutoTestResult(new TestResult(0, 0, null));
                    }
                }
            });
        }
    };

    /**
     * Creates the shared adapter on first use and registers dfuHelperCallback only then, so
     * repeated calls never register it twice.
     */
    public GattDfuAdapter getDfuHelper() {
        if (dfuAdapter == null) {
            dfuAdapter = GattDfuAdapter.getInstance(this);
            dfuAdapter.addDfuHelperCallback(dfuHelperCallback);
        }
        return dfuAdapter;
    }

    public CaseTestReport getTestReport() {
        if (testReport == null) {
            testReport = new CaseTestReport();
        }
        return testReport;
    }

    /**
     * 2048 is 0x800, and 0x800 & 0x200 is 0, so replacing the flags with it makes isOtaProcessing
     * false before status is refreshed and the report is exported.
     */
    public void onTestComplete() {
        aborted = true;
        notifyProcessStateChanged(2048);
        checkStatus();
        exportTestReport();
    }

    public void handleAutoTestResult(TestResult result) {

    }

    public void handleMessageImpl(Message msg) {

    }

    public void updateDfuProcessState(String msg) {

    }

    public void notifyDfuProcessChanged(int state) {

    }

    public void checkStatus() {

    }

    @Override
    public void onBtScannerCallback(BluetoothDevice scanDevice, SpecScanRecord scanRecord) {
        // Any device picked through the base activity's scanner is connected at once.
        super.onBtScannerCallback(scanDevice, scanRecord);
        connectRemoteDevice(scanDevice, false);
    }

    public void initialize() {
        ZLogger.v("initialize");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // No default adapter means no Bluetooth, so the activity closes before building the
        // adapter or scanner.
        if (bluetoothAdapter == null) {
            ZLogger.e(true, "Bluetooth Not Suppoerted !!!");
            finish();
            return;
        }
        GattDfuAdapter adapter = getDfuHelper();
        adapter.initialize();

        // Scanner results go to scannerCallback; the scan period is 30 * 1000 = 30000.
        ScannerParams params = new ScannerParams(17);
        params.setScanPeriod(30 * 1000);
        mScannerPresenter = new LeScannerPresenter(this, params, scannerCallback);
        mScannerPresenter.init();
        ZLogger.v("initialize finished");
    }

    /**
     * 连接远端设备
     */
    public void connectRemoteDevice(BluetoothDevice target, boolean enableHidReconnect) {
        // The target is stored before checkStatus so an overriding checkStatus sees the new
        // device.
        bluetoothDevice = target;
        checkStatus();

        ZLogger.v("isHid:" + enableHidReconnect);
        ConnectParams connectParams = new ConnectParams.Builder()
                .address(bluetoothDevice.getAddress())
                .hid(false)
                .build();
        getDfuHelper().connectDevice(connectParams);
    }

    public void showTestResult() {
        // Nothing is shown while the report has no cases.
        if (getTestReport().getTotalCasesCount() <= 0)
            return;
        if (testResultFragment == null) {
            testResultFragment = new TestResultFragment();
        }
        testResultFragment.setTestResults(getTestReport());
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Toggles the dialog: a second call while it is shown dismisses it.
        if (testResultFragment.isAdded()) {
            testResultFragment.dismiss();
        } else {
            testResultFragment.show(ft, "TestResultFragment");
        }
    }

    public void showDeviceInfoDialogFragment() {
        try {
            // Built once with a disconnect listener; later calls reload the same dialog with the
            // current device and device info instead of creating a new one.
            if (deviceInfoDialogFragment == null) {
                deviceInfoDialogFragment = DeviceInfoDialogFragment.getInstance(null, bluetoothDevice,
                        mOtaDeviceInfo);
                deviceInfoDialogFragment.setOnFragmentListener(new DeviceInfoDialogFragment.OnFragmentListener() {
                    @Override
                    public void onClickDisconnect() {
                        if (deviceInfoDialogFragment.isAdded()) {
                            deviceInfoDialogFragment.dismiss();
                        }
                    }
                });
            } else {
                deviceInfoDialogFragment.reload(bluetoothDevice,
                        mOtaDeviceInfo);
            }
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Same toggle as the result dialog; any exception from building or showing is only
            // logged.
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
     * Set to true by onTestComplete and onDestroy.
     */
    public boolean aborted = false;

    public void exportTestReport() {
        // The report is written on a worker thread; once export returns, the success message is
        // posted to mHandle, so handleMessageImpl sees it on the handler's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                getTestReport().export();
                mHandle.sendMessage(mHandle.obtainMessage(MSG_EXPORT_TEST_REPORT_SUCCESS));

            }
        }).start();
    }

    public boolean isBLESupported() {
        return this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBLEEnabled() {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        // Returns false when the Bluetooth service or its adapter is missing, as well as when the
        // adapter is off.
        return adapter != null && adapter.isEnabled();
    }


    @Override
    public void onDestroy() {
        ZLogger.d(true, "onDestroy");
        super.onDestroy();
        aborted = true;
        // Aborts any transfer before closing the adapter, then releases the scanner and stops log
        // writing.
        if (null != dfuAdapter) {
            dfuAdapter.abort();
            dfuAdapter.close();
        }
        if (null != mScannerPresenter) {
            mScannerPresenter.onDestroy();
        }

        WriteLog.getInstance().stopLog();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (null != mScannerPresenter) {
            // Scanning stops whenever the activity leaves the foreground.
            mScannerPresenter.scanDevice(false);
        }
    }

    public boolean isOtaProcessing() {
        return (stateFlags & 0x200) == 0x200;
    }

    public void notifyProcessStateChanged(int state) {
        ZLogger.v(String.format(">> mstate=0x%04X > 0x%04X", stateFlags, state));
        // The new value replaces all bits; the log shows both, for example 0x0200 > 0x0800.
        stateFlags = state;
        if (mHandle != null) {
            // The message carries no payload, so the handler must read stateFlags itself.
            Message msg = mHandle.obtainMessage(MSG_PROCESS_STATE_CHANGED);
            mHandle.sendMessage(msg);
        } else {
            ZLogger.w("handler is null");
        }
    }

    public Object scanLock = new Object();

    public void notifyScanLock() {
        // notifyAll needs the monitor of scanLock, hence the synchronized block; it wakes every
        // thread waiting on that lock.
        synchronized (scanLock) {
            try {
                scanLock.notifyAll();
            } catch (Exception e) {
                ZLogger.e(e.toString());
            }
        }
    }

    public void notifyTargetInfoChanged() {
        ZLogger.v("onTargetInfoChanged...");
    }

    public boolean targetScanned = false;

    public ScannerCallback scannerCallback = new ScannerCallback() {

        @Override
        public void onNewDevice(ExtendedBluetoothDevice device) {
            super.onNewDevice(device);
            if (device != null) {
                BluetoothDevice btDevice = device.getDevice();
                if (btDevice != null) {
                    // Only the address stored in the DFU config counts as the target; while it is
                    // unset, equals returns false and every device is ignored.
                    if (btDevice.getAddress().equals(getDfuConfig().getAddress())) {
                        targetScanned = true;
                        ZLogger.d( btDevice.toString());
                        // Outside a run the target is connected; during a run its reappearance
                        // posts MSG_TRIGGLE_START_OTA instead.
                        if (!isOtaProcessing())
                            connectRemoteDevice(btDevice, false);
                        else {
                            if (mHandle != null) {
                                Message msg = mHandle.obtainMessage(MSG_TRIGGLE_START_OTA);
                                mHandle.sendMessage(msg);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onScanStateChanged(int state) {
            super.onScanStateChanged(state);
            // A scan that stops during a run without seeing the target posts MSG_OTA_FAILED with a
            // reason string as msg.obj.
            if (!mScannerPresenter.isScanning() && isOtaProcessing()) {
                if (!targetScanned) {
                    if (mHandle != null) {
                        Message msg = mHandle.obtainMessage(MSG_OTA_FAILED, "no target device scanned");
                        mHandle.sendMessage(msg);
                    }
                }
            }
        }
    };

    /**
     * Bound to the looper of the thread that creates the activity; each message goes to
     * handleMessageImpl before the default handling.
     */
    public final Handler mHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleMessageImpl(msg);
            super.handleMessage(msg);
        }
    };

    public void selectTargetDevice() {
        // Disconnects first, then opens ScannerActivity; the chosen device comes back to
        // onActivityResult under request code 36.
        getDfuHelper().disconnect();
        ScannerParams params = new ScannerParams(17);
        params.setNameNullable(false);

        Intent intent = new Intent(this, ScannerActivity.class);
        intent.putExtra("scannerParams", params);
        startActivityForResult(intent, 36);
    }

    public void warnOtaProcessing() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(R.string.rtk_dfu_toast_ota_is_processing)
                .setPositiveButton(R.string.rtk_ok, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public CertificationDialogFragment.OnDialogListener certificationDialogListener = new CertificationDialogFragment.OnDialogListener() {
        @Override
        public void onSubmit(boolean isPass) {
            // A failed certification closes the activity, while a pass leaves it open.
            if (!isPass) {
                finish();
            }
        }
    };
}
