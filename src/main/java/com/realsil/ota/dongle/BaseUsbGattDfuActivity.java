/*
 * Base activity for updates over a USB GATT link, generic in the helper type T that a subclass
 * supplies. After permission is granted, connectUsbDevice builds ConnectParams from settings and
 * asks the helper to connect. An internal handler turns what 1, 2 and 3 into a connecting progress
 * bar, a refresh, or a reset followed by work-mode selection. chooseWorkMode writes the work mode
 * into the shared DfuConfig, and startOtaProcess fills in the rest of the config from settings and
 * starts the procedure. otaState, through isOtaProcessing, gates settings, back navigation and the
 * automatic work-mode prompt.
 */
package com.realsil.ota.dongle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.preference.BaseSharedPrefes;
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

import app.DeviceInfoFragmentListener;
import app.R;

import config.ComponentConfig;
import config.DebugConfig;

import prefs.SdkManager;

import util.CrashReporter;

public abstract class BaseUsbGattDfuActivity<T extends UsbGattDfuAdapter> extends BaseDfuActivity {

    public OtaDeviceInfo otaDeviceInfo;

    public DeviceInfoDialogFragment deviceInfoDialog;

    public UsbManager usbManager;

    public UsbDevice usbDevice;

    public T dfuHelper;

    public SelectFileContentTypeFragment fileContentTypeFragment;

    public int connectState;

    public int otaState = 0;

    public final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Shows a progress bar naming the device with a 2 * 60 * 1000 = 120000 ms timeout
                // when a device is stored, then refreshes; this is sent by connectUsbDevice.
                case 1:
                    if (usbDevice != null) {
                        showProgressBar(getString(R.string.rtkbt_ota_connect_device,
                                usbDevice.getDeviceName()), 2 * 60 * 1000);
                    }
                    refresh();
                    break;
                case 2:
                    refresh();
                    break;

                // Clears the selected image info so it cannot be applied to the new target. When
                // device info exists and no update is running, it prompts for a work mode while
                // still honouring the stored preference.
                case 3:
                    binInfo = null;
                    refresh();

                    if (!isOtaProcessing() && otaDeviceInfo != null) {
                        chooseWorkMode(false);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Handles only the custom USB permission action. A grant without a device does nothing, and a
     * denial is logged and shown as a toast.
     */
    public final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.realsil.quality.usb.USB_PERMISSION".equals(action)) {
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

    /**
     * Called again on every use, so connectDevice, getPriorityWorkMode, getSupportedModes and
     * startOtaProcedure reach the same helper only if the implementation returns a cached
     * instance.
     */
    public abstract T getDfuHelper();

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // unregisterReceiver throws for a receiver that is not registered; the catch keeps the
            // rest of teardown running.
            unregisterReceiver(usbPermissionReceiver);
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }

        // Cancels a still-open timeout dialog so it does not outlive the activity.
        if (timeoutDialog != null) {
            timeoutDialog.cancel();
        }

