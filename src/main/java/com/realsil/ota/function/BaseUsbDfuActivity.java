/*
 * Base activity for firmware updates over a USB connection. When the USB permission broadcast
 * reports a granted device, connectUsbDevice stores it, posts message 1 to the subclass's handler
 * and asks the subclass's UsbDfuAdapter to connect by device name. startOtaProcess then fills the
 * lazily created DfuConfig from the SettingsHelper singleton and hands it to the adapter.
 * processState is the state these paths share: notifyProcessStateChanged writes it and posts
 * message 2, and isOtaProcessing reads its 0x400 bit. While that bit is set, back presses go to
 * confirmExitDuringOta and the settings item goes to warnOtaProcessing.
 */
package com.realsil.ota.function;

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
import android.view.MenuItem;

import androidx.annotation.Nullable;

import com.realsil.ota.R;
import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.support.IOtaListener;
import com.realsil.sdk.dfu.support.settings.SettingsActivity;
import com.realsil.sdk.dfu.support.settings.SettingsHelper;
import com.realsil.sdk.dfu.usb.UsbDfuAdapter;

import java.util.Locale;

public abstract class BaseUsbDfuActivity extends BaseDfuActivity implements IOtaListener {

    public UsbManager usbManager;
    public UsbDevice usbDevice;
    public UsbDfuAdapter dfuAdapter;

    public OtaDeviceInfo deviceInfo;
    public int mode;
    /**
     * Bit field holding the last reported OTA state. It starts at 0, so isOtaProcessing is false
     * until startOtaProcess sets 0x400.
     */
    public int processState = 0;

    @Override
    public DfuConfig getDfuConfig() {
        // Created on first use and then reused, so every start writes its settings onto the same
        // object. The primary IC type and automatic activation are set only when the object is
        // created.
        if (null == dfuConfig) {

            dfuConfig = new DfuConfig();
            dfuConfig.setPrimaryIcType(5);

            dfuConfig.setAutomaticActiveEnabled(true);
        }
        return dfuConfig;
    }

    @Override
    public void initialize() {
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        ZLogger.v("initialize");

        // The returned adapter is discarded; the call only makes the subclass's getDfuAdapter run
        // during initialization.
        getDfuAdapter();
    }

    @Override
    public boolean isOtaProcessing() {
        // Only one bit is tested, so other bits are ignored: 0x400 gives true, while 2050 (0x802)
        // gives false.
        return (processState & 0x400) == 0x400;
    }

    public abstract UsbDfuAdapter getDfuAdapter();

    public void connectUsbDevice(UsbDevice device) {
        // Interfaces and endpoints are only logged here; the loop does not pick or claim any of
        // them.
        final int interfaceCount = device.getInterfaceCount();
        for (int interfaceIndex = 0; interfaceIndex < interfaceCount; interfaceIndex++) {
            UsbInterface usbInterface = device.getInterface(interfaceIndex);
            ZLogger.i(usbInterface.toString());

            for (int endpointIndex = 0; endpointIndex < usbInterface.getEndpointCount();
                 endpointIndex++) {
                UsbEndpoint usbEndpoint = usbInterface.getEndpoint(endpointIndex);
                ZLogger.v(String.format(Locale.US, "type=%d, direction=%d", usbEndpoint.getType(),
                        usbEndpoint.getDirection()));
            }
        }
        // The device is stored before message 1 is posted and before connecting, so the handler
        // and a later startOtaProcess can see it.
        usbDevice = device;
        postMessage(getHandler(), 1);

        getDfuAdapter().connect(usbDevice.getDeviceName());
    }

    public abstract Handler getHandler();

    /*
     * =========================================================================
     * OTA Callback
     * =========================================================================
     */
    public void notifyProcessStateChanged(int state) {
        // Logs the old and new values in hex, for example 0x0000 >> 0x0400 when an update starts.
        ZLogger.v(String.format(Locale.US, "mstate= 0x%04X >> 0x%04X", processState, state));
        this.processState = state;
        // Message 2 goes through the subclass handler, so the UI update runs on that handler's
        // thread rather than the caller's.
        postMessage(getHandler(), 2);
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
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter usbPermissionFilter = new IntentFilter("com.realsil.quality.usb.USB_PERMISSION");
        // Registered here and unregistered in onDestroy. Only intents carrying this exact action
        // string reach connectUsbDevice.
        registerReceiver(usbPermissionReceiver, usbPermissionFilter);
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
        WriteLog.getInstance().stopLog();
        // Unregistering can throw, for example when the receiver is no longer registered. The
        // exception is logged so that teardown still completes.
        try {
            unregisterReceiver(usbPermissionReceiver);
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            if (isOtaProcessing()) {
                warnOtaProcessing();
            } else {
                SettingsActivity.Companion.newInstance(this, 3);
            }

            return true;
        }

        // Every item, recognized or not, is reported as handled.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void startOtaProcess() {
        // Without a device from the permission flow there is no address to use, so the method
        // returns without changing the state.
        if (usbDevice == null) {
            showShortToast(R.string.rtk_toast_no_device);
            return;
        }

        WriteLog.getInstance().restartLog();// restart log

        cancelProgressBar();
        // Sets the 0x400 bit before the config is built, so isOtaProcessing is true from here on.
        notifyProcessStateChanged(0x400);
        //init dfu config
        getDfuConfig().setAddress(usbDevice.getDeviceName());

        // Each check and limit is copied from SettingsHelper on every start, so a settings change
        // takes effect on the next update.
        getDfuConfig().setBatteryCheckEnabled(SettingsHelper.Companion.getInstance().isDfuBatteryCheckEnabled());
        getDfuConfig().setLowBatteryThreshold(SettingsHelper.Companion.getInstance().getDfuLowBatteryThreshold());
        getDfuConfig().setBatteryLevelFormat(SettingsHelper.Companion.getInstance().getDfuBatteryLevelFormat());

        getDfuConfig().setVersionCheckEnabled(SettingsHelper.Companion.getInstance().isDfuVersionCheckEnabled());
        getDfuConfig().setVersionCheckMode(SettingsHelper.Companion.getInstance().getDfuVersionCheckMode());
        getDfuConfig().setIcCheckEnabled(SettingsHelper.Companion.getInstance().isDfuChipTypeCheckEnabled());
        getDfuConfig().setSectionSizeCheckEnabled(SettingsHelper.Companion.getInstance().isDfuImageSectionSizeCheckEnabled());

        getDfuConfig().setThroughputEnabled(SettingsHelper.Companion.getInstance().isDfuThroughputEnabled());
        getDfuConfig().setMtuUpdateEnabled(SettingsHelper.Companion.getInstance().isDfuMtuUpdateEnabled());

        // The work mode is fixed to 0x10 here and is not taken from settings.
        getDfuConfig().setOtaWorkMode(0x10);

        getDfuConfig().setFlowControlEnabled(SettingsHelper.Companion.getInstance().isDfuFlowControlEnabled());
        getDfuConfig().setFlowControlInterval(SettingsHelper.Companion.getInstance().getDfuFlowControlInterval());

        // If the adapter refuses to start, the state becomes 2050 (0x802). That value lacks the
        // 0x400 bit, so the processing guard is lifted.
        if (!getDfuAdapter().startOtaProcess(getDfuConfig())) {
            showShortToast(R.string.rtk_toast_operation_failed);
            notifyProcessStateChanged(2050);
        }

    }

    public final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.realsil.quality.usb.USB_PERMISSION".equals(action)) {
                // Locks on the receiver instance. The device is null-checked only on the grant
                // branch; the denial log and toast print it even when it is null.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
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
}
