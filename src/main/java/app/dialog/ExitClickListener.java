/*
 * Ignores which button was pressed and which dialog sent the click, and finishes the activity it
 * was built with, ending the screen behind the prompt.
 */
package app.dialog;

import android.content.DialogInterface;

import com.realsil.sdk.support.base.BaseActivity;

/**
 * Positive button of the exit-app prompt: closes the activity.
 */
public final class ExitClickListener implements DialogInterface.OnClickListener {
    public final BaseActivity activity;

    public ExitClickListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
