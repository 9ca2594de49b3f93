package debugger;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.tordalia.sdk.support.debugger.DebuggerSettingsActivity;

/**
 * Opens this app's page in the system settings, where its storage permission is granted.
 */
public final class OpenSettingsClickListener implements View.OnClickListener {
    public final DebuggerSettingsActivity activity;

    public OpenSettingsClickListener(DebuggerSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
