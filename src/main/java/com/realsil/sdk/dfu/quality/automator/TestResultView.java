/*
 * Compound LinearLayout that inflates its own layout and shows a run's round count and its pass,
 * NT and fail counts with percentages. The two refresh overloads apply the same logic, one to a
 * CaseTestReport and one to an HrpReport. The constructor fills the labels from a fresh
 * CaseTestReport before any real report is given.
 */
package com.realsil.sdk.dfu.quality.automator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.hrp.HrpReport;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TestResultView extends LinearLayout {
    public TextView textTimes;
    public TextView textSuccess;
    public TextView textFail;
    public TextView textException;

    public TestResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        // Passing this as the root attaches the inflated children directly to this layout.
        View view = View.inflate(getContext(), R.layout.view_dfu_automator_test_result, this);
        textTimes = (TextView)view.findViewById(R.id.text_times);
        textSuccess = (TextView)view.findViewById(R.id.text_success);
        textException= (TextView)view.findViewById(R.id.text_exception);
        textFail = (TextView)view.findViewById(R.id.text_fail);
        // Fills the labels before any real report is supplied.
        refresh(new CaseTestReport());
    }

    public void refresh(CaseTestReport report){
        if(report != null){
            // Shows the current round and the maximum round through the format string.
            textTimes.setText(getResources().getString(R.string.rtk_dfu_automator_times_count, report.getCurrentTimes(), report.getMaxTimes()));
            // Guards the division; when nothing has been counted, each percentage is passed as 0f.
            if(report.getTotalCount() > 0) {
                // The float literal makes the division fractional. Example: 1 pass of 3 total
                // gives 100f * 1 / 3, about 33.33, where integer math would give 33.
                textSuccess.setText(getResources().getString(R.string.rtk_dfu_automator_pass_count, report.getSuccessCount(), 100f * report.getSuccessCount() / report.getTotalCount()));
                textException.setText(getResources().getString(R.string.rtk_dfu_automator_nt_count, report.getExceptionCount(), 100f * report.getExceptionCount() / report.getTotalCount()));
                textFail.setText(getResources().getString(R.string.rtk_dfu_automator_fail_count, report.getErrorCount(), 100f * report.getErrorCount() / report.getTotalCount()));
            }else{
                textSuccess.setText(getResources().getString(R.string.rtk_dfu_automator_pass_count, report.getSuccessCount(), 0f));
                textException.setText(getResources().getString(R.string.rtk_dfu_automator_nt_count, report.getExceptionCount(), 0f));
                textFail.setText(getResources().getString(R.string.rtk_dfu_automator_fail_count, report.getErrorCount(), 0f));
            }
        }else{
            // A null report shows zero for every count, percentage and round.
            textSuccess.setText(getResources().getString(R.string.rtk_dfu_automator_pass_count, 0, 0f));
            textException.setText(getResources().getString(R.string.rtk_dfu_automator_nt_count, 0, 0f));
            textFail.setText(getResources().getString(R.string.rtk_dfu_automator_fail_count, 0, 0f));
            textTimes.setText(getResources().getString(R.string.rtk_dfu_automator_times_count, 0, 0));
        }
    }

    public void refresh(HrpReport report){
        // Same layout and zero guard as the CaseTestReport overload, reading the same getters from
        // an HrpReport.
        if(report != null){
            textTimes.setText(getResources().getString(R.string.rtk_dfu_automator_times_count, report.getCurrentTimes(), report.getMaxTimes()));
            if(report.getTotalCount() > 0){
                textSuccess.setText(getResources().getString(R.string.rtk_dfu_automator_pass_count, report.getSuccessCount(), 100f * report.getSuccessCount() / report.getTotalCount()));
                textException.setText(getResources().getString(R.string.rtk_dfu_automator_nt_count, report.getExceptionCount(), 100f * report.getExceptionCount() / report.getTotalCount()));
                textFail.setText(getResources().getString(R.string.rtk_dfu_automator_fail_count, report.getErrorCount(), 100f * report.getErrorCount() / report.getTotalCount()));
            }else{
                textSuccess.setText(getResources().getString(R.string.rtk_dfu_automator_pass_count, report.getSuccessCount(), 0f));
                textException.setText(getResources().getString(R.string.rtk_dfu_automator_nt_count, report.getExceptionCount(), 0f));
                textFail.setText(getResources().getString(R.string.rtk_dfu_automator_fail_count, report.getErrorCount(), 0f));
            }
        }else{
            textSuccess.setText(getResources().getString(R.string.rtk_dfu_automator_pass_count, 0, 0f));
            textException.setText(getResources().getString(R.string.rtk_dfu_automator_nt_count, 0, 0f));
            textFail.setText(getResources().getString(R.string.rtk_dfu_automator_fail_count, 0, 0f));
            textTimes.setText(getResources().getString(R.string.rtk_dfu_automator_times_count, 0, 0));
        }
    }
}
