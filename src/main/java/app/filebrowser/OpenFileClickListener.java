/*
 * Dialog button handler that opens the entry checked in a single-choice list. The checked position
 * picks a URI string from the action array. That string is wrapped in an ACTION_VIEW intent, which
 * the fragment starts only when some activity can handle it.
 */
package app.filebrowser;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.realsil.sdk.support.file.RxFileFragment;

import app.res.ArrayRes;

import java.util.Objects;

public final class OpenFileClickListener implements DialogInterface.OnClickListener {
    public final RxFileFragment fragment;
    public final ListView listView;
    public final Intent intent;

    public OpenFileClickListener(RxFileFragment rxFileFragment, ListView listView, Intent intent) {
        this.fragment = rxFileFragment;
        this.listView = listView;
        this.intent = intent;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Fragment fragment = this.fragment;
        ListView listView = this.listView;
        Intent intent = this.intent;
        int none = RxFileFragment.NONE;
        Objects.requireNonNull(fragment);
        int checkedItemPosition = listView.getCheckedItemPosition();
        // getCheckedItemPosition returns -1 when nothing is checked, and in that case the button
        // does nothing.
        if (checkedItemPosition >= 0) {
            // The checked position must fall within the action array, which is indexed in parallel
            // with the list's rows.
            String action = fragment.getResources().getStringArray(ArrayRes.rtk_app_file_browser_action)[checkedItemPosition];
            // Uri.parse does not validate its input; a malformed string still yields a Uri.
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
            // resolveActivity returns null when no installed app handles the intent, and checking
            // first avoids ActivityNotFoundException from startActivity.
            if (viewIntent.resolveActivity(fragment.getContext().getPackageManager()) != null) {
                fragment.startActivity(viewIntent);
            }
        }
    }
}
