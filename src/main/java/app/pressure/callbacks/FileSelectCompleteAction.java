/*
 * Completion handler for the file picker subscription; it only writes a debug log line and holds
 * no state.
 */
package app.pressure.callbacks;

import com.realsil.sdk.core.logger.ZLogger;

import app.func.Action;

public final /* synthetic */ class FileSelectCompleteAction implements Action {
    public static final FileSelectCompleteAction INSTANCE = new FileSelectCompleteAction();

    @Override // app.func.Action
    public final void run() {
        ZLogger.d("OnComplete");
    }
}
