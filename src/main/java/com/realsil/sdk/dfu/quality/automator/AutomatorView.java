/*
 * Compound view that shows the automator's current case name and state, a free-text message and a
 * percentage progress bar, all inflated from view_dfu_automator. Callers push updates through
 * setProgress, setMessage or setState, and through the two refresh overloads, which feed either a
 * case report or an HRP report into the name and state rows. The percentage text is updated
 * through progressHandler, which reads the bar's value when its message is handled.
 */
package com.realsil.sdk.dfu.quality.automator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.hrp.HrpReport;
import com.realsil.sdk.support.view.SettingsItem;

import java.util.Locale;

public class AutomatorView extends LinearLayout {
    public SettingsItem caseNameItem;
    public SettingsItem caseStateItem;
    public TextView messageView;
    public ProgressBar progressBar;
    public TextView progressNumberView;
    /**
     * Holds the last non-null message shown. A null message hides the view but leaves this value
     * unchanged.
     */
    public CharSequence messageText;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the view, so the text
     * is set on that thread. It reads the bar's value when it runs, not from the message:
     * setProgress(40) followed by setProgress(42) before handling shows "42%".
     */
    @SuppressLint("HandlerLeak")
    public Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int progress = progressBar.getProgress();
            progressNumberView.setText(String.format(
                    Locale.US,
                    "%1d%%", progress));
        }
    };

    /**
     * Starts with the progress bar and number hidden, the message hidden (messageText is still
     * null at this point) and both case rows cleared.
     */
    public AutomatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View view = inflate(getContext(), R.layout.view_dfu_automator, this);
        caseNameItem = view.findViewById(R.id.view_case_name);
        caseStateItem = view.findViewById(R.id.view_case_state);
        messageView = (TextView) view.findViewById(R.id.message);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        progressNumberView = (TextView) view.findViewById(R.id.progress_number);
        setProgress(-1);
        setMessage(messageText);
        showCaseDetail(-1, 0, null);
    }

    /**
     * With a case, the name row shows the current/max/name string in green and the state row shows
     * the case's state caption. With null, both rows are cleared and the name colour turns grey.
     */
    public final void showCaseDetail(int currentIndex, int maxIndex, AutomatorCase automatorCase) {
        if (automatorCase != null) {
            caseNameItem.setSubTitle(getContext().getString(R.string.text_automator_case_name_detail,
                    currentIndex,
                    maxIndex,
                    automatorCase.getName()));
            caseNameItem.setSubTextColor(ContextCompat.getColor(getContext(), R.color.material_green_500));
            caseStateItem.setSubTitle(automatorCase.getStateCaption());
        } else {
            caseNameItem.setSubTitle(null);
            caseNameItem.setSubTextColor(ContextCompat.getColor(getContext(), R.color.material_grey_500));
            caseStateItem.setSubTitle(null);
        }
    }

    public void refresh(CaseTestReport progressReport) {
        if (progressReport != null) {
            // The report index is zero-based and is shown one-based, so index 0 of 10 cases
            // displays as 1 of 10. A null report leaves the current display unchanged.
            showCaseDetail(progressReport.getCurrentCaseIndex() + 1, progressReport.getTotalCasesCount(),
                    progressReport.getCurrentAutomatorCase());
        }
    }

    public void setIndeterminate(boolean pending) {
        if (progressBar != null) {
            progressBar.setIndeterminate(pending);
        }
    }

    public void setMessage(CharSequence message) {
        if (message != null) {
            messageView.setText(message);
            messageView.setVisibility(VISIBLE);
            messageText = message;
        } else {
            messageView.setVisibility(GONE);
        }
    }

    /**
     * A negative value hides both the bar and its number, and any other value shows them. The
     * value is passed to the bar in either case.
     */
    public void setProgress(int progress) {
        if (progress < 0) {
            progressBar.setVisibility(GONE);
            progressNumberView.setVisibility(GONE);
        } else {
            progressBar.setVisibility(VISIBLE);
            progressNumberView.setVisibility(VISIBLE);
        }
        progressBar.setProgress(progress);
        if (progressHandler != null) {
            // Only one message 0 is queued at a time, so a burst of updates coalesces into a
            // single text refresh.
            if (!progressHandler.hasMessages(0)) {
                progressHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * 设置描述
     *
     * @param stateInfo state info
     */
    public void setState(CharSequence stateInfo) {
        // Same behaviour as setMessage: a non-null text is shown and remembered, and null only
        // hides the view.
        if (stateInfo != null) {
            messageView.setText(stateInfo);
            messageView.setVisibility(VISIBLE);
            messageText = stateInfo;
        } else {
            messageView.setVisibility(GONE);
        }
    }

    /**
     * 设置描述
     *
     * @param state         state
     */
    public void updateProcessState(String state) {
        // Changes only the state row. The name row keeps whatever showCaseDetail or refresh last
        // set.
        caseStateItem.setSubTitle(state);
    }

    public void refresh(HrpReport progressReport) {
        if (progressReport == null) {
            return;
        }
        // Unlike the case-report overload, the counts come from getCurrentTimes and getMaxTimes
        // and are shown without adding 1.
        if (progressReport.getCurrentHrpCase() != null) {
            caseNameItem.setSubTitle(getContext().getString(R.string.text_automator_case_name_detail,
                    progressReport.getCurrentTimes(),
                    progressReport.getMaxTimes(),
                    progressReport.getCurrentHrpCase().getName()));
            caseNameItem.setSubTextColor(ContextCompat.getColor(getContext(), R.color.material_green_500));
            caseStateItem.setSubTitle(progressReport.getCurrentHrpCase().getStateCaption());
        } else {
            caseNameItem.setSubTitle(null);
            caseNameItem.setSubTextColor(ContextCompat.getColor(getContext(), R.color.material_grey_500));
            caseStateItem.setSubTitle(null);
        }
    }
}
