/*
 * Holds the SppDumpActivity given at construction and calls its onBackPressed on any click, so any
 * back handling it overrides also applies.
 */
package com.realsil.sdk.dfu.quality.dump;

import android.view.View;

/**
 * Toolbar navigation acts like the back key.
 */
public final class DumpNavigationClickListener implements
        View.OnClickListener {
    public final SppDumpActivity activity;

    @Override
    public final void onClick(View v) {
        this.activity.onBackPressed();
    }

    public DumpNavigationClickListener(SppDumpActivity activity) {
        this.activity = activity;
    }
}
