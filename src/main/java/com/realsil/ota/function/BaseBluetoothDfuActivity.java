/*
 * Drives a firmware update over Bluetooth LE from an activity. It checks Bluetooth support and
 * whether Bluetooth is on, connects to the device chosen by a scan, picks the OTA work mode and
 * file content, copies user settings into the shared DfuConfig, then hands device info and config
 * to the adapter the subclass supplies. otaState holds the process state, and its 0x400 bit gates
 * back navigation and the settings menu. State changes go through stateHandler, so refresh runs on
 * that handler's looper, while the scanner callback and notifyScanLock wake any thread waiting on
 * scanLock.
 */
package com.realsil.ota.function;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.realsil.ota.R;
import com.realsil.sdk.core.bluetooth.GlobalGatt;
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback;
import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord;
import com.realsil.sdk.core.bluetooth.utils.BluetoothUuid;
import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.DataConverter;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.FileTypeInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.model.OtaModeInfo;
import com.realsil.sdk.dfu.params.QcConfig;
import com.realsil.sdk.dfu.support.IOtaListener;
import com.realsil.sdk.dfu.support.device.DeviceInfoDialogFragment;
import com.realsil.sdk.dfu.support.settings.SettingsActivity;
import com.realsil.sdk.dfu.support.settings.SettingsHelper;
import com.realsil.sdk.dfu.support.ui.SelectFileContentTypeFragment;
import com.realsil.sdk.dfu.support.ui.SelectWorkmodeFragment;
import com.realsil.sdk.dfu.utils.BluetoothDfuAdapter;
import com.realsil.sdk.dfu.utils.DfuAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.util2.LogUtil;

import ota.ui.BluetoothDisconnectListener;
import ota.ui.BluetoothFileIndicatorListener;
import ota.ui.BluetoothImageActivateClickListener;
import ota.ui.BluetoothImageDeactivateClickListener;

import sdk.DfuSdk;

import settings.ScanSettingsPrefs;

/**
 * if you dfu over BLE, your activity may be extend this base activity
 */
public abstract class BaseBluetoothDfuActivity<T extends BluetoothDfuAdapter> extends BaseDfuActivity implements IOtaListener {
    //Dialog
    public DeviceInfoDialogFragment deviceInfoFragment;
    /**
     * Created on first use by selectFileContentType and reused afterwards; later calls only
     * replace its type list.
     */
    public SelectFileContentTypeFragment fileContentTypeFragment;
    //BLE
    public BluetoothAdapter bluetoothAdapter;
    public T dfuAdapter;

    /**
     * The target device: startOtaProcess refuses to run while it is null, and the scanner callback
     * matches scan results against its address.
     */
    public BluetoothDevice bluetoothDevice;

    public int lastProcessState;

    // device info for ota process
    public OtaDeviceInfo deviceInfo;

