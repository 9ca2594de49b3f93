package app.pressure.callback;

import com.realsil.sdk.dfu.quality.pressure.base.BasePressureActivity;

public final class ExportReportTask implements Runnable {
    public final BasePressureActivity activity;

    public ExportReportTask(BasePressureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The success message is sent only after export returns on this task's thread.
        activity.getTestReport().export();
        activity.sendProcessStateMessage(BasePressureActivity.MSG_EXPORT_TEST_REPORT_SUCCESS);
    }
}
