package com.realsil.sdk.dfu.quality.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.preference.MultiSelectListPreference;

import com.realsil.sdk.core.logger.ZLogger;

import java.util.Arrays;

import app.util2.LogUtil;

public class RtkMultiSelectListPreference extends MultiSelectListPreference {

    public String summary = null;

    public RtkMultiSelectListPreference(Context context) {
        super(context);
    }

    public RtkMultiSelectListPreference(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    // Replaces the "{v}" placeholder in the summary with the selected values
    @Override
    public CharSequence getSummary() {
        CharSequence text = super.getSummary();
        if (null == text) {
            return null;
        }
        // The raw summary, still containing the placeholder, is kept for other readers.
        this.summary = text.toString();
        ZLogger.d(LogUtil.startBuilder("entry: ")
                .append(Arrays.toString(getEntries())).toString());
        ZLogger.d("summary: " + text.toString());
        // getValues() holds only the selected values. With A and B selected, "Dump
        // {v}" becomes "Dump [A, B]"; with nothing selected it becomes "Dump []".
        return summary.replace("{v}", getValues().toString());
    }
}
