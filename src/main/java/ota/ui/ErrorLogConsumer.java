/*
 * Shared consumer that logs a received Throwable at error level; any other object type makes the
 * cast throw.
 */
package ota.ui;

import com.realsil.sdk.core.logger.ZLogger;

import app.func.Consumer;

public final class ErrorLogConsumer implements Consumer {
    public static final ErrorLogConsumer INSTANCE = new ErrorLogConsumer();

    @Override
    public final void accept(Object obj) {
        Throwable error = (Throwable) obj;
        ZLogger.e("onError: " + error.toString());
    }
}
