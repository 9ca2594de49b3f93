/*
 * Dispatches clicks on the SPP update screen to an SppDfuActivity, with the kind given at
 * construction picking back, stop, device, side pane or settings. The device branch scans with
 * LegacyScannerActivity using the name-nullable choice from ScanSettingsPrefs. The settings branch
 * keeps one SettingsDialogFragment in the activity's mSettingsDialog: it builds the dialog on
 * first use, reloads it with the current device info afterwards, then dismisses it if already
 * added or shows it if not. Any exception in that branch is logged through ZLogger, and the click
 * is otherwise ignored.
 */
package unnamed;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.realsil.ota.function.SppDfuActivity;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.support.settings.SettingsDialogFragment;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.scanner.LegacyScannerActivity;
import kotlin.jvm.internal.Intrinsics;
import ota.ViewIds;
import settings.ScanSettingsPrefs;

import java.util.Objects;

public final class SppClickListener implements View.OnClickListener {
    // Selects which button of the activity this listener handles.
    public final int kind;
    /**
     * Must be an SppDfuActivity; each branch casts it, so another type throws ClassCastException
     * on click.
     */
    public final Object target;

    public SppClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                ((com.realsil.ota.function.SppDfuActivity) target).onBackPressed();
                return;
            }
            case 1: {
                Button btnStop = (Button) ((com.realsil.ota.function.SppDfuActivity) target
                ).findCachedViewById(ViewIds.btnStop);
                Intrinsics.checkNotNullExpressionValue(btnStop, "btnStop");
                // Hidden before the adapter's abort, so the button disappears even when abort
                // throws.
                btnStop.setVisibility(View.GONE);
                ((com.realsil.ota.function.SppDfuActivity) target).getDfuAdapter().abort();
                return;
            }
            case 2: {
                com.realsil.ota.function.SppDfuActivity activity = (com.realsil.ota.function.SppDfuActivity) target;
                // While updating, or with a known device, only the device info dialog appears.
                if (activity.isOtaProcessing()) {
                    activity.showDeviceInfoDialogFragment();
                } else if (activity.deviceInfo == null) {
                    activity.getDfuAdapter().disconnect();
                    activity.setRefreshScheduled(false);
                    // Argument 32 and a 60000 ms (60 s) scan period, as on the headset screen.
                    ScannerParams scannerParams = new ScannerParams(32);
                    ScanSettingsPrefs settings = ScanSettingsPrefs.instance;
                    // A null settings singleton makes this check throw; otherwise its
                    // isNameNullable value is passed on.
                    Intrinsics.checkNotNullExpressionValue(settings, "RtkSettings.getInstance()");
                    scannerParams.setNameNullable(settings.isNameNullable());
                    scannerParams.setScanPeriod(60000);
                    Intent intent = new Intent(activity, LegacyScannerActivity.class);
                    intent.putExtra("scannerParams", scannerParams);
                    intent.putExtra("SCAN_FILTER", true);
                    // The picked device returns through the activity's onActivityResult under
                    // REQUEST_CODE_BT_SCANNER.
                    activity.startActivityForResult(intent, BaseActivity.REQUEST_CODE_BT_SCANNER);
                } else {
                    activity.showDeviceInfoDialogFragment();
                }
                return;
            }
            case 3: {
                com.realsil.ota.function.SppDfuActivity activity = (com.realsil.ota.function.SppDfuActivity) target;
                SlidingPaneLayout slidePanelLayout = (SlidingPaneLayout) activity.findCachedViewById(ViewIds.slidePanelLayout);
                Intrinsics.checkNotNullExpressionValue(slidePanelLayout, "slidePanelLayout");
                // The pane opens only if it is closed.
                if (!slidePanelLayout.isOpen()) {
                    SlidingPaneLayout slidePanelLayoutB = (SlidingPaneLayout) activity.findCachedViewById(ViewIds.slidePanelLayout);
                    slidePanelLayoutB.openPane();
                }
                return;
            }
            case 4: {
                com.realsil.ota.function.SppDfuActivity activity = (com.realsil.ota.function.SppDfuActivity) target;
                // A null target passes the cast but throws NullPointerException here, outside the
                // try block.
                Objects.requireNonNull(activity);
                try {
                    SettingsDialogFragment settingsDialog = activity.mSettingsDialog;
                    // The first click builds the dialog from deviceInfo; later clicks reload the
                    // same dialog with the current deviceInfo.
                    if (settingsDialog == null) {
                        SettingsDialogFragment.Companion companion = SettingsDialogFragment.Companion;
                        OtaDeviceInfo deviceInfo = activity.deviceInfo;
                        // A null deviceInfo makes this check throw; the catch below logs it, so no
                        // dialog appears.
                        Intrinsics.checkNotNullExpressionValue(deviceInfo, "mOtaDeviceInfo");
                        activity.mSettingsDialog = companion.getInstance(null, deviceInfo);
                    } else {
                        Intrinsics.checkNotNull(settingsDialog);
                        OtaDeviceInfo deviceInfo = activity.deviceInfo;
                        Intrinsics.checkNotNullExpressionValue(deviceInfo, "mOtaDeviceInfo");
                        settingsDialog.reload(deviceInfo);
                    }

                    FragmentManager fm = activity.getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Intrinsics.checkNotNullExpressionValue(ft, "supportFragmentManager.beginTransaction()");
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    Intrinsics.checkNotNull(activity.mSettingsDialog);
                    // Works as a toggle: an added dialog is dismissed, and one not added is shown;
                    // the faded transaction is used only on the show path.
                    if (activity.mSettingsDialog.isAdded()) {
                        SettingsDialogFragment dialog = activity.mSettingsDialog;
                        Intrinsics.checkNotNull(dialog);
                        dialog.dismiss();
                    } else {
                        SettingsDialogFragment dialog = activity.mSettingsDialog;
                        Intrinsics.checkNotNull(dialog);
                        dialog.show(ft, "SettingsDialogFragment");
                    }
                } catch (Exception ex) {
                    // Every exception in this branch is logged as its toString and then swallowed.
                    ZLogger.e(ex.toString());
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
