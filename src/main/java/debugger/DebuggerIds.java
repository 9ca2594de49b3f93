/*
 * Mirrors ids from the app's R class as int constants. The fragment_content and toolbar_actionbar
 * ids share their names with those in ScannerIds and read the same R entries.
 */
package debugger;

import com.realsil.ota.R;

/** View ids of the debugger screens. */
public final class DebuggerIds {
    public static final int fragment_content = R.id.fragment_content;
    public static final int infoList = R.id.infoList;
    public static final int openSettingsButton = R.id.openSettingsButton;
    public static final int requestPermissionButton = R.id.requestPermissionButton;
    public static final int toolbar = R.id.toolbar;
    public static final int toolbar_actionbar = R.id.toolbar_actionbar;
}
