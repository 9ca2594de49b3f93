/*
 * Starts a USB OTA on click: it checks that a device is selected, restarts the log and clears the
 * progress bar, copies the DFU options from the shared settings into the config, and hands the
 * config to the DFU adapter. A false return from the adapter is reported by a toast and a second
 * process-state notification.
 */
package ota.ui;

import android.view.View;

import com.realsil.ota.R;
import com.realsil.ota.function.UsbDfuActivity;
import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.support.settings.SettingsHelper;

import listener.NoDoubleClickListener;

public final class UsbStartOtaClickListener extends NoDoubleClickListener {
    public final UsbDfuActivity activity;

    public UsbStartOtaClickListener(UsbDfuActivity usbDfuActivity) {
        this.activity = usbDfuActivity;
    }

    @Override
    public void onNoDoubleClick(View view) {
        super.onNoDoubleClick(view);
        DfuConfig dfuConfig = this.activity.getDfuConfig();
        // The indicator is reset to -1 on every click, before the device check, so an earlier
        // choice does not carry over.
        dfuConfig.setFileIndicator(-1);
        UsbDfuActivity activity = this.activity;
        if (activity.usbDevice == null) {
            // Without a selected device only a toast is shown and nothing else in the config
            // changes.
            activity.showShortToast(R.string.rtk_toast_no_device);
        } else {
            WriteLog.getInstance().restartLog();
            activity.cancelProgressBar();
            activity.notifyProcessStateChanged(1024);
            // The USB device name serves as the target address.
            activity.getDfuConfig().setAddress(activity.usbDevice.getDeviceName());
            DfuConfig config = activity.getDfuConfig();
            // Settings are read anew on each click, so changes made in settings apply to the next
            // start without reopening the activity.
            config.setBatteryCheckEnabled(SettingsHelper.Companion.getInstance().isDfuBatteryCheckEnabled());
            activity.getDfuConfig().setLowBatteryThreshold(SettingsHelper.Companion.getInstance().getDfuLowBatteryThreshold());
            activity.getDfuConfig().setBatteryLevelFormat(SettingsHelper.Companion.getInstance().getDfuBatteryLevelFormat());
            activity.getDfuConfig().setVersionCheckEnabled(SettingsHelper.Companion.getInstance().isDfuVersionCheckEnabled());
            activity.getDfuConfig().setVersionCheckMode(SettingsHelper.Companion.getInstance().getDfuVersionCheckMode());
            activity.getDfuConfig().setIcCheckEnabled(SettingsHelper.Companion.getInstance().isDfuChipTypeCheckEnabled());
            activity.getDfuConfig().setSectionSizeCheckEnabled(SettingsHelper.Companion.getInstance().isDfuImageSectionSizeCheckEnabled());
            activity.getDfuConfig().setThroughputEnabled(SettingsHelper.Companion.getInstance().isDfuThroughputEnabled());
            activity.getDfuConfig().setMtuUpdateEnabled(SettingsHelper.Companion.getInstance().isDfuMtuUpdateEnabled());
            // The work mode is fixed at 16 rather than read from settings, the same value
            // UsbWorkModeClickListener passes to OtaModeInfo.
            activity.getDfuConfig().setOtaWorkMode(16);
            activity.getDfuConfig().setFlowControlEnabled(SettingsHelper.Companion.getInstance().isDfuFlowControlEnabled());
            activity.getDfuConfig().setFlowControlInterval(SettingsHelper.Companion.getInstance().getDfuFlowControlInterval());
            if (!activity.getDfuAdapter().startOtaProcess(activity.getDfuConfig())) {
                activity.showShortToast(R.string.rtk_toast_operation_failed);
                activity.notifyProcessStateChanged(2050);
            }
        }
    }
}
