/*
 * Dispatches button clicks on the USB GATT update screen to a UsbGattDfuActivity, with the kind
 * fixed per listener instance selecting one of seven branches. Branch 1 builds a file-indicator
 * bit mask in the activity's DFU config and either calls startOtaProcess at once or, when the
 * loaded file supports several content types, shows a content-type dialog that is kept on the
 * activity and reused. Branches 3 to 5 read isOtaProcessing, deviceInfo and binInfo, so the same
 * button shows information while an update runs and starts selection or connection while idle. The
 * other branches go back, abort or open the side pane.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.realsil.ota.function.UsbGattDfuActivity;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.FileTypeInfo;
import com.realsil.sdk.dfu.support.ui.SelectFileContentTypeFragment;
import com.realsil.sdk.dfu.support.view.ProgressView;
import com.realsil.sdk.dfu.utils.DfuAdapter;
import com.realsil.sdk.support.usb.UsbDevicesDialogFragment;
import sdk.DfuSdk;
import kotlin.jvm.internal.Intrinsics;
import ota.ViewIds;
import ota.ui.UsbGattDeviceSelectListener;
import ota.ui.UsbGattFileIndicatorListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class DfuClickListener implements View.OnClickListener {
    // Selects which button of the activity this listener handles.
    public final int kind;
    /**
     * Cast to UsbGattDfuActivity in every branch, so another type fails with ClassCastException on
     * click.
     */
    public final Object target;

    public DfuClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                ((com.realsil.ota.function.UsbGattDfuActivity) target).onBackPressed();
                return;
            }
            case 1: {
                com.realsil.ota.function.UsbGattDfuActivity activity = (com.realsil.ota.function.UsbGattDfuActivity) target;
                // A null target passes the cast but throws NullPointerException here.
                Objects.requireNonNull(activity);
                if (DfuSdk.instance == null) {
                    ZLogger.w("not initialized, please call initialize(Context context) first");
                }
                // With file indicators off, the mask is -1, an int with every bit set, and the
                // update starts straight away.
                if (!DfuSdk.instance.isFileIndicatorEnabled()) {
                    activity.getDfuConfig().setFileIndicator(-1);
                    activity.startOtaProcess();
                    return;
                }
                // The content types are derived from the file data held in activity.binInfo.
                List<FileTypeInfo> fileTypeInfos = DfuAdapter.getSupportedFileContents(activity.binInfo);
                // A null or empty list is handled like the disabled case, with mask -1.
                if (fileTypeInfos != null && fileTypeInfos.size() > 0) {
                    if (fileTypeInfos.size() == 1) {
                        FileTypeInfo fileTypeInfo = fileTypeInfos.get(0);
                        int bitNumber = fileTypeInfo.getBitNumber();
                        // One content type gives a single-bit mask; for example, bit number 3
                        // gives 1 << 3 = 8.
                        activity.getDfuConfig().setFileIndicator(1 << bitNumber);
                        activity.startOtaProcess();
                    } else {
                        // The dialog is built once with a UsbGattFileIndicatorListener and stored
                        // on the activity; later clicks only replace its list.
                        SelectFileContentTypeFragment contentTypeDialog = activity.fileContentTypeDialog;
                        if (contentTypeDialog == null) {
                            UsbGattFileIndicatorListener indicatorListener = new UsbGattFileIndicatorListener(activity);
                            activity.fileContentTypeDialog = SelectFileContentTypeFragment.getInstance(null, (ArrayList<FileTypeInfo>) fileTypeInfos, indicatorListener);
                        } else {
                            contentTypeDialog.setFileTypeInfos((ArrayList<FileTypeInfo>) fileTypeInfos);
                        }
                        // It is shown with a fade transition; on this path no mask is set and
                        // startOtaProcess is not called.
                        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        activity.fileContentTypeDialog.show(ft, "SelectFileContentTypeFragment");
                    }
                } else {
                    activity.getDfuConfig().setFileIndicator(-1);
                    activity.startOtaProcess();
                }
                return;
            }
            case 2: {
                com.realsil.ota.function.UsbGattDfuActivity activity = (com.realsil.ota.function.UsbGattDfuActivity) target;
                // The button is hidden before abort is called, so it is gone even if abort throws.
                Button btnStop = (Button) activity.findCachedViewById(ViewIds.btnStop);
                Intrinsics.checkNotNullExpressionValue(btnStop, "btnStop");
                btnStop.setVisibility(View.GONE);
                activity.getDfuHelper().abort();
                return;
            }
            case 3: {
                com.realsil.ota.function.UsbGattDfuActivity activity = (com.realsil.ota.function.UsbGattDfuActivity) target;
                // Work-mode selection happens only when idle with a known device; otherwise the
                // click does nothing.
                if (!activity.isOtaProcessing()) {
                    if (activity.deviceInfo != null) {
                        activity.selectWorkMode(true);
                    }
                }
                return;
            }
            case 4: {
                com.realsil.ota.function.UsbGattDfuActivity activity = (com.realsil.ota.function.UsbGattDfuActivity) target;
                // Bin info shows while updating or once a file is loaded; only an idle screen
                // without binInfo opens the file chooser.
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
                com.realsil.ota.function.UsbGattDfuActivity activity = (com.realsil.ota.function.UsbGattDfuActivity) target;
                // While updating, or when a device is already known, the device info dialog shows
                // instead of a device picker.
                if (activity.isOtaProcessing()) {
                    activity.showDeviceInfoDialogFragment();
                } else if (activity.deviceInfo == null) {
                    // Idle with no device: the message view is cleared, the helper disconnected
                    // and the scheduled refresh turned off before the USB list opens.
                    ProgressView messageView = (ProgressView) activity.findCachedViewById(ViewIds.mMessageView);
                    messageView.setMessage(null);
                    activity.getDfuHelper().disconnect();
                    activity.setRefreshScheduled(false);
                    Bundle args = new Bundle();
                    // The args bundle stays empty, unlike UsbClickListener, which puts vendorId
                    // and productId; the chosen device goes to UsbGattDeviceSelectListener.
                    DialogFragment fragment = UsbDevicesDialogFragment.newInstance(args,
                            new UsbGattDeviceSelectListener(activity));
                    FragmentManager fm = activity.getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Intrinsics.checkNotNullExpressionValue(ft, "supportFragmentManager.beginTransaction()");
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragment.show(ft, "UsbDevicesDialogFragment");
                } else {
                    activity.showDeviceInfoDialogFragment();
                }

                return;
            }
            case 6: {
                com.realsil.ota.function.UsbGattDfuActivity activity = (com.realsil.ota.function.UsbGattDfuActivity) target;
                SlidingPaneLayout slidePanelLayout = (SlidingPaneLayout) activity.findCachedViewById(ViewIds.slidePanelLayout);
                Intrinsics.checkNotNullExpressionValue(slidePanelLayout, "slidePanelLayout");
                // The pane opens only if it is closed; the view is looked up again through
                // findCachedViewById for the call.
                if (!slidePanelLayout.isOpen()) {
                    SlidingPaneLayout slidePanelLayoutB = (SlidingPaneLayout) activity.findCachedViewById(ViewIds.slidePanelLayout);
                    slidePanelLayoutB.openPane();
                }
                return;
            }
            default: {
                // Any other kind reaches throw null, which raises NullPointerException.
                throw null;
            }
        }
    }
}
