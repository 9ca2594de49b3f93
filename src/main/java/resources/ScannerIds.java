/*
 * Exposes two view ids from R as int constants for scanner code.
 */
package resources;

import com.realsil.ota.R;

public final class ScannerIds {
    public static final int fragment_content = R.id.fragment_content;
    public static final int toolbar_actionbar = R.id.toolbar_actionbar;
}
