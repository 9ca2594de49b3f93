/*
 * Base activity for firmware updates over USB, driven through a subclass-supplied
 * UsbGattDfuAdapter. When the permission broadcast grants a device, connectUsbDevice stores it,
 * posts message 1 to messageHandler and connects with parameters built from SettingsHelper.
 * messageHandler turns messages into UI refreshes and, on message 3, into work-mode selection.
 * selectWorkMode and changeWorkMode write the chosen mode into the DfuConfig, which
 * startOtaProcess later fills from settings and passes to startOtaProcedure. processState is
 * written by notifyProcessStateChanged and read through its 0x400 bit by isOtaProcessing, which
 * gates back, settings and automatic work-mode selection.
 */
package com.realsil.ota.function;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.realsil.ota.R;
import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.DataConverter;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.model.OtaModeInfo;
import com.realsil.sdk.dfu.support.device.DeviceInfoDialogFragment;
import com.realsil.sdk.dfu.support.settings.SettingsActivity;
import com.realsil.sdk.dfu.support.settings.SettingsHelper;
import com.realsil.sdk.dfu.support.ui.SelectFileContentTypeFragment;
import com.realsil.sdk.dfu.support.ui.SelectWorkmodeFragment;
import com.realsil.sdk.dfu.utils.ConnectParams;
import com.realsil.sdk.dfu.utils.UsbGattDfuAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import app.util2.LogUtil;

import settings.ScanSettingsPrefs;

import ota.ui.UsbGattDisconnectListener;

import sdk.DfuSdk;

public abstract class BaseUsbGattDfuActivity<T extends UsbGattDfuAdapter> extends BaseDfuActivity {

    public T dfuAdapter;
    public int mode;
    public UsbManager usbManager;
    public UsbDevice usbDevice;
    /**
     * Bit field holding the last reported OTA state; isOtaProcessing tests only its 0x400 bit.
     */
    public int processState = 0;
    public OtaDeviceInfo deviceInfo;
    /**
     * Created on the first call to showDeviceInfoDialogFragment and reused on later calls.
     */
    public DeviceInfoDialogFragment deviceInfoDialog;
    public SelectFileContentTypeFragment fileContentTypeDialog;
    /**
     * Every handled message code ends in refresh, and super.handleMessage runs after the switch
     * for every code.
     */
    public final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (usbDevice != null) {
                        // The progress bar times out after 120000 ms (two minutes). It is shown
                        // only when a device has already been stored.
                        showProgressBar(getString(R.string.rtkbt_ota_connect_device,
                                usbDevice.getDeviceName()), 120000L);
                    }

                    refresh();
                    break;
                case 2:
                    refresh();

                    break;
                case 3:
                    // binInfo is cleared before the redraw, so the refreshed screen no longer
                    // shows earlier image information.
                    binInfo = null; //reset bin info
                    refresh();