    /**
     * Bit field of the current process state, replaced whole by notifyProcessStateChanged;
     * isOtaProcessing tests only bit 0x400 (1024).
     */
    public int otaState = 0;
    /**
     * Bound to the looper of the thread that builds the activity, so each case runs there. Message
     * 2, which notifyProcessStateChanged posts, only refreshes. Message 1 also shows a connecting
     * progress bar when a device is set. Message 3 drops the loaded image info and, when no OTA is
     * running and device info exists, reruns work mode selection.
     */
    public Handler stateHandler = new Handler(new Handler.Callback() { //UI

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 1:
                    if (bluetoothDevice != null) {
                        String text = getString(R.string.rtkbt_ota_connect_device, bluetoothDevice.getAddress());
                        // 2 * 60 * 1000 = 120000, two minutes expressed in milliseconds.
                        showProgressBar(text, 2 * 60 * 1000L);
                    }
                    refresh();
                    break;
                case 2:
                    refresh();
                    break;
                case 3:
                    // Clearing binInfo before refresh makes the UI redraw without the previously
                    // parsed image.
                    binInfo = null;
                    refresh();
                    if (!isOtaProcessing() && deviceInfo != null) {
                        // Passing false lets the SDK priority work mode win before the
                        // supported-mode list is consulted.
                        selectWorkMode(false);
                    }
                    break;
                default:
                    break;
            }
            // Returning true marks every message as handled, unknown codes included.
            return true;
        }
    });

    // use for scanner process
    public Object scanLock = new Object();
    /**
     * Only a scan result whose address equals bluetoothDevice's counts. For it, bank link mode
     * reconnects when no OTA is running, and any waiter on scanLock is released.
     */
    public ScannerCallback scannerCallback = new ScannerCallback() {
        @Override
        public void onNewDevice(ExtendedBluetoothDevice device) {
            super.onNewDevice(device);

            if (device == null) {
                return;
            }

            BluetoothDevice bd = device.getDevice();
            // Both must be non-null because the address comparison dereferences them; results for
            // other devices are ignored.
            if (bd != null && bluetoothDevice != null) {
                if (bd.getAddress().equals(bluetoothDevice.getAddress())) {
                    if (DfuSdk.instance == null) {
                        ZLogger.w("not initialized, please call initialize(Context context) first");
                    }
                    if (DfuSdk.instance.isBankLinkEnabled()) {
                        if (!isOtaProcessing()) {
                            ZLogger.v("bankLink: " + bd.toString());
                            // Reverse read is false here, unlike onBtScannerCallback, which
                            // derives it from the HOGP service UUID.
                            connectRemoteDevice(bd, false);
                        }
                    }
                    // Runs for a match even when bank link is off, so a waiting thread wakes
                    // whenever the selected device is seen.
                    notifyScanLock();
                }
            }
        }

        @Override
        public void onScanStateChanged(int state) {
            super.onScanStateChanged(state);

            // Any scan state change also wakes waiters, so a thread blocked on scanLock is
            // released when the scan state moves on.
            notifyScanLock();
        }
    };

    /**
     * Only records the mode in the shared DfuConfig; the value is read when startOtaProcess hands
     * the config to the adapter.
     */
    public void changeWorkMode(int workmode) {
        getDfuConfig().setOtaWorkMode(workmode);
    }

    /**
     * Fetches the default adapter. With no adapter the activity finishes; with a disabled one the
     * user is sent to enable Bluetooth, and the result arrives in onActivityResult, which calls
     * this method again.
     */
    @Override
    public void initialize() {
        //---------------------------------------------
        //  get BluetoothAdapter
        //---------------------------------------------
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            ZLogger.e(true, "Bluetooth Not Suppoerted !!!");
            finish();
        }
        ZLogger.v("initialize");
        //---------------------------------------------
        //  check if bluetooth is enabled
        //---------------------------------------------
        if (bluetoothAdapter == null || (!bluetoothAdapter.isEnabled())) {
            redirect2EnableBT();
        }
    }

    /**
     * Returns nothing: when the device lacks the BLE system feature it shows a toast and finishes
     * the activity.
     */
    public void isBLESupported() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
        } else {
            showShortToast(R.string.rtkbt_ota_no_ble);
            finish();
        }
    }

    /**
     * Reads the adapter through BluetoothManager rather than the bluetoothAdapter field, so it
     * reflects the current state even before initialize runs. Returns false when the manager or
     * adapter is missing or Bluetooth is off.
     */
    public boolean isBLEEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = null;
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    @Override
    public boolean isOtaProcessing() {
        // 1024 gives true, while 2050 (0x802) gives false because 0x802 & 0x400 is 0.
        return (otaState & 0x400)
                == 1024;
    }

    /**
     * Sets the file indicator mask and starts OTA directly unless the user must choose. With
     * selection disabled or no supported contents the mask is -1; with exactly one content it is 1
     * << bitNumber, so bit number 3 gives 8. With two or more contents a dialog is shown, and its
     * listener continues the flow.
     */
    public void selectFileContentType() {
        if (DfuSdk.instance == null) {
            ZLogger.w("not initialized, please call initialize(Context context) first");
        }
        if (!DfuSdk.instance.isFileContentSelectionEnabled()) {
            getDfuConfig().setFileIndicator(-1);
            startOtaProcess();
            return;
        }

        List<FileTypeInfo> fileTypeInfos = DfuAdapter.getSupportedFileContents(binInfo);
        if (fileTypeInfos.size() <= 0) {
            getDfuConfig().setFileIndicator(-1);
            startOtaProcess();
            return;
        } else if (fileTypeInfos.size() == 1) {
            FileTypeInfo fileTypeInfo = fileTypeInfos.get(0);
            getDfuConfig().setFileIndicator(1 << fileTypeInfo.getBitNumber());
            startOtaProcess();
            return;
        }

        if (fileContentTypeFragment == null) {
            BluetoothFileIndicatorListener
                    listener = new BluetoothFileIndicatorListener(this);
            // The cast requires getSupportedFileContents to return an ArrayList; any other List
            // type would throw ClassCastException.
            fileContentTypeFragment = SelectFileContentTypeFragment
                    .getInstance(null, (ArrayList<FileTypeInfo>) fileTypeInfos, listener);
        } else {
            fileContentTypeFragment.setFileTypeInfos((ArrayList<FileTypeInfo>) fileTypeInfos);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fileContentTypeFragment.show(transaction, "SelectFileContentTypeFragment");
    }

    /**
     * Copies the current settings into the shared DfuConfig each time an OTA starts, so setting
     * changes take effect on the next run. The UUID and AES key are set only when non-empty, so an
     * empty setting keeps whatever value the config already held.
     */
    public void applyDfuSettings() {
        String uuid = SettingsHelper.Companion.getInstance().getOtaServiceUUID();
        if (!TextUtils.isEmpty(uuid)) {
            getDfuConfig().setOtaServiceUuid(uuid);
        }

        String secretKey = SettingsHelper.Companion.getInstance().getDfuAesKey();
        if (!TextUtils.isEmpty(secretKey)) {
            // The key setting is kept as a hex string and converted to raw bytes here.
            getDfuConfig().setSecretKey(DataConverter.hex2Bytes(secretKey));
        }

        getDfuConfig().setBreakpointResumeEnabled(SettingsHelper.Companion.getInstance().isDfuBreakpointResumeEnabled());
        getDfuConfig().setAutomaticActiveEnabled(SettingsHelper.Companion.getInstance().isDfuAutomaticActiveEnabled());
        getDfuConfig().setBatteryCheckEnabled(SettingsHelper.Companion.getInstance().isDfuBatteryCheckEnabled());
        getDfuConfig().setLowBatteryThreshold(SettingsHelper.Companion.getInstance().getDfuLowBatteryThreshold());
        getDfuConfig().setBatteryLevelFormat(SettingsHelper.Companion.getInstance().getDfuBatteryLevelFormat());
        getDfuConfig().setVersionCheckEnabled(SettingsHelper.Companion.getInstance().isDfuVersionCheckEnabled());
        getDfuConfig().setVersionCheckMode(SettingsHelper.Companion.getInstance().getDfuVersionCheckMode());
        getDfuConfig().setIcCheckEnabled(SettingsHelper.Companion.getInstance().isDfuChipTypeCheckEnabled());
        getDfuConfig().setSectionSizeCheckEnabled(SettingsHelper.Companion.getInstance().isDfuImageSectionSizeCheckEnabled());
        getDfuConfig().setThroughputEnabled(SettingsHelper.Companion.getInstance().isDfuThroughputEnabled());
        getDfuConfig().setMtuUpdateEnabled(SettingsHelper.Companion.getInstance().isDfuMtuUpdateEnabled());
        getDfuConfig().setWaitActiveCmdAckEnabled(SettingsHelper.Companion.getInstance().isDfuActiveAndResetAckEnabled());
        getDfuConfig().setConParamUpdateLatencyEnabled(SettingsHelper.Companion.getInstance().isDfuConnectionParameterLatencyEnabled());
        getDfuConfig().setLatencyTimeout(SettingsHelper.Companion.getInstance().getDfuConnectionParameterLatencyTimeout());
        getDfuConfig().setHandoverTimeout(SettingsHelper.Companion.getInstance().getDfuHandoverTimeout());
        if (DfuSdk.instance == null) {
            ZLogger.w("not initialized, please call initialize(Context context) first");
        }
        getDfuConfig().setFileLocation(DfuSdk.instance.getFileLocation());
        getDfuConfig().setFileSuffix(SettingsHelper.Companion.getInstance().getFileSuffix());

        // Error and completion actions are flag values added or removed to match each toggle, so
        // turning a setting off also clears an action added by an earlier run.
        if (SettingsHelper.Companion.getInstance().isDfuErrorActionDisconnectEnabled()) {
            getDfuConfig().addErrorAction(1);
        } else {
            getDfuConfig().removeErrorAction(1);
        }

        if (SettingsHelper.Companion.getInstance().isDfuErrorActionRefreshDeviceEnabled()) {
            getDfuConfig().addErrorAction(2);
        } else {
            getDfuConfig().removeErrorAction(2);
        }

        if (SettingsHelper.Companion.getInstance().isDfuErrorActionCloseGattEnabled()) {
            getDfuConfig().addErrorAction(4);
            // CLOSE_GATT_ENABLED is a process-wide static, so this choice reaches every reader of
            // GlobalGatt, not only this config.
            GlobalGatt.CLOSE_GATT_ENABLED = true;
        } else {
            getDfuConfig().removeErrorAction(4);
            GlobalGatt.CLOSE_GATT_ENABLED = false;
        }

        if (SettingsHelper.Companion.getInstance().isDfuCompleteActionRemoveBondEnabled()) {
            getDfuConfig().addCompleteAction(1);
        } else {
            getDfuConfig().removeCompleteAction(1);
        }

        getDfuConfig().setPhy(SettingsHelper.Companion.getInstance().getPreferredPhy());
        // The debug preference maps to log level 1, otherwise 0.
        getDfuConfig().setLogLevel(ScanSettingsPrefs.instance.isDebugEnabled() ? 1 : 0);
        // The wait-for-disconnect option is applied only in work mode 0; in other modes the config
        // keeps its previous value.
        if (getDfuConfig().getOtaWorkMode() == 0) {
            getDfuConfig().setWaitDisconnectWhenEnterOtaMode(SettingsHelper.Companion.getInstance().isDfuWaitDisconnectWhenEnterOtaModeEnabled());
        }

        getDfuConfig().setFlowControlEnabled(SettingsHelper.Companion.getInstance().isDfuFlowControlEnabled());
        getDfuConfig().setFlowControlInterval(SettingsHelper.Companion.getInstance().getDfuFlowControlInterval());
    }

    /**
     * Chooses the work mode in order. The SDK priority mode comes first unless it is skipped or
     * disabled. Otherwise the adapter's supported modes decide: none gives mode 0, one is used as
     * is, and several open a picker. If the picker cannot be shown, the first supported mode is
     * set.
     */
    public void selectWorkMode(boolean isSkipPriorityMode) {
        if (!isSkipPriorityMode) {
            if (DfuSdk.instance == null) {
                ZLogger.w("not initialized, please call initialize(Context context) first");
            }
            OtaModeInfo targetMode;

            if (!DfuSdk.instance.isPriorityWorkModeDisabled()) {
                targetMode = getDfuAdapter().getPriorityWorkMode(16);
            } else {
                targetMode = null;
            }

            if (targetMode != null) {
                ZLogger.v(String.valueOf(targetMode.getWorkmode()));
                changeWorkMode(targetMode.getWorkmode());
                return;
            }
        }

        List<OtaModeInfo> supportedModes = getDfuAdapter().getSupportedModes();
        if (supportedModes == null || supportedModes.size() <= 0) {
            changeWorkMode(0);
        } else {
            final OtaModeInfo mode = supportedModes.get(0);
            if (supportedModes.size() == 1) {
                changeWorkMode(mode.getWorkmode());
            } else {
                SelectWorkmodeFragment.OnDialogListener listener = new SelectWorkmodeFragment.OnDialogListener() {
                    @Override
                    public void onListViewItemClick(OtaModeInfo mode) {
                        changeWorkMode(mode.getWorkmode());
                    }

                    // Cancelling leaves the work mode already in DfuConfig unchanged.
                    @Override
                    public void onCancel() {
                    }
                };

                try {
                    DialogFragment dialog = SelectWorkmodeFragment.getInstance(null, (ArrayList<OtaModeInfo>) supportedModes, listener);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    dialog.show(transaction, "SelectWorkmodeFragment");
                } catch (Exception e) {
                    e.printStackTrace();
                    ZLogger.e(e.toString());
                    changeWorkMode(mode.getWorkmode());
                }
            }
        }
    }

    /**
     * Replaces otaState whole rather than merging bits, then posts message 2 so the refresh runs
     * on stateHandler's looper, whatever thread calls this.
     */
    public void notifyProcessStateChanged(int state) {
        ZLogger.v(String.format(Locale.US, "mstate= 0x%04X >> 0x%04X",
                otaState, state));
        otaState = state;
        postMessage(stateHandler, 2);
    }


    /**
     * notifyAll must run while holding scanLock's monitor, otherwise it throws
     * IllegalMonitorStateException; it wakes every thread waiting on the lock.
     */
    public void notifyScanLock() {
        synchronized (scanLock) {
            try {
                scanLock.notifyAll();
            } catch (Exception e) {
                ZLogger.e(e.toString());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_CODE_ENABLE_BT is handled here. A result other than OK closes the activity,
        // because it cannot work without Bluetooth.
        if (requestCode == REQUEST_CODE_ENABLE_BT) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    showShortToast(R.string.rtkbt_ota_toast_bt_enabled);
                    //---------------------------------------------
                    //  get BluetoothAdapter
                    //---------------------------------------------
                    initialize();
                    break;
                default:
                    showShortToast(R.string.rtkbt_ota_toast_bt_not_enabled);
                    finish();
                    break;
            }
        }
    }

    /**
     * While bit 0x400 is set, back asks for confirmation instead of leaving.
     */
    @Override
    public void onBackPressed() {
        if (isOtaProcessing()) {
            confirmExitDuringOta();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Records the advertised name in DfuConfig and connects, asking for reverse read only when the
     * scan record lists the HOGP service UUID. Without a scan record the local name is cleared, so
     * a name from an earlier device is not reused.
     */
    @Override
    public void onBtScannerCallback(BluetoothDevice bd, SpecScanRecord scanRecord) {
        super.onBtScannerCallback(bd, scanRecord);
        boolean reverseRead = false;
        if (scanRecord != null) {
            getDfuConfig().setLocalName(scanRecord.getDeviceName());
            if (scanRecord.getServiceUuids() != null) {
                reverseRead = scanRecord.getServiceUuids().contains(BluetoothUuid.HOGP);
            }

            connectRemoteDevice(bd, reverseRead);
        } else {  // connect
            getDfuConfig().setLocalName(null);
            connectRemoteDevice(bd, false);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dfu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The countdown dialog exists only after showActiveImageSuccessDialog has run, hence the
        // null check.
        if (timeoutDialog != null) {
            timeoutDialog.cancel();
        }

        // Pairs with the restartLog calls in onCreate and startOtaProcess.
        WriteLog.getInstance().stopLog();
    }

    /**
     * Handles only action_settings and returns true for every item, marking all of them as
     * consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            if (isOtaProcessing()) {
                warnOtaProcessing();
            } else {
                // Passes the value of getSettingsIndicator, which is 3 unless a subclass overrides
                // it, to the settings screen.
                SettingsActivity.Companion.newInstance(this, getSettingsIndicator());
            }
        }
        return true;
    }

    @Override
    public void onPendingActiveImage() {
        // Not cancelable, so the user must answer yes or no; each listener receives this activity
        // to act on the pending image.
        new AlertDialog.Builder(this)
                .setMessage(R.string.rtk_dfu_toast_active_image)
                .setPositiveButton(R.string.rtkbt_ota_yes, new BluetoothImageActivateClickListener(this))
                .setNegativeButton(R.string.rtkbt_ota_no, new BluetoothImageDeactivateClickListener(this))
                .setCancelable(false).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume because Bluetooth can be turned off while the activity is in the
        // background.
        if (!isBLEEnabled()) {
            redirect2EnableBT();
        }

        refresh();
    }

    /**
     * Toggles the dialog: a fragment already added is dismissed, otherwise it is shown with the
     * current device data. The fragment is built once and reloaded afterwards, and any exception
     * is logged and swallowed.
     */
    public void showDeviceInfoDialogFragment() {
        try {
            if (deviceInfoFragment == null) {
                deviceInfoFragment = DeviceInfoDialogFragment.getInstance(null, bluetoothDevice, deviceInfo);
                deviceInfoFragment.setOnFragmentListener(new BluetoothDisconnectListener(this));
            } else {
                deviceInfoFragment.reload(bluetoothDevice, deviceInfo);
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            if (deviceInfoFragment.isAdded()) {
                deviceInfoFragment.dismiss();
            } else {
                deviceInfoFragment.show(transaction, "DeviceInfoDialogFragment");
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    /**
     * Order matters. State 1024 is set first, so isOtaProcessing is true before the adapter runs.
     * The address is written before applyDfuSettings, so the config is complete when handed over.
     * A false return switches the state to 2050, which clears bit 0x400 and re-enables back and
     * settings.
     */
    @Override
    public void startOtaProcess() {
        if (bluetoothDevice == null) {
            showShortToast(R.string.rtk_toast_no_device);
            return;
        }

        //create new log file
        WriteLog.getInstance().restartLog();

        cancelProgressBar();

        notifyProcessStateChanged(1024);

        getDfuConfig().setAddress(bluetoothDevice.getAddress());
        applyDfuSettings();

        if (!getDfuAdapter().startOtaProcedure(deviceInfo, getDfuConfig(), getQcConfig(), true)) {
            showShortToast(R.string.rtk_toast_operation_failed);
            notifyProcessStateChanged(2050);
        }
    }

    public int getSettingsIndicator() {
        return 3;
    }

    /**
     * Supplies the adapter used for mode queries and for starting the procedure; it must be
     * non-null whenever selectWorkMode or startOtaProcess runs.
     */
    public abstract T getDfuAdapter();


    /**
     * No QC config by default; a subclass can override this to pass one to startOtaProcedure.
     */
    public QcConfig getQcConfig() {
        return null;
    }

}
