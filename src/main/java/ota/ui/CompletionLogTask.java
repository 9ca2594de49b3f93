/*
 * Shared stateless Action that only writes a verbose "OnComplete" log entry when run.
 */
package ota.ui;

import com.realsil.sdk.core.logger.ZLogger;

import app.func.Action;

public final class CompletionLogTask implements Action {
    public static final CompletionLogTask INSTANCE = new CompletionLogTask();

    @Override
    public final void run() {
        ZLogger.v("OnComplete");
    }
}
