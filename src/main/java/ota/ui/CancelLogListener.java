/*
 * Shared stateless cancel listener whose only effect is a verbose log entry when a dialog is
 * cancelled.
 */
package ota.ui;

import android.content.DialogInterface;

import com.realsil.sdk.core.logger.ZLogger;

public final class CancelLogListener implements DialogInterface.OnCancelListener {
    public static final CancelLogListener INSTANCE = new CancelLogListener();

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        ZLogger.v("onCancel");
    }
}
