/*
 * Receives the path chosen in the file picker, stores it on the activity and asks the activity to
 * check its status again.
 */
package app.pressure.callbacks;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.quality.pressure.v2.BasePressureActivity;

import app.func.Consumer;

public final /* synthetic */ class FileSelectedConsumer implements Consumer {
    public final /* synthetic */ BasePressureActivity activity;

    public /* synthetic */ FileSelectedConsumer(BasePressureActivity activity) {
        this.activity = activity;
    }

    @Override // app.func.Consumer
    public final void accept(Object o) {
        // The cast requires the picker to emit Strings.
        String path = (String) o;
        ZLogger.v("accept: " + path + ", suffix:" + FileUtils.getSuffix(path));
        this.activity.filePath = path;
        // The bin info is cleared so that info from the previous file is not kept with the new
        // path.
        this.activity.binInfo = null;
        this.activity.checkStatus();
    }
}
