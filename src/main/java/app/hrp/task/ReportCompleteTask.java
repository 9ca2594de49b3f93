/*
 * Runnable that closes an OTA test run. It marks the manager as exporting, writes the test report,
 * saves the HCI log and restarts logging, and then marks the test completed. If an HRP binder is
 * bound, it sends the status byte through it as a response frame. Otherwise it starts UDP instead.
 */
package app.hrp.task;

import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.quality.hrp.base.BaseHrpManager;
import app.util.HrpCommandBuilder;

public final class ReportCompleteTask implements Runnable {
    public final BaseHrpManager manager;
    public final byte status;

    public ReportCompleteTask(BaseHrpManager manager, byte status) {
        this.manager = manager;
        this.status = status;
    }

    @Override
    public void run() {
        manager.setState(BaseHrpManager.STATE_OTA_REPORT_EXPORTING);
        manager.getTestReport().export();

        WriteLog.getInstance().saveHciLog();
        WriteLog.getInstance().restartLog();

        // The state moves to test completed only after export and log rotation return.
        manager.setState(BaseHrpManager.STATE_OTA_TEST_COMPLETED);
        if (manager.mHrpBinder != null) {
            ZLogger.i(String.format("notifyTestComplete:%s", String.format("0x%02X", status)));

            // Response frame of type TYPE_RESPONSE, with 2 as the second argument and the status
            // byte as the only payload byte.
            byte[] rawData = HrpCommandBuilder.buildCommand(HrpCommandBuilder.TYPE_RESPONSE, 2, new byte[]{status});
            manager.mHrpBinder.sendData(rawData);
        } else {
            ZLogger.d("Hrp Service has not been binded, please wait until service binded");
            manager.startUdp();
        }
        // The device reference is cleared on both branches, after the notify or UDP step.
        manager.mBluetoothDevice = null;
    }
}
