/*
 * Shows an alert dialog whose message counts down from 20 seconds and, when the count ends, shows
 * a final message and enables its one button. onCreate inflates the layout and wires the button to
 * cancel the dialog. onStart writes the starting text and launches a fresh TimeoutTimer, and
 * onStop cancels it. The timer writes to the shared messageView and positiveButton and reads
 * timeoutMessage and messageFormat, so the views must already be found by onCreate before a
 * countdown runs.
 */
package com.realsil.sdk.support.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.realsil.sdk.core.logger.ZLogger;

import app.res.LayoutResources;
import app.res.ResourceIds;

import java.util.Locale;

public class TimeoutDialog extends AlertDialog {
    /**
     * Kept so that onStart can replace a running countdown and onStop can stop it; null whenever
     * no countdown is active.
     */
    public TimeoutTimer countDownTimer = null;
    public TextView messageView;
    public Button positiveButton;
    /**
     * Text shown once the countdown finishes.
     */
    public String timeoutMessage;
    /**
     * Format with one integer placeholder that receives the remaining whole seconds, so "%d s"
     * first shows as "20 s".
     */
    public String messageFormat;

    public TimeoutDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        Handler mainHandler = new Handler();
        View layout = layoutInflater.inflate(LayoutResources.rtk_timeout_dialog, null);
        messageView = layout.findViewById(ResourceIds.message);
        positiveButton = layout.findViewById(ResourceIds.button_positive);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeoutDialog.this.cancel();
            }
        });
        // setView has to come before super.onCreate so that AlertDialog installs this layout when
        // it builds its content.
        setView(layout);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        //更新延时时间
        if (TextUtils.isEmpty(messageFormat)) {
            messageView.setText(null);
        } else {
            // 20000 / 1000 gives the 20 seconds shown before the first tick arrives.
            messageView.setText(String.format(messageFormat, 20000 / 1000));
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // 20000 ms in total with a tick every 1000 ms; any earlier timer is cancelled first, so
        // two countdowns do not write to the same views.
        countDownTimer = new TimeoutTimer(20000, 1000);
        countDownTimer.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (null != countDownTimer) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public class TimeoutTimer extends CountDownTimer {

        public TimeoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // View update failures, such as a messageFormat that does not fit the argument, are
            // logged instead of escaping the timer callback.
            try {
                messageView.setText(timeoutMessage);
                positiveButton.setEnabled(true);
            } catch (Exception e) {
                ZLogger.e(e.toString());
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            try {
                // Integer division truncates, so 19999 ms left shows as 19 seconds; the button
                // stays disabled until onFinish.
                messageView.setText(String.format(Locale.US, messageFormat, millisUntilFinished / 1000));
                positiveButton.setEnabled(false);
            } catch (Exception e) {
                ZLogger.e(e.toString());
            }
        }
    }
}