                    // A work mode is chosen only when no update is running and device info is
                    // known. showAll is false, so a priority mode can be applied without a dialog.
                    if (!isOtaProcessing()) {
                        if (deviceInfo != null) {
                            selectWorkMode(false);
                        }
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    public void changeWorkMode(int workMode) {
        // Only updates the config. The mode takes effect when startOtaProcess passes the config
        // on, and startOtaProcess also reads it to decide the wait-disconnect option.
        getDfuConfig().setOtaWorkMode(workMode);

    }

    public void connectUsbDevice(UsbDevice device) {
        // Stored first so that case 1 of messageHandler can put the device name in the progress
        // text.
        usbDevice = device;

        postMessage(messageHandler, 1);

        ConnectParams.Builder builder = new ConnectParams.Builder()
                .address(usbDevice.getDeviceName())
                .reconnectTimes(SettingsHelper.Companion.getInstance().getDfuMaxReconnectTimes())
                .localName(getDfuConfig().getLocalName())
                .usbGattRxEndpointType(SettingsHelper.Companion.getInstance().getDfuUsbGattEndpoint());
        // The service UUID is added only when one is configured. UUID.fromString throws
        // IllegalArgumentException on a malformed string, and nothing here catches it.
        String uuid = SettingsHelper.Companion.getInstance().getOtaServiceUUID();
        if (!TextUtils.isEmpty(uuid)) {
            builder.otaServiceUuid(UUID.fromString(uuid));
        }

        getDfuHelper().connectDevice(builder.build());
    }


    @Override
    public boolean isOtaProcessing() {
        return (processState & 0x400) == 0x400;
    }

    public void selectWorkMode(boolean showAll) {
        // When showAll is false and DfuSdk has work-mode selection disabled, a mode from
        // getPriorityWorkMode(16) is applied without a dialog. If that returns null, the full list
        // below is used instead.
        if (!showAll) {
            if (DfuSdk.instance == null) {
                ZLogger.w("not initialized, please call initialize(Context context) first");
            }
            boolean prioritySearchEnabled = !DfuSdk.instance.isWorkModeSelectionEnabled();
            if (prioritySearchEnabled) {
                OtaModeInfo info = getDfuHelper().getPriorityWorkMode(16);
                if (info != null) {
                    changeWorkMode(info.getWorkmode());
                    return;
                }
            }
        }

        // A null or empty list falls back to work mode 0, a single entry is applied directly, and
        // several entries open a chooser.
        final List<OtaModeInfo> modeInfos = getDfuHelper().getSupportedModes();
        if (modeInfos != null && modeInfos.size() > 0) {
            final OtaModeInfo modeInfo = modeInfos.get(0);
            if (modeInfos.size() == 1) {

                changeWorkMode(modeInfos.get(0).getWorkmode());
            } else {

                // Cancelling applies the first listed mode, so cancelling still sets a mode. For
                // modes [A, B], cancel gives A and tapping B gives B.
                SelectWorkmodeFragment.OnDialogListener dialogListener = new SelectWorkmodeFragment.OnDialogListener() {
                    @Override
                    public void onCancel() {

                        changeWorkMode(modeInfo.getWorkmode());
                    }

                    @Override
                    public void onListViewItemClick(OtaModeInfo info) {

                        changeWorkMode(info.getWorkmode());
                    }
                };
                // If showing the dialog throws, the first mode is applied so this call still sets
                // a work mode.
                try {
                    DialogFragment workmodeFragment = SelectWorkmodeFragment.getInstance(
                            null, (ArrayList) modeInfos, dialogListener);
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    workmodeFragment.show(fragmentTransaction, "SelectWorkmodeFragment");
                } catch (Exception e) {
                    e.printStackTrace();
                    ZLogger.e(e.toString());
                    changeWorkMode(modeInfo.getWorkmode());
                }
            }

        } else {
            changeWorkMode(0);
        }
    }

    /*
     * =========================================================================
     * OTA Callback
     * =========================================================================
     */
    public void notifyProcessStateChanged(int state) {
        ZLogger.v(String.format(Locale.US, "mstate= 0x%04X >> 0x%04X", processState, state));
        // Old and new states are logged in hex, for example 0x0400 >> 0x0802 when a start fails.
        this.processState = state;

        // The refresh goes through messageHandler so the UI work runs on its thread.
        postMessage(messageHandler, 2);
    }

    /*
     * =========================================================================
     * Options item
     * =========================================================================
     */
    @Override
    public void onBackPressed() {
        if (isOtaProcessing()) {
            confirmExitDuringOta();
        } else {
            super.onBackPressed();
        }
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
        try {
            // Unregistering can throw, for example when the receiver is not registered. The
            // exception is logged so the rest of teardown still runs.
            unregisterReceiver(usbPermissionReceiver);
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
        // A pending timeout dialog is cancelled so it does not outlive the activity.
        if (this.timeoutDialog != null) {
            this.timeoutDialog.cancel();
        }
        WriteLog.getInstance().stopLog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            if (isOtaProcessing()) {
                warnOtaProcessing();
            } else {
                SettingsActivity.Companion.newInstance(this, 19);
            }
            return true;
        }

        // Every item, recognized or not, is reported as handled.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        refresh();
    }

    public abstract T getDfuHelper();

    public void showDeviceInfoDialogFragment() {
        try {
            // The first call builds the dialog with a UsbGattDisconnectListener wrapping this
            // activity. Later calls reload it with the current device and info.
            if (this.deviceInfoDialog == null) {
                this.deviceInfoDialog = DeviceInfoDialogFragment.getInstance(null, usbDevice, deviceInfo);
                deviceInfoDialog.setOnFragmentListener(new UsbGattDisconnectListener(this));
            } else {
                // reload device dialog information
                deviceInfoDialog.reload(usbDevice, deviceInfo);
            }

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

            // Works as a toggle: a dialog that is already added is dismissed, otherwise it is
            // shown.
            if (this.deviceInfoDialog.isAdded()) {
                this.deviceInfoDialog.dismiss();
            } else {
                this.deviceInfoDialog.show(fragmentTransaction, "DeviceInfoDialogFragment");
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    @Override
    public void onTimeoutTick() {
    }

    public void startOtaProcess() {
        if (usbDevice == null) {
            showShortToast(R.string.rtk_toast_no_device);
            return;
        }

        WriteLog.getInstance().restartLog();// restart log

        cancelProgressBar();
        // Sets the 0x400 bit before the config is built, so isOtaProcessing is true for the rest
        // of the start.
        notifyProcessStateChanged(0x400);
        //init dfu config
        getDfuConfig().setAddress(usbDevice.getDeviceName());
        getDfuConfig().setChannelType(2);
        String uuid = SettingsHelper.Companion.getInstance().getOtaServiceUUID();
        // When no UUID is configured, the config keeps whatever service UUID it already held.
        if (!TextUtils.isEmpty(uuid)) {

            getDfuConfig().setOtaServiceUuid(uuid);
        }
        String aesKey = SettingsHelper.Companion.getInstance().getDfuAesKey();
        // The setting is a hex string converted to bytes; an empty setting leaves the secret key
        // unchanged.
        if (!TextUtils.isEmpty(aesKey)) {
            getDfuConfig().setSecretKey(DataConverter.hex2Bytes(aesKey));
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

        //get dfu file storage location selection
        if (DfuSdk.instance == null) {
            ZLogger.w("not initialized, please call initialize(Context context) first");
        }
        getDfuConfig().setFileLocation(DfuSdk.instance.getFileLocation());
        // get dfu file suffix
        getDfuConfig().setFileSuffix(SettingsHelper.Companion.getInstance().getFileSuffix());

        // Each action is added when its setting is on and removed when it is off, so turning a
        // setting off between runs takes it back out of the config.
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
        if (SettingsHelper.Companion.getInstance().isDfuCompleteActionRemoveBondEnabled()) {
            getDfuConfig().addCompleteAction(1);
        } else {
            getDfuConfig().removeCompleteAction(1);
        }
        //init log level
        getDfuConfig().setLogLevel(ScanSettingsPrefs.instance.isDebugEnabled()?1:0);

        // The wait-disconnect option is written only when the work mode chosen through
        // changeWorkMode is 0. For any other mode it keeps its previous value.
        if (getDfuConfig().getOtaWorkMode() == 0) {
            getDfuConfig().setWaitDisconnectWhenEnterOtaMode(SettingsHelper.Companion.getInstance().isDfuWaitDisconnectWhenEnterOtaModeEnabled());
        }
        // set flow control params
        getDfuConfig().setFlowControlEnabled(SettingsHelper.Companion.getInstance().isDfuFlowControlEnabled());
        getDfuConfig().setFlowControlInterval(SettingsHelper.Companion.getInstance().getDfuFlowControlInterval());

        // If startOtaProcedure returns false, the state becomes 2050 (0x802). That value lacks the
        // 0x400 bit, so isOtaProcessing turns false again.
        if (!getDfuHelper().startOtaProcedure(getDfuConfig(), true)) {
            showShortToast(R.string.rtk_toast_operation_failed);

            notifyProcessStateChanged(2050);
        }
    }

    public final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.realsil.quality.usb.USB_PERMISSION".equals(action)) {
                // Locks on the receiver instance. A granted, non-null device goes to
                // connectUsbDevice; a denial shows a toast, which prints null when the device
                // extra is missing.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            ZLogger.v("permission granted for device " + device);
                            connectUsbDevice(device);
                        }
                    } else {
                        ZLogger.w("permission denied for device " + device);
                        showShortToast("permission denied for device " + device);
                    }
                }
            }
        }
    };
}
