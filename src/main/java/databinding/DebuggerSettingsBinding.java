/*
 * Holds the views of the debugger settings layout, so a screen can reach them through fields
 * instead of lookups by id. Every field is final and set once in the constructor. Nothing here
 * inflates the layout or checks for null, so the caller must pass views it has already found.
 * getRoot hands back the ConstraintLayout passed in.
 */
package databinding;

import android.widget.ListView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

/**
 * Views of layout rtk_debugger_activity_settings.
 */
public final class DebuggerSettingsBinding {
    public final ConstraintLayout root;
    public final ListView infoList;
    public final MaterialButton openSettingsButton;
    public final MaterialButton requestPermissionButton;
    public final MaterialToolbar toolbar;

    public DebuggerSettingsBinding(ConstraintLayout root, ListView infoList, MaterialButton openSettingsButton,
                                   MaterialButton requestPermissionButton, MaterialToolbar toolbar) {
        this.root = root;
        this.infoList = infoList;
        this.openSettingsButton = openSettingsButton;
        this.requestPermissionButton = requestPermissionButton;
        this.toolbar = toolbar;
    }

    public ConstraintLayout getRoot() {
        return root;
    }
}
