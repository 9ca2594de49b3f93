/*
 * Error handler for the file picker subscription, shared as one stateless instance, that logs the
 * failure's text.
 */
package app.pressure.callbacks;

import com.realsil.sdk.core.logger.ZLogger;

import app.func.Consumer;
import app.util2.LogUtil;

public final /* synthetic */ class FileSelectErrorConsumer implements Consumer {
    public static final FileSelectErrorConsumer INSTANCE = new FileSelectErrorConsumer();

    @Override // app.func.Consumer
    public final void accept(Object o) {
        // The cast requires the subscriber to pass only Throwables; any other object throws
        // ClassCastException.
        Throwable e = (Throwable) o;
        ZLogger.e(LogUtil.newBuilder("onError: ").append(e.toString()).toString());
    }
}
