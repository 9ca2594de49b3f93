/*
 * Provides the shared screen logic for flash-dump activities. It gets the Bluetooth adapter and,
 * when Bluetooth is off, sends the user to turn it on, running setup again once request 35 returns
 * OK. It hands each scanned device to the subclass's connectRemoteDevice, with a flag for HOGP
 * support. Subclasses must supply connectRemoteDevice and may override refresh and
 * isOtaProcessing; refresh runs after handler messages, dump selection, progress timeouts and
 * every resume. The dump-choice and device-info dialogs are created once and reused, and log
 * writing restarts in onCreate and stops in onDestroy.
 */
package com.realsil.sdk.dfu.quality.dump;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord;
import com.realsil.sdk.core.bluetooth.utils.BluetoothUuid;
import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.quality.CertificationDialogFragment;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.dump.core.FlashTypeInfo;
import com.realsil.sdk.dfu.support.device.DeviceInfoDialogFragment;
import com.realsil.sdk.support.base.BaseActivity;

import app.dump.DeviceInfoDisconnectListener;
import app.dump.FinishOnClickListener;
import app.util2.LogUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDumpActivity extends BaseActivity {
    public static final int STATE_INIT = 0;
    public static final int STATE_INIT_OK = 1;

    /**
     * The connection states are single bits (0x0100, 0x0200, 0x0400, 0x0800), so they do not
     * overlap with STATE_INIT or STATE_INIT_OK.
     */
    public static final int STATE_DEVICE_CONNECTING = 0x0100;
    public static final int STATE_DEVICE_PREPARED = 0x0200;
    public static final int STATE_OTA_PROCESSING = 0x0400;
    public static final int STATE_ABORTED = 0x0800;

    /**
     * These are derived from the aborted bit: 0x0800 + 1 = 0x0801, + 2 = 0x0802, + 3 = 0x0803, so
     * all three still carry bit 0x0800.
     */
    public static final int STATE_OTA_SUCCESS = STATE_ABORTED + 1;
    public static final int STATE_OTA_ERROR = STATE_ABORTED + 2;
    public static final int STATE_OTA_BANKLINK_PROCESSING = STATE_ABORTED + 3;

    /**
     * 120 * 1000 = 120000 ms, the same value as the progress timeout passed in messageHandler.
     */
    public static final int CONNECT_TIME_OUT = 120 * 1000;

    public BluetoothAdapter bluetoothAdapter;
    public BluetoothDevice bluetoothDevice;

    public DeviceInfoDialogFragment deviceInfoFragment;
    public CertificationDialogFragment certificationFragment;

    /**
     * Runs on the looper of the thread that creates the activity.
     */
    public final Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Shows a progress bar naming the device address only when a device is set;
                // refresh runs in every case.
                case 0x01:
                    if (bluetoothDevice != null) {
                        showProgressBar(
                                getString(R.string.rtkbt_ota_connect_device,
                                        bluetoothDevice.getAddress()), 120000L);
                    }
                    refresh();
                    break;
                case 0x02:
                    refresh();
                    break;
            }
            super.handleMessage(msg);
        }

        ;
    };

    /**
     * Closes the activity when the dialog is submitted without the remember choice; with it, the
     * activity stays open.
     */
    public CertificationDialogFragment.OnDialogListener certificationListener
            = new CertificationDialogFragment.OnDialogListener() {

        @Override
        public void onSubmit(boolean remember) {
            if (!remember) {
                finish();
            }
        }
    };

    /**
     * Receives the device from onBtScannerCallback; legacyOtaSupport is true only when the scan
     * record lists the HOGP service UUID.
     */
    public abstract void connectRemoteDevice(BluetoothDevice device, boolean legacyOtaSupport);

    /**
     * With this default, onBackPressed never shows its warning unless a subclass overrides this
     * method.
     */
    public boolean isOtaProcessing() {
        return false;
    }

    public SelectDumpFragment selectDumpFragment;
    public int selectedDumpType;
    public String selectedDumpName;

    /**
     * The list must really be an ArrayList, or the casts throw ClassCastException. The first call
     * builds the fragment, and later calls only swap its list before showing it again.
     */
    public void showSelectDumpFragment(List<FlashTypeInfo> fileTypeInfos) {
        if (selectDumpFragment == null) {
            selectDumpFragment = SelectDumpFragment.getInstance(null,
                    (ArrayList<FlashTypeInfo>) fileTypeInfos, new SelectDumpFragment.OnDialogListener() {
                        @Override
                        public void onSubmit(int dumpType, String dumpName) {
                            // Keeps the chosen type and name on the activity, then refresh lets
                            // the subclass react to them.
                            selectedDumpType = dumpType;
                            selectedDumpName = dumpName;
                            refresh();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        } else {
            selectDumpFragment.setFileTypeInfos((ArrayList<FlashTypeInfo>) fileTypeInfos);
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        selectDumpFragment.show(transaction, "SelectDumpFragment");
    }

    public void refresh() {
    }

    public int getSettingsIndicator() {
        return 3;
    }

    public void initialize() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // finish() only schedules closing and this method keeps running, which is why the test
        // below checks for null again.
        if (bluetoothAdapter == null) {
            ZLogger.e(true, "Bluetooth Not Suppoerted !!!");
            finish();
        }
        ZLogger.v("initialize");

        try {
            // Is Bluetooth turned on?
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

                // Prompt user to turn on Bluetooth (logic continues in onActivityResult()).
                redirect2EnableBT();
            }
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
    }

    public boolean isBLEEnabled() {
        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager != null
                ? bluetoothManager.getAdapter() : null;
        // True only when the BluetoothManager and its adapter both exist and the adapter is
        // enabled.
        return !(adapter == null || !adapter.isEnabled());
    }

    @Override
    public void onBackPressed() {
        if (isOtaProcessing()) {
            // Picking the button labelled OK hands the choice to FinishOnClickListener; the button
            // labelled Cancel only closes the dialog, so the transfer keeps going.
            AlertDialog.Builder warningDialog = new AlertDialog.Builder(BaseDumpActivity.this)
                    .setPositiveButton(R.string.rtk_cancel, null)
                    .setNegativeButton(R.string.rtk_ok, new FinishOnClickListener(BaseDumpActivity.this));
            AlertDialog dialog = warningDialog.create();
            dialog.show();

        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with stopLog in onDestroy, so each activity instance writes its own log session.
        WriteLog.getInstance().restartLog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WriteLog.getInstance().stopLog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // request code of the enable-Bluetooth prompt
        if (requestCode == 35) {
            // On success, initialize runs again to pick up the now-enabled adapter; on refusal,
            // the activity closes.
            if (resultCode == RESULT_OK) {
                showShortToast(R.string.rtksdk_toast_bt_enable);
                initialize();
            } else {
                showShortToast(R.string.rtksdk_toast_bt_not_enable);
                finish();
            }
        }
    }

    @Override
    public void onBtScannerCallback(BluetoothDevice device, SpecScanRecord record) {
        super.onBtScannerCallback(device, record);

        // check If Legacy Ota is Support
        if (record != null) {
            // A null record or a null UUID list leaves the flag false.
            boolean legacyOtaSupport = false;
            if (record.getServiceUuids() != null) {
                if (record.getServiceUuids().contains(BluetoothUuid.HOGP)) {
                    legacyOtaSupport = true;
                }
            }
            connectRemoteDevice(device, legacyOtaSupport);
        } else {
            connectRemoteDevice(device, false);
        }
    }

    @Override
    public void onProgressBarTimeout() {
        super.onProgressBarTimeout();
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so turning Bluetooth off while away brings the prompt back.
        if (!isBLEEnabled()) {
            redirect2EnableBT();
        }
        refresh();
    }

    /**
     * show device info
     */
    public void showDeviceInfoDialogFragment() {
        // Dismisses the dialog when it is already showing and shows it otherwise, so repeated
        // calls toggle it. The first call creates it for bluetoothDevice, and later calls reload
        // it with the current device. Any exception is logged, not thrown.
        try {
            if (deviceInfoFragment == null) {
                deviceInfoFragment = DeviceInfoDialogFragment.getInstance(
                        null, bluetoothDevice, null);
                deviceInfoFragment.setOnFragmentListener(DeviceInfoDisconnectListener.instance);
            } else {
                deviceInfoFragment.reload(bluetoothDevice, null);
            }
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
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
}
