/*
 * Shared stateless completion callback whose only effect is a verbose OnComplete log line.
 */
package app.pressure.callback;

import app.func.Action;
import com.realsil.sdk.core.logger.ZLogger;

public final class CompleteLogAction implements Action {
    public static final CompleteLogAction instance = new CompleteLogAction();

    @Override
    public void run() {
        ZLogger.v("OnComplete");
    }
}