        ComponentConfig.INSTANCE.release();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_dfu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Settings open only while no update is running, and every menu item is reported as
        // handled.
        if (id == R.id.action_settings) {
            if (isOtaProcessing()) {
                warnOtaProcessing();
            } else {
                SettingsActivity.Companion.newInstance(this, 19);
            }
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Only records the mode in the shared config; startOtaProcess reads it later, for example to
     * apply the wait-for-disconnect setting when the mode is 0.
     */
    public void changeWorkMode(int workMode) {
        getDfuConfig().setOtaWorkMode(workMode);
    }

    /**
     * The device is stored and what 1 is sent before connecting, so the progress bar can name it.
     * The reconnect count, the USB GATT receive endpoint and the local name come from settings and
     * the config. The service UUID is added only when non-empty, and UUID.fromString throws on a
     * malformed value.
     */
    public void connectUsbDevice(UsbDevice device) {
        usbDevice = device;
        sendMessage(messageHandler, 1);
        ConnectParams.Builder builder = new ConnectParams.Builder()
                .address(usbDevice.getDeviceName())
                .reconnectTimes(SettingsHelper.Companion.getInstance().getDfuMaxReconnectTimes())
                .localName(getDfuConfig().getLocalName())
                .usbGattRxEndpointType(SettingsHelper.Companion.getInstance().getDfuUsbGattEndpoint());
        final String serviceUuid = SettingsHelper.Companion.getInstance().getOtaServiceUUID();
        if (!TextUtils.isEmpty(serviceUuid)) {
            builder.otaServiceUuid(UUID.fromString(serviceUuid));
        }
        getDfuHelper().connectDevice(builder.build());
    }

    /**
     * When ignoreLocalConfig is false, it reads the switch_dfu_work_mode_prompt preference,
     * writing false on first use, and while that preference is false it asks the helper for its
     * priority mode for 16. Without a priority mode, because none exists, the flag is set or the
     * preference is true, the supported list decides: a single mode is applied directly, several
     * open a dialog, and an empty or null list applies mode 0.
     */
    public void chooseWorkMode(boolean ignoreLocalConfig) {
        OtaModeInfo otaModeInfo = null;
        if (!ignoreLocalConfig) {
            if (SdkManager.instance == null) {
                ZLogger.w("not initialized, please call initialize(Context context) first");
            }
            BaseSharedPrefes prefs = SdkManager.instance;
            boolean skipWorkModeChoosingConfig;
            if (!prefs.contains("switch_dfu_work_mode_prompt")) {
                prefs.set("switch_dfu_work_mode_prompt", false);
                skipWorkModeChoosingConfig = false;
            } else {
                skipWorkModeChoosingConfig = prefs.getBoolean("switch_dfu_work_mode_prompt", false);
            }
            if (!skipWorkModeChoosingConfig) {
                otaModeInfo = getDfuHelper().getPriorityWorkMode(16);
            }
        }

        if (otaModeInfo != null) {
            changeWorkMode(otaModeInfo.getWorkmode());
        } else {
            List<OtaModeInfo> otaModes = getDfuHelper().getSupportedModes();
            if (otaModes != null && otaModes.size() > 0) {
                // For example, with modes [A, B] the dialog opens: cancel applies A, a tap applies
                // the chosen mode and a failure to show also applies A. The choice arrives later,
                // so the mode may still be unchanged when this method returns.
                OtaModeInfo defaultWorkMode = otaModes.get(0);

                // If there are more than one work mode, choose them via dialog
                if (otaModes.size() == 1) {// only one work mode
                    changeWorkMode(defaultWorkMode.getWorkmode());
                } else {
                    SelectWorkmodeFragment.OnDialogListener listener = new SelectWorkmodeFragment.OnDialogListener() {
                        @Override
                        public void onCancel() {
                            changeWorkMode(defaultWorkMode.getWorkmode());
                        }

                        @Override
                        public void onListViewItemClick(OtaModeInfo workmode) {
                            changeWorkMode(workmode.getWorkmode());
                        }
                    };

                    try {
                        // The cast requires the helper to return an ArrayList; a
                        // ClassCastException from another List type is caught below and falls back
                        // to the first mode.
                        DialogFragment fragment = SelectWorkmodeFragment.getInstance(null, (ArrayList<OtaModeInfo>) otaModes, listener);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragment.show(transaction, SelectWorkmodeFragment.class.getSimpleName());
                    } catch (Exception e) {
                        e.printStackTrace();
                        ZLogger.e(e.toString());
                        changeWorkMode(defaultWorkMode.getWorkmode());
                    }
                }
            } else {
                changeWorkMode(0);
            }
        }
    }

    /**
     * With no stored device it shows a toast and returns. Otherwise it sets state 1024 first, so
     * the UI sees an update running while the config is built, then sets the address to the device
     * name and channel type 2 before copying settings into the reused config.
     */
    public void startOtaProcess() {
        if (usbDevice == null) {
            showShortToast(R.string.rtk_toast_no_device);
            return;
        }
        ComponentConfig.INSTANCE.setEnabled(false);
        cancelProgressBar();
        notifyProcessStateChanged(1024);
        getDfuConfig().setAddress(usbDevice.getDeviceName());
        getDfuConfig().setChannelType(2);
        // The service UUID and the hex AES key are written only when non-empty, so clearing either
        // setting leaves whatever an earlier run stored in the config.
        final String serviceUuid = SettingsHelper.Companion.getInstance().getOtaServiceUUID();
        if (!TextUtils.isEmpty(serviceUuid)) {
            getDfuConfig().setOtaServiceUuid(serviceUuid);
        }
        final String AesKeyStr = SettingsHelper.Companion.getInstance().getDfuAesKey();
        if (!TextUtils.isEmpty(AesKeyStr)) {
            getDfuConfig().setSecretKey(DataConverter.hex2Bytes(AesKeyStr));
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
        getDfuConfig().setFileSuffix(SettingsHelper.Companion.getInstance().getFileSuffix());

        // Each action is explicitly added or removed, so turning a setting off undoes what an
        // earlier run added to the reused config.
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
        // Uses log level 1 when the debug config is enabled and 0 otherwise.
        getDfuConfig().setLogLevel(DebugConfig.INSTANCE.isEnabled() ? 1 : 0);

        // Applies only in work mode 0; other modes keep the value the config already holds.
        if (getDfuConfig().getOtaWorkMode() == 0) {
            getDfuConfig().setWaitDisconnectWhenEnterOtaMode(SettingsHelper.Companion.getInstance().isDfuWaitDisconnectWhenEnterOtaModeEnabled());
        }
        getDfuConfig().setNotificationTimeout(SettingsHelper.Companion.getInstance().getDfuDataNotificationTimeout());
        getDfuConfig().setFlowControlEnabled(SettingsHelper.Companion.getInstance().isDfuFlowControlEnabled());
        getDfuConfig().setFlowControlInterval(SettingsHelper.Companion.getInstance().getDfuFlowControlInterval());

        // A false return shows a toast and sets state 2050, which clears bit 0x400 and so allows
        // settings and back navigation again.
        if (!getDfuHelper().startOtaProcedure(getDfuConfig(), true)) {
            showShortToast(R.string.rtk_toast_operation_failed);
            notifyProcessStateChanged(2050);
        }
    }

    @Override
    public boolean isOtaProcessing() {
        // For example, 1024 is 0x400 and gives true, while 2050 is 0x802, whose 0x400 bit is
        // clear, and gives false.
        return (otaState & 0x400) == 1024;
    }

    /**
     * Logs the old and new state as four-digit hex, then stores the new state and sends what 2,
     * which only triggers a refresh.
     */
    public void notifyProcessStateChanged(int state) {
        ZLogger.v(String.format(Locale.US, "mstate= 0x%04X >> 0x%04X", otaState, state));

        otaState = state;
        sendMessage(messageHandler, 2);
    }

    @Override
    public void onBackPressed() {
        // During an update, back opens the confirm dialog instead of leaving the screen.
        if (isOtaProcessing()) {
            showOtaProcessingExistDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Creates the dialog on first use with the current device and device info and otherwise
     * reloads both, then shows it or dismisses it depending on whether it is already added. Errors
     * go to CrashReporter.
     */
    public void showDeviceInfoDialogFragment() {
        try {
            if (deviceInfoDialog == null) {
                deviceInfoDialog = DeviceInfoDialogFragment.getInstance(null, usbDevice, otaDeviceInfo);
                deviceInfoDialog.setOnFragmentListener(new DeviceInfoFragmentListener(this));
            } else {
                deviceInfoDialog.reload(usbDevice, otaDeviceInfo);
            }

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            if (deviceInfoDialog.isAdded()) {
                deviceInfoDialog.dismiss();
            } else {
                deviceInfoDialog.show(transaction, DeviceInfoDialogFragment.class.getSimpleName());
            }
        } catch (Exception e) {
            CrashReporter.reportError(e);
        }
    }
}
