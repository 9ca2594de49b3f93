/*
 * Shared stateless error callback that logs the throwable's toString after an onError prefix and
 * does not rethrow it.
 */
package app.pressure.callback;

import app.func.Consumer;
import app.util2.LogUtil;
import com.realsil.sdk.core.logger.ZLogger;

public final class ErrorLogConsumer implements Consumer<Throwable> {
    public static final ErrorLogConsumer instance = new ErrorLogConsumer();

    @Override
    public void accept(Throwable throwable) {
        ZLogger.e(LogUtil.startBuilder("onError: ").append(throwable.toString()).toString());
    }
}
