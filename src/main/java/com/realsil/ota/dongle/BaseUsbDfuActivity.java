/*
 * Base USB update activity that obtains permission for a USB device, connects through a
 * subclass-supplied UsbDfuAdapter and runs the update with settings copied into the DfuConfig. The
 * permission receiver is registered in onCreate and removed in onDestroy. On a grant,
 * connectUsbDevice stores the device, sends what 1 to the subclass process handler and asks the
 * adapter to connect by device name. startOtaProcess requires that stored device; each state
 * change goes through notifyProcessStateChanged, which sends what 2. While bit 0x400 of otaState
 * is set, settings and back navigation are blocked.
 */
package com.realsil.ota.dongle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.Nullable;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.support.IOtaListener;
import com.realsil.sdk.dfu.support.settings.SettingsActivity;
import com.realsil.sdk.dfu.support.settings.SettingsHelper;
import com.realsil.sdk.dfu.usb.UsbDfuAdapter;

import java.util.Locale;

import app.R;

import config.ComponentConfig;

public abstract class BaseUsbDfuActivity extends BaseDfuActivity implements IOtaListener {

    public OtaDeviceInfo otaDeviceInfo;

    public UsbManager usbManager;

    public UsbDevice usbDevice;

    public UsbDfuAdapter dfuAdapter;

    public int pendingState;

    /**
     * Holds the last state passed to notifyProcessStateChanged; isOtaProcessing tests its 0x400
     * bit.
     */
    public int otaState = 0;

    /**
     * Reacts only to the custom USB permission action registered in onCreate. A grant with a null
     * device is ignored, and a denial is logged and shown as a toast.
     */
    public final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.realsil.quality.usb.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            ZLogger.d("permission granted for device " + device);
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
     * Receives what 1 when a connection starts and what 2 after every state change.
     */
    public abstract Handler getProcessHandler();

    /**
     * Called again on each use in initialize, connectUsbDevice and startOtaProcess, so connect and
     * start reach the same adapter only if the implementation returns a cached instance.
     */
    public abstract UsbDfuAdapter getDfuAdapter();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("com.realsil.quality.usb.USB_PERMISSION");
        registerReceiver(usbPermissionReceiver, filter);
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
        // Settings open only while no update is running, and the method returns true for every
        // item, so each selection counts as handled.
        if (id == R.id.action_settings) {
            if (isOtaProcessing()) {
                warnOtaProcessing();
            } else {
                SettingsActivity.Companion.newInstance(this, 3);
            }
        }

