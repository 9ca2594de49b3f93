/*
 * Reacts to a click by asking for storage access in the way the running API level allows.
 */
package debugger;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.tordalia.sdk.support.debugger.DebuggerSettingsActivity;

/**
 * Asks for the storage permission the screen reports: all-files access from API 30 (granted on
 * its system page), READ_EXTERNAL_STORAGE below.
 */
public final class RequestPermissionClickListener implements View.OnClickListener {
    public final DebuggerSettingsActivity activity;

    public RequestPermissionClickListener(DebuggerSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // All-files access has no runtime dialog. This intent opens the system page for this
            // package, where the user switches it on.
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        } else {
            // Uses request code 0; the answer comes back to the activity's
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        }
    }
}
