/*
 * Dialog button handler that only dismisses the dialog it is attached to; it holds no state, so
 * the one shared INSTANCE can serve any dialog.
 */
package app.filebrowser;

import android.content.DialogInterface;

import com.realsil.sdk.support.file.RxFileFragment;

public final class DismissListener implements DialogInterface.OnClickListener {
    public static final DismissListener INSTANCE = new DismissListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int none = RxFileFragment.NONE;
        dialog.dismiss();
    }
}
