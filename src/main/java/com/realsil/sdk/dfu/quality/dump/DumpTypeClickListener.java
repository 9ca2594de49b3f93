/*
 * On a click, turns the connected device's supported dump bitmask into flash type choices and
 * opens the dump type picker with them.
 */
package com.realsil.sdk.dfu.quality.dump;

import android.view.View;

import com.realsil.sdk.dfu.quality.dump.core.DumpDeviceInfo;
import com.realsil.sdk.dfu.quality.dump.core.DumpHelper;

public final class DumpTypeClickListener implements View.OnClickListener {
    public final SppDumpActivity activity;

    @Override
    public final void onClick(View v) {
        // When the manager is not connected the click does nothing, since there is no device info
        // to read the bitmask from.
        if (this.activity.getDumpManager().isConnected()) {
            DumpDeviceInfo dumpDeviceInfo = this.activity.getDumpManager().getDumpDeviceInfo();
            BaseDumpActivity baseDumpActivity = this.activity;
            baseDumpActivity.showSelectDumpFragment(DumpHelper.wrapperFlashTypeInfo(dumpDeviceInfo
                .getSupportBitmask()));
        }
    }

    public DumpTypeClickListener(SppDumpActivity activity) {
        this.activity = activity;
    }
}