        return true;
    }

    @Override
    public void onResume() {
        // Refreshes on every resume so the view catches up with state that changed while the
        // activity was paused.
        super.onResume();
        refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ComponentConfig.INSTANCE.release();
        try {
            // unregisterReceiver throws for a receiver that is not registered; the catch keeps
            // teardown from failing in that case.
            unregisterReceiver(usbPermissionReceiver);
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
    }

    /**
     * The interface and endpoint loop only logs each endpoint's type and direction. The device is
     * stored before what 1 is sent so the handler can read it. The adapter then connects by the
     * device name, which startOtaProcess later also uses as the config address.
     */
    public void connectUsbDevice(UsbDevice device) {
        int count = device.getInterfaceCount();
        UsbInterface usbInterface;
        for (int i = 0; i < count; i++) {
            usbInterface = device.getInterface(i);
            ZLogger.i(usbInterface.toString());
            UsbEndpoint endpoint;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                endpoint = usbInterface.getEndpoint(j);
                ZLogger.v(String.format(Locale.US, "type=%d, direction=%d",
                        endpoint.getType(), endpoint.getDirection()));
            }
        }

        usbDevice = device;
        sendMessage(getProcessHandler(), 1);
        getDfuAdapter().connect(usbDevice.getDeviceName());
    }

    /**
     * The USB variant presets primary IC type 5 and automatic activation only when the config is
     * first created; later calls return the same object, so values written by startOtaProcess
     * carry over between runs.
     */
    @Override
    public DfuConfig getDfuConfig() {
        if (dfuConfig == null) {
            dfuConfig = new DfuConfig();
            dfuConfig.setPrimaryIcType(5);
            dfuConfig.setAutomaticActiveEnabled(true);
        }

        return dfuConfig;
    }

    /**
     * Fetches the USB system service and calls getDfuAdapter once so the subclass can create its
     * adapter up front.
     */
    @Override
    public void initialize() {
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        ZLogger.v("initialize");
        getDfuAdapter();
    }

    /**
     * With no stored device it shows a toast and returns before touching any state. Otherwise it
     * sets state 1024, copies the current settings into the config on every run so changed
     * settings apply, fixes work mode 16 and starts the adapter. A false return shows a toast and
     * sets state 2050, which ends isOtaProcessing.
     */
    @Override
    public void startOtaProcess() {
        if (usbDevice == null) {
            showShortToast(R.string.rtk_toast_no_device);
            return;
        }
        ComponentConfig.INSTANCE.setEnabled(false);
        cancelProgressBar();
        notifyProcessStateChanged(1024);
        getDfuConfig().setAddress(usbDevice.getDeviceName());

        getDfuConfig().setBatteryCheckEnabled(SettingsHelper.Companion.getInstance().isDfuBatteryCheckEnabled());
        getDfuConfig().setLowBatteryThreshold(SettingsHelper.Companion.getInstance().getDfuLowBatteryThreshold());
        getDfuConfig().setBatteryLevelFormat(SettingsHelper.Companion.getInstance().getDfuBatteryLevelFormat());
        getDfuConfig().setVersionCheckEnabled(SettingsHelper.Companion.getInstance().isDfuVersionCheckEnabled());
        getDfuConfig().setVersionCheckMode(SettingsHelper.Companion.getInstance().getDfuVersionCheckMode());
        getDfuConfig().setIcCheckEnabled(SettingsHelper.Companion.getInstance().isDfuChipTypeCheckEnabled());
        getDfuConfig().setSectionSizeCheckEnabled(SettingsHelper.Companion.getInstance().isDfuImageSectionSizeCheckEnabled());
        getDfuConfig().setThroughputEnabled(SettingsHelper.Companion.getInstance().isDfuThroughputEnabled());
        getDfuConfig().setMtuUpdateEnabled(SettingsHelper.Companion.getInstance().isDfuMtuUpdateEnabled());
        getDfuConfig().setOtaWorkMode(16);//specify the ota work mode
        getDfuConfig().setFlowControlEnabled(SettingsHelper.Companion.getInstance().isDfuFlowControlEnabled());
        getDfuConfig().setFlowControlInterval(SettingsHelper.Companion.getInstance().getDfuFlowControlInterval());

        if (!getDfuAdapter().startOtaProcess(getDfuConfig())) {
            showShortToast(R.string.rtk_toast_operation_failed);
            notifyProcessStateChanged(2050);
        }
    }

    /**
     * Any state with bit 0x400 set counts as processing. For example, 1024 is 0x400 and gives
     * true, while 2050 is 0x802 with that bit clear and gives false.
     */
    @Override
    public boolean isOtaProcessing() {
        return (otaState & 0x400) == 1024;
    }

    /**
     * Logs the old and new state as four-digit hex, then stores the new state and sends what 2 so
     * the subclass handler refreshes.
     */
    public void notifyProcessStateChanged(int state) {
        ZLogger.v(String.format(Locale.US, "mstate= 0x%04X >> 0x%04X", otaState, state));

        otaState = state;
        sendMessage(getProcessHandler(), 2);
    }

    /**
     * During an update, back opens the confirm dialog instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {
        if (isOtaProcessing()) {
            showOtaProcessingExistDialog();
        } else {
            super.onBackPressed();
        }
    }

}
