/*
 * Handles the upload button through NoDoubleClickListener. If no dump type is chosen yet it opens
 * the type picker; otherwise it starts a dump of that type on the current device's address.
 */
package com.realsil.sdk.dfu.quality.dump;

import android.view.View;

import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.dfu.quality.dump.core.DumpDeviceInfo;
import com.realsil.sdk.dfu.quality.dump.core.DumpHelper;
import com.realsil.sdk.dfu.quality.settings.QualityPrefHelper;

import listener.NoDoubleClickListener;

public final class DumpUploadClickListener extends NoDoubleClickListener {
    public final SppDumpActivity activity;

    @Override
    public void onNoDoubleClick(View v) {
        super.onNoDoubleClick(v);
        DumpDeviceInfo dumpDeviceInfo = this.activity.getDumpManager().getDumpDeviceInfo();
        // A selectedDumpType of 0 sends the user to the picker instead of starting a dump.
        if (this.activity.selectedDumpType == 0) {
            this.activity.showSelectDumpFragment(DumpHelper.wrapperFlashTypeInfo(dumpDeviceInfo
                .getSupportBitmask()));
        } else {
            WriteLog.getInstance().restartLog();
            DumpManager dumpManager = this.activity.getDumpManager();
            int dumpType = this.activity.selectedDumpType;
            // The interval is read from preferences on each click, so a changed setting applies to
            // the next dump without restarting the screen.
            int dfuDumpInterval = QualityPrefHelper.Companion.getInstance().getDfuDumpInterval();
            dumpManager.start(dumpType, dfuDumpInterval, dumpDeviceInfo
                .getBdAddr());
        }
    }

    public DumpUploadClickListener(SppDumpActivity activity) {
        this.activity = activity;
    }
}
