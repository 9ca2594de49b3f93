/*
 * Keeps the set-test-params button's enabled state matched to a check box: checking enables it,
 * unchecking disables it.
 */
package ota.ui;

import android.view.View;
import android.widget.CompoundButton;

import com.realsil.ota.function.SppDfuActivity;

import ota.ViewIds;

public final class SetTestParamsCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final SppDfuActivity activity;

    public SetTestParamsCheckListener(SppDfuActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The button is looked up through the activity's view cache by id on every change.
        View btnSetTestParams = this.activity.findCachedViewById(ViewIds.btnSetTestParams);
        btnSetTestParams.setEnabled(isChecked);
    }
}
