/*
 * Overrides only setProgress(DfuProgressInfo): the bar is set through MessageView's int
 * setProgress, then the progress text is rebuilt here. The run's counters live in this view: start
 * time, current image index, its size, and the bytes of finished images. setProgress(null) clears
 * them, so a null between runs keeps the next rate from counting the previous run.
 */
package com.realsil.sdk.dfu.support.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;

import com.realsil.sdk.dfu.model.DfuProgressInfo;

import java.util.Locale;

/**
 * MessageView for an OTA run. Progress type 0 shows the progress over all images; any other type
 * shows the progress of the current image with its index. With throughput enabled, the rate
 * since the first progress of the run is shown too.
 */
public class ProgressView extends MessageView {
    public int progressType = 0;
    public boolean throughputEnabled = false;
    public long startTime = 0;
    private int imageIndex = 0;
    private long imageSize = 0;
    /**
     * Sum of the sizes of images already passed, added each time the image index changes.
     */
    private long doneBytes = 0;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgressType(int progressType) {
        this.progressType = progressType;
    }

    public void setThoughputEnabled(boolean enabled) {
        this.throughputEnabled = enabled;
    }

    @Override
    public void setProgress(DfuProgressInfo progressInfo) {
        if (progressInfo == null) {
            startTime = 0;
            imageIndex = 0;
            imageSize = 0;
            doneBytes = 0;
            super.setProgress(null);
            return;
        }
        int progress = progressType == 0 ? progressInfo.getTotalProgress() : progressInfo.getProgress();
        super.setProgress(progress);
        StringBuilder text = new StringBuilder(String.format(Locale.US, "%d%%", progress));
        if (progressType != 0) {
            text.append(String.format(Locale.US, "  (%d/%d)",
                    progressInfo.getCurrentFileIndex() + 1, progressInfo.getMaxFileCount()));
        }
        long now = SystemClock.elapsedRealtime();
        if (startTime == 0) {
            startTime = now;
        }
        if (progressInfo.getCurrentFileIndex() != imageIndex) {
            // Adds the previous image's size before imageSize is overwritten below; doing it
            // afterwards would count the new image instead.
            doneBytes += imageSize;
            imageIndex = progressInfo.getCurrentFileIndex();
        }
        imageSize = progressInfo.getActiveImageSize();
        // The now > startTime test skips the first update, whose elapsed time is zero, so the
        // division below never divides by zero.
        if (throughputEnabled && now > startTime) {
            // Example: a finished 200000-byte image plus a 100000-byte image at 40% gives 240000
            // bytes; after 12000 ms that is 240000 * 1000 / 12000 = 20000 B/s. getProgress is used
            // whatever progressType is, because the bytes here are per image.
            long bytes = doneBytes + imageSize * progressInfo.getProgress() / 100;
            text.append(String.format(Locale.US, "  %d B/s", bytes * 1000 / (now - startTime)));
        }
        // Replaces the text set by the super call, which held only the percent.
        progressView.setText(text);
    }
}
