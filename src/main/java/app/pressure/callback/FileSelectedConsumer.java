/*
 * Takes the path returned by the file picker and stores it as the activity's pending message. It
 * also drops any parsed bin info and asks the activity to re-check its status.
 */
package app.pressure.callback;

import app.func.Consumer;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.quality.pressure.base.BasePressureActivity;

public final class FileSelectedConsumer implements Consumer<String> {

    public final BasePressureActivity activity;

    public FileSelectedConsumer(BasePressureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(String path) {
        ZLogger.v("accept: " + path + "suffix:" + FileUtils.getSuffix(path));
        activity.pendingMessage = path;
        activity.binInfo = null;
        // Runs last, so the check sees the new path and the cleared binInfo.
        activity.checkStatus();
    }
}
