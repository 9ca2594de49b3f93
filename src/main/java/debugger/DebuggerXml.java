package debugger;

import com.realsil.ota.R;

/** Preference screens of the debugger. */
public final class DebuggerXml {
    public static final int rtk_debugger_pref_development = R.xml.rtk_debugger_pref_development;
}
