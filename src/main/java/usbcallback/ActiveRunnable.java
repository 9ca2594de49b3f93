package usbcallback;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.quality.pressure.usbgatt.BaseUsbGattPressureActivity;

/**
 * Runs once the wait for the image to become active is over and starts the next test round.
 */
public final class ActiveRunnable implements Runnable {
    public final BaseUsbGattPressureActivity activity;

    public ActiveRunnable(BaseUsbGattPressureActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ZLogger.v(true, "continue the next round ");
        activity.sendProcessStateMessage(BaseUsbGattPressureActivity.MSG_TRIGGLE_START_OTA);
    }
}
