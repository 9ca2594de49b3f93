/*
 * Routes clicks in the scanner dialog, acting only on the view whose id is action_scan. The
 * dialog's scan state, read from its presenter at click time, decides what the click does.
 */
package app.scan;

import android.view.View;

import com.realsil.sdk.support.scanner.ScannerDialogFragment;

import app.res.ResourceIds;

import java.util.Objects;

public final class ScanDialogClickListener implements View.OnClickListener {
    public final ScannerDialogFragment fragment;

    public ScanDialogClickListener(ScannerDialogFragment scannerDialogFragment) {
        this.fragment = scannerDialogFragment;
    }

    @Override
    public final void onClick(View view) {
        ScannerDialogFragment scannerDialogFragment = this.fragment;
        int i = ScannerDialogFragment.DEFAULT_FLAG;
        // Fails with NullPointerException before the id check when the fragment is null, whatever
        // view was clicked.
        Objects.requireNonNull(scannerDialogFragment);
        // Clicks from any other view id fall through and do nothing.
        if (view.getId() == ResourceIds.action_scan) {
            // Works as a toggle: while the presenter is scanning, the click cancels the dialog,
            // otherwise it starts a scan.
            if (scannerDialogFragment.presenter.isScanning()) {
                scannerDialogFragment.dialog.cancel();
            } else {
                scannerDialogFragment.startScan();
            }
        }
    }
}
