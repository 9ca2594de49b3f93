/*
 * Click handler that passes every click on its view to the held activity's back-press handling,
 * whichever view was clicked.
 */
package app.ui.listeners;

import android.view.View;

import com.realsil.sdk.support.ui.LocalActivity;

public final class BackPressClickListener implements View.OnClickListener {
    public final LocalActivity activity;

    public BackPressClickListener(final LocalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onBackPressed();
    }
}
