/*
 * Applies one background OTA broadcast to the BackgroundDfuActivity screen. ProgressReceiver
 * builds it and runs it on the UI thread. The receiver and intent are stored as Object and cast
 * back on each use. The kind decides whether run reads a progress state, an error or a
 * DfuProgressInfo extra, and the result goes to the activity's message view or, for error type 0,
 * a toast.
 */
package com.realsil.ota.function;

import android.content.Intent;

import com.realsil.ota.R;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.view.MessageView;

import java.util.Arrays;

import ota.ViewIds;

public final class UiUpdateRunnable implements Runnable {
    // 0: progress state changed, 1: error, 2: progress changed
    public final int kind;
    /**
     * Expected to be an Intent; it is cast on each read.
     */
    public final Object intent;
    /**
     * Expected to be a BackgroundDfuActivity.ProgressReceiver; its activity field is the screen
     * being updated.
     */
    public final Object receiver;

    @Override
    public final void run() {
        String errorMessage;
        Object[] args;
        int errorCode;
        // A kind outside 0 to 2 reaches throw null, which throws a NullPointerException.
        switch(this.kind) {
            case 0:
                // A missing state extra defaults to 0, which still goes through
                // getProgressStateResId and the final else branch.
                int state = ((Intent)this.intent).getIntExtra("EXTRA_PROGRESS_STATE", 0);
                String value = ((BackgroundDfuActivity.ProgressReceiver)this.receiver).activity.getString(DfuHelperImpl.getProgressStateResId(state));
                args = new Object[2];
                args[0] = state;
                args[1] = value;
                // Example: state 258 is logged as 0x0102 followed by that state's text.
                String formatted = String.format("0x%04X - %s", Arrays.copyOf(args, 2));
                ZLogger.d(formatted);
                // Every state shows its text. State 258 also clears deviceInfo and binInfo and
                // notifies 2049, 523 also calls onPendingActiveImage, and 514 also clears the
                // progress display. 521 and all other states only show the text.
                if (state == 258) {
                    ((MessageView)((BackgroundDfuActivity.ProgressReceiver)this.receiver).activity.findCachedViewById(ViewIds.mMessageView)).setMessage(value);
                    ((BackgroundDfuActivity.ProgressReceiver)this.receiver).activity.deviceInfo = null;
                    ((BackgroundDfuActivity.ProgressReceiver)this.receiver).activity.binInfo = null;
                    ((BackgroundDfuActivity.ProgressReceiver)this.receiver).activity.notifyProcessStateChanged(2049);
                } else if (state == 523) {
                    ((MessageView)((BackgroundDfuActivity.ProgressReceiver)this.receiver).activity.findCachedViewById(ViewIds.mMessageView)).setMessage(value);
                    ((BackgroundDfuActivity.ProgressReceiver)this.receiver).activity.onPendingActiveImage();
                } else if (state == 514) {
                    ((MessageView)((BackgroundDfuActivity.ProgressReceiver)this.receiver).activity.findCachedViewById(ViewIds.mMessageView)).setMessage(value);
                    ((MessageView)((BackgroundDfuActivity.ProgressReceiver)this.receiver).activity.findCachedViewById(ViewIds.mMessageView)).setProgress(null);
                } else if (state == 521) {
                    ((MessageView)((BackgroundDfuActivity.ProgressReceiver)this.receiver).activity.findCachedViewById(ViewIds.mMessageView)).setMessage(value);
                } else {
                    ((MessageView)((BackgroundDfuActivity.ProgressReceiver)this.receiver).activity.findCachedViewById(ViewIds.mMessageView)).setMessage(value);
                }
                break;
            case 1:
                // Both extras default to 0 when absent. Error type 0 is shown as a short toast,
                // and any other type goes into the message view.
                int errorType = ((Intent)this.intent).getIntExtra("EXTRA_ERROR_TYPE", 0);
                errorCode = ((Intent)this.intent).getIntExtra("EXTRA_ERROR_CODE", 0);
                errorMessage = DfuHelperImpl.parseError(((BackgroundDfuActivity.ProgressReceiver)this.receiver).activity.getApplicationContext(), errorType, errorCode);
                if (errorType == 0) {
                    ((BackgroundDfuActivity.ProgressReceiver)this.receiver).activity.showShortToast(errorMessage);
                } else {
                    ((MessageView)((BackgroundDfuActivity.ProgressReceiver)this.receiver).activity.findCachedViewById(ViewIds.mMessageView)).setMessage(errorMessage);
                }
                break;
            case 2:
                // If the extra is missing, null is passed to setProgress, and the call to
                // getCurrentFileIndex below then throws a NullPointerException.
                DfuProgressInfo dfuProgressInfo = (DfuProgressInfo)((Intent)this.intent).getParcelableExtra("EXTRA_PROGRESS");
                ((MessageView)((BackgroundDfuActivity.ProgressReceiver)this.receiver).activity.findCachedViewById(ViewIds.mMessageView)).setProgress(dfuProgressInfo);
                MessageView messageView = (MessageView)((BackgroundDfuActivity.ProgressReceiver)this.receiver).activity.findCachedViewById(ViewIds.mMessageView);
                BackgroundDfuActivity activity = ((BackgroundDfuActivity.ProgressReceiver)this.receiver).activity;
                args = new Object[2];
                // The displayed file number is the zero-based index plus one, capped at the count.
                // For example, index 2 of 3 files shows 3 of 3, and an index of 3 still shows 3 of
                // 3.
                args[0] = Math.min(dfuProgressInfo.getCurrentFileIndex() + 1, dfuProgressInfo.getMaxFileCount());
                args[1] = dfuProgressInfo.getMaxFileCount();
                messageView.setMessage(activity.getString(R.string.rtk_dfu_state_ota_send_file, args));
                break;
            default:
                throw null;
        }

    }

    /**
     * Arguments come in the order kind, receiver, intent, which differs from the order in which
     * the fields are declared.
     */
    public UiUpdateRunnable(int kind, Object receiver, Object intent) {
        this.kind = kind;
        this.receiver = receiver;
        this.intent = intent;
    }
}
