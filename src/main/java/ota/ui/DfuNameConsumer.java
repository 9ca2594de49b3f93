/*
 * Consumer that stores a received String as the activity's file name, then refreshes the activity.
 */
package ota.ui;

import com.realsil.ota.function.BaseDfuActivity;

import app.func.Consumer;

public final class DfuNameConsumer implements Consumer {
    public final BaseDfuActivity activity;

    public DfuNameConsumer(BaseDfuActivity baseDfuActivity) {
        this.activity = baseDfuActivity;
    }

    @Override
    public final void accept(Object obj) {
        BaseDfuActivity activity = this.activity;
        activity.fileName = (String) obj;
        // Clearing binInfo drops the info about the previous file, so toggle clicks open the
        // chooser again.
        activity.binInfo = null;
        activity.refresh();
    }
}
