/*
 * Receives the file content type chosen in the selection dialog, stores it as the DFU config's
 * file indicator and then starts OTA; cancelling the dialog does nothing at all.
 */
package ota.ui;

import com.realsil.ota.function.BaseUsbGattDfuActivity;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.support.ui.SelectFileContentTypeFragment;

public class UsbGattFileIndicatorListener implements SelectFileContentTypeFragment.OnDialogListener {
    public final BaseUsbGattDfuActivity activity;

    public UsbGattFileIndicatorListener(BaseUsbGattDfuActivity baseUsbGattDfuActivity) {
        this.activity = baseUsbGattDfuActivity;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onSubmit(int indicator) {
        if (indicator > 0) {
            ZLogger.v(String.format("indicator: 0x%08X", Integer.valueOf(indicator)));
            this.activity.getDfuConfig().setFileIndicator(indicator);
        } else {
            this.activity.getDfuConfig().setFileIndicator(-1);
        }
        this.activity.startOtaProcess();
    }
}
