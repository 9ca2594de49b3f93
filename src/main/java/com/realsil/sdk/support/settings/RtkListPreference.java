/*
 * ListPreference whose summary puts the selected entry label in place of "{v}". The summary is
 * null when either the summary or the selection is missing. For example, the summary "Level: {v}"
 * with the entry "Verbose" shows "Level: Verbose". setValue calls notifyChanged so that the
 * summary is redrawn after each change of value.
 */
package com.realsil.sdk.support.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class RtkListPreference extends ListPreference {
    public RtkListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RtkListPreference(Context context) {
        super(context);
    }

    @Override
    public CharSequence getSummary() {
        CharSequence entry = getEntry();
        CharSequence summary = super.getSummary();
        if (summary != null && entry != null) {
            return summary.toString().replace("{v}", entry);
        } else {
            return null;
        }
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        notifyChanged();
    }
}
