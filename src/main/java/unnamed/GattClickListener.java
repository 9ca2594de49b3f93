/*
 * Dispatches clicks on the GATT update screen's buttons to a GattDfuActivity, with the branch
 * fixed by the kind given at construction. Branch 1 leaves content-type selection to the activity,
 * 2 hides the stop button and aborts through the DFU adapter, and 3 to 5 choose their action from
 * isOtaProcessing, deviceInfo and binInfo. When idle with no device, branch 5 drops the adapter
 * connection and launches the Bluetooth scanner for a result.
 */
package unnamed;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.realsil.ota.function.GattDfuActivity;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.dfu.support.view.ProgressView;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.scanner.ScannerActivity;
import kotlin.jvm.internal.Intrinsics;
import ota.ViewIds;

public final class GattClickListener implements View.OnClickListener {
    // Selects which button of the activity this listener handles.
    public final int kind;
    /**
     * Must be a GattDfuActivity; each branch casts it, so another type throws ClassCastException
     * on click.
     */
    public final Object target;

    public GattClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                ((com.realsil.ota.function.GattDfuActivity) target).onBackPressed();
                return;
            }
            case 1: {
                ((com.realsil.ota.function.GattDfuActivity) target).selectFileContentType();
                return;
            }
            case 2: {
                com.realsil.ota.function.GattDfuActivity activity = (com.realsil.ota.function.GattDfuActivity) target;
                Button btnStop = (Button) activity.findCachedViewById(ViewIds.btnStop);
                Intrinsics.checkNotNullExpressionValue(btnStop, "btnStop");
                // The button is hidden before abort, so it disappears even when abort throws.
                btnStop.setVisibility(View.GONE);
                activity.getDfuAdapter().abort();
                return;
            }
            case 3: {
                com.realsil.ota.function.GattDfuActivity activity = (com.realsil.ota.function.GattDfuActivity) target;
                // Only when idle with a known device; any other state ignores the click.
                if (!activity.isOtaProcessing()) {
                    if (activity.deviceInfo != null) {
                        activity.selectWorkMode(true);
                    }
                }
                return;
            }
            case 4: {
                com.realsil.ota.function.GattDfuActivity activity = (com.realsil.ota.function.GattDfuActivity) target;
                // Bin info shows while updating or once a file is loaded; the file chooser opens
                // only when idle with no binInfo.
                if (activity.isOtaProcessing()) {
                    activity.showBinInfoDialog();
                } else if (activity.binInfo == null) {
                    activity.showFileChooser();
                } else {
                    activity.showBinInfoDialog();
                }
                return;
            }
            case 5: {
                com.realsil.ota.function.GattDfuActivity activity = (com.realsil.ota.function.GattDfuActivity) target;
                // Device info dialog while updating or when a device is known; otherwise a new
                // scan starts.
                if (!activity.isOtaProcessing()) {
                    if (activity.deviceInfo == null) {
                        ProgressView messageView = (ProgressView) activity.findCachedViewById(ViewIds.mMessageView);
                        // The message is cleared, the adapter disconnected and the scheduled
                        // refresh turned off before scanning.
                        messageView.setMessage(null);
                        activity.getDfuAdapter().disconnect();
                        activity.setRefreshScheduled(false);
                        // Same scan settings as the background screen: argument 17, name-nullable
                        // off and a 60000 ms (60 s) period.
                        ScannerParams scannerParams = new ScannerParams(17);
                        scannerParams.setNameNullable(false);
                        scannerParams.setScanPeriod(60000);
                        Intent intent = new Intent(activity, ScannerActivity.class);
                        intent.putExtra("scannerParams", scannerParams);
                        intent.putExtra("SCAN_FILTER", true);
                        // The result returns to the activity's onActivityResult under
                        // REQUEST_CODE_BT_SCANNER.
                        activity.startActivityForResult(intent, BaseActivity.REQUEST_CODE_BT_SCANNER);
                    } else {
                        activity.showDeviceInfoDialogFragment();
                    }
                } else {
                    activity.showDeviceInfoDialogFragment();
                }
                return;
            }
            case 6: {
                com.realsil.ota.function.GattDfuActivity activity = (com.realsil.ota.function.GattDfuActivity) target;
                SlidingPaneLayout slidePanelLayout = (SlidingPaneLayout) activity.findCachedViewById(ViewIds.slidePanelLayout);
                Intrinsics.checkNotNullExpressionValue(slidePanelLayout, "slidePanelLayout");
                // The pane opens only when it is closed, so a second click has no effect.
                if (!slidePanelLayout.isOpen()) {
                    SlidingPaneLayout slidePanelLayoutB = (SlidingPaneLayout) activity.findCachedViewById(ViewIds.slidePanelLayout);
                    slidePanelLayoutB.openPane();
                }
                return;
            }
            default: {
                // Other kinds throw NullPointerException through throw null.
                throw null;
            }
        }
    }
}
