/*
 * Mirrors two layout ids from R: one for the development settings screen, one for the settings
 * screen.
 */
package debugger;

import com.realsil.ota.R;

/** Layouts of the debugger screens. */
public final class DebuggerLayouts {
    public static final int rtk_debugger_activity_development_settings = R.layout.rtk_debugger_activity_development_settings;
    public static final int rtk_debugger_activity_settings = R.layout.rtk_debugger_activity_settings;
}
