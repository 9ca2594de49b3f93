/*
 * Builds its three children in code, stacked vertically: the message text, a horizontal
 * ProgressBar with a maximum of 100, and a percent text. Visibility follows content: the int
 * setProgress shows both progress parts, the DfuProgressInfo overload hides them on null, and
 * getProgress reports -1 while the bar is hidden.
 */
package com.realsil.sdk.dfu.support.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.realsil.sdk.dfu.model.DfuProgressInfo;

import java.util.Locale;

/**
 * A status line with a progress bar and a progress text under it. A null message or progress
 * hides that part.
 */
public class MessageView extends LinearLayout {
    public TextView messageView;
    public ProgressBar progressBar;
    public TextView progressView;

    public MessageView(Context context) {
        this(context, null);
    }

    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        messageView = new TextView(context);
        addView(messageView);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        addView(progressBar);
        progressView = new TextView(context);
        addView(progressView);
        // Both parts start hidden, so a new view shows nothing until a message or progress is set.
        setMessage(null);
        setProgress(null);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
        // An empty string hides the line just as null does.
        messageView.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public CharSequence getMessage() {
        return messageView.getText();
    }

    /**
     * The bar's maximum is 100, so progress is a percentage; the text shows the value as passed,
     * e.g. 45 gives "45%".
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        progressBar.setVisibility(View.VISIBLE);
        progressView.setText(String.format(Locale.US, "%d%%", progress));
        progressView.setVisibility(View.VISIBLE);
    }

    public int getProgress() {
        // -1 tells callers no progress is shown, as after setProgress(null) or before any progress
        // was set.
        return progressBar.getVisibility() == View.VISIBLE ? progressBar.getProgress() : -1;
    }

    public void setProgress(DfuProgressInfo progressInfo) {
        if (progressInfo == null) {
            progressBar.setVisibility(View.GONE);
            progressView.setText(null);
            progressView.setVisibility(View.GONE);
        } else {
            // Uses the overall progress across all images; ProgressView overrides this method to
            // choose per-image progress.
            setProgress(progressInfo.getTotalProgress());
        }
    }
}
