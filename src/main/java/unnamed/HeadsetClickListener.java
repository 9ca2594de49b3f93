/*
 * Dispatches clicks on the headset update screen's four buttons to a HeadsetOtaActivity, chosen by
 * kind: 0 goes back, 1 hides btnStop and aborts, 2 shows device info or scans, and 3 opens the
 * side pane. The scan branch uses LegacyScannerActivity and takes its name-nullable setting from
 * the ScanSettingsPrefs singleton instead of a fixed value.
 */
package unnamed;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.realsil.ota.function.HeadsetOtaActivity;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.scanner.LegacyScannerActivity;
import kotlin.jvm.internal.Intrinsics;
import ota.ViewIds;
import settings.ScanSettingsPrefs;

public final class HeadsetClickListener implements View.OnClickListener {
    // Selects which button of the activity this listener handles.
    public final int kind;
    /**
     * Must be a HeadsetOtaActivity; each branch casts it, so another type throws
     * ClassCastException on click.
     */
    public final Object target;

    public HeadsetClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                ((com.realsil.ota.function.HeadsetOtaActivity) target).onBackPressed();
                return;
            }
            case 1: {
                Button btnStop = (Button) ((com.realsil.ota.function.HeadsetOtaActivity) target
                ).findCachedViewById(ViewIds.btnStop);
                Intrinsics.checkNotNullExpressionValue(btnStop, "btnStop");
                // Hidden before the adapter's abort, so the button disappears even when abort
                // throws.
                btnStop.setVisibility(View.GONE);
                ((com.realsil.ota.function.HeadsetOtaActivity) target).getDfuAdapter().abort();
                return;
            }
            case 2: {
                com.realsil.ota.function.HeadsetOtaActivity activity = (com.realsil.ota.function.HeadsetOtaActivity) target;
                // While updating, or with a known device, only the device info dialog appears.
                if (activity.isOtaProcessing()) {
                    activity.showDeviceInfoDialogFragment();
                } else if (activity.deviceInfo == null) {
                    activity.getDfuAdapter().disconnect();
                    activity.setRefreshScheduled(false);
                    // Scanner argument 32 here, unlike the 17 used by the GATT screens; the scan
                    // still lasts 60000 ms, or 60 seconds.
                    ScannerParams scannerParams = new ScannerParams(32);
                    ScanSettingsPrefs settings = ScanSettingsPrefs.instance;
                    // A null settings singleton makes this check throw before any scan starts;
                    // otherwise its isNameNullable value is passed to the scan params.
                    Intrinsics.checkNotNullExpressionValue(settings, "RtkSettings.getInstance()");
                    scannerParams.setNameNullable(settings.isNameNullable());
                    scannerParams.setScanPeriod(60000);
                    Intent intent = new Intent(activity, LegacyScannerActivity.class);
                    intent.putExtra("scannerParams", scannerParams);
                    intent.putExtra("SCAN_FILTER", true);
                    // The picked device returns to the activity's onActivityResult under
                    // REQUEST_CODE_BT_SCANNER.
                    activity.startActivityForResult(intent, BaseActivity.REQUEST_CODE_BT_SCANNER);
                } else {
                    activity.showDeviceInfoDialogFragment();
                }
                return;
            }
            case 3: {
                com.realsil.ota.function.HeadsetOtaActivity activity = (com.realsil.ota.function.HeadsetOtaActivity) target;
                SlidingPaneLayout slidePanelLayout = (SlidingPaneLayout) activity.findCachedViewById(ViewIds.slidePanelLayout);
                Intrinsics.checkNotNullExpressionValue(slidePanelLayout, "slidePanelLayout");
                // The pane opens only if it is closed.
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
