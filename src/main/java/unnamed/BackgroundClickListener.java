/*
 * Routes clicks from the background-update screen to a BackgroundDfuActivity, with one listener
 * object per button. The kind given at construction picks the branch: 0 goes back, 1 opens the
 * Bluetooth scanner and waits for its result, and 2 handles the stop button.
 */
package unnamed;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.realsil.ota.function.BackgroundDfuActivity;
import com.realsil.ota.function.RtkUpdateService;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.scanner.ScannerActivity;
import kotlin.jvm.internal.Intrinsics;
import ota.ViewIds;

public final class BackgroundClickListener implements View.OnClickListener {
    // Selects which button of the activity this listener handles.
    public final int kind;
    /**
     * Held as Object and cast to BackgroundDfuActivity inside each branch, so any other type
     * raises ClassCastException only when clicked.
     */
    public final Object target;

    public BackgroundClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                ((com.realsil.ota.function.BackgroundDfuActivity) target).onBackPressed();
                return;
            }
            case 1: {
                com.realsil.ota.function.BackgroundDfuActivity activity = (com.realsil.ota.function.BackgroundDfuActivity) target;
                // The activity's scheduled refresh is turned off before the scanner is launched.
                activity.setRefreshScheduled(false);
                // Scanner argument 17, name-nullable off and a scan period of 60000 ms, which is
                // 60 seconds.
                ScannerParams scannerParams = new ScannerParams(17);
                scannerParams.setNameNullable(false);
                scannerParams.setScanPeriod(60000);
                Intent intent = new Intent(activity, ScannerActivity.class);
                intent.putExtra("scannerParams", scannerParams);
                intent.putExtra("SCAN_FILTER", true);
                // The picked device comes back through the activity's onActivityResult under
                // REQUEST_CODE_BT_SCANNER.
                activity.startActivityForResult(intent, BaseActivity.REQUEST_CODE_BT_SCANNER);
                return;
            }
            case 2: {
                // Stopping the update service aborts the update, then the stop button is hidden.
                com.realsil.ota.function.BackgroundDfuActivity activity = (com.realsil.ota.function.BackgroundDfuActivity) target;
                activity.stopService(new Intent(activity, RtkUpdateService.class));
                Button btnStop = (Button) activity.findCachedViewById(ViewIds.btnStop);
                Intrinsics.checkNotNullExpressionValue(btnStop, "btnStop");
                btnStop.setVisibility(View.GONE);
                return;
            }
            default: {
                // Any other kind reaches throw null, which raises a NullPointerException.
                throw null;
            }
        }
    }
}
