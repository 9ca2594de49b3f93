/*
 * A compound view that shows counts and percentages of successful, warning (exception) and failed
 * runs from a TestReport. It inflates view_dfu_pressure_test_result into itself, and refresh()
 * formats each count with its share of the total through string resources.
 */
package com.realsil.sdk.dfu.quality.pressure;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.realsil.sdk.dfu.quality.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TestResultView extends LinearLayout {
    public TextView successText;
    public TextView exceptionText;
    public TextView failText;
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public TestResultView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View view = inflate(getContext(), R.layout.view_dfu_pressure_test_result, this);

        successText = view.findViewById(R.id.text_success);
        exceptionText = view.findViewById(R.id.text_exception);
        failText = view.findViewById(R.id.text_fail);

        // Filling the labels from a new report means they show formatted text before a real report
        // reaches refresh().
        refresh(new TestReport());
    }

    public void refresh(TestReport report) {
        // Each share is the count times 100 divided by totalCount, in float; for example 3
        // successes out of 4 runs gives 75.0.
        if (report.getTotalCount() > 0) {
            successText.setText(getResources().getString(R.string.rtk_dfu_pressure_success_count,
                    report.getSuccessCount(),
                    100.0f * report.getSuccessCount() / report.getTotalCount()));

            exceptionText.setText(getResources().getString(R.string.rtk_dfu_pressure_exception_count,
                    report.getExceptionCount(),
                    100.0f * report.getExceptionCount() / report.getTotalCount()));

            failText.setText(getResources().getString(R.string.rtk_dfu_pressure_fail_count,
                    report.getErrorCount(),
                    100.0f * report.getErrorCount() / report.getTotalCount()));
        } else {
            successText.setText(getResources().getString(R.string.rtk_dfu_pressure_success_count,
                    report.getSuccessCount(), 0.0f));

            exceptionText.setText(getResources().getString(R.string.rtk_dfu_pressure_exception_count,
                    report.getExceptionCount(), 0.0f));

            failText.setText(getResources().getString(R.string.rtk_dfu_pressure_fail_count,
                    report.getErrorCount(), 0.0f));
        }
    }
}
