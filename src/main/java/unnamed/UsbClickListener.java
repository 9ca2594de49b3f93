/*
 * Dispatches clicks on the USB update screen to a UsbDfuActivity by kind: 0 goes back, 1 hides the
 * stop button and aborts, 2 picks a USB device and 3 opens the side pane. Branch 2 acts only when
 * idle with no device info: it disconnects the adapter and opens a USB device list dialog with
 * fixed vendorId and productId arguments, passing the chosen device to UsbDeviceSelectListener.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.realsil.ota.function.UsbDfuActivity;
import com.realsil.sdk.support.usb.UsbDevicesDialogFragment;
import kotlin.jvm.internal.Intrinsics;
import ota.ViewIds;
import ota.ui.UsbDeviceSelectListener;

import java.util.Objects;

public final class UsbClickListener implements View.OnClickListener {
    // Selects which button of the activity this listener handles.
    public final int kind;
    /**
     * Must be a UsbDfuActivity; each branch casts it, so another type throws ClassCastException on
     * click.
     */
    public final Object target;

    public UsbClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                ((com.realsil.ota.function.UsbDfuActivity) target).onBackPressed();
                return;
            }
            case 1: {
                Button btnStop = (Button) ((com.realsil.ota.function.UsbDfuActivity) target
                ).findCachedViewById(ViewIds.btnStop);
                Intrinsics.checkNotNullExpressionValue(btnStop, "btnStop");
                // Hidden before abort, so the button is gone even when abort throws.
                btnStop.setVisibility(View.GONE);
                ((com.realsil.ota.function.UsbDfuActivity) target).getDfuAdapter().abort();
                return;
            }
            case 2: {
                com.realsil.ota.function.UsbDfuActivity activity = (com.realsil.ota.function.UsbDfuActivity) target;
                // While an update runs, the click does nothing beyond a null check on the
                // activity.
                if (activity.isOtaProcessing()) {
                    Objects.requireNonNull(activity);
                    return;
                }
                // With a device already known the click also does nothing; unlike the other
                // screens, no device info dialog appears.
                if (activity.deviceInfo == null) {
                    // Unlike the USB GATT screen, the message view and the refresh schedule are
                    // left untouched here.
                    activity.getDfuAdapter().disconnect();
                    Bundle args = new Bundle();
                    // Fixed ids handed to the device dialog through its argument bundle.
                    args.putInt("vendorId", 3034);
                    args.putInt("productId", 34675);
                    DialogFragment fragment = UsbDevicesDialogFragment.newInstance(args,
                            new UsbDeviceSelectListener(activity));
                    FragmentManager fm = activity.getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragment.show(ft, "UsbDevicesDialogFragment");
                }
                return;
            }
            case 3: {
                com.realsil.ota.function.UsbDfuActivity activity = (com.realsil.ota.function.UsbDfuActivity) target;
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
                // Any other kind reaches throw null and raises NullPointerException.
                throw null;
            }
        }
    }
}
