/*
 * A horizontal progress dialog built on AlertDialog that inflates its own layout with a bar, a
 * message and a percentage label. Values set before onCreate are kept in the max, progress and
 * message fields and applied once the views exist. The handler refreshes the percentage text from
 * the bar's current state, and shown is true between onStart and onStop.
 */
package com.realsil.sdk.support.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.res.LayoutResources;
import app.res.ResourceIds;

public class RtkProcessDialog extends AlertDialog {
    public ProgressBar progressBar;
    public TextView messageView;
    public Handler handler;
    public int max;
    public int progress;
    public CharSequence message;
    public TextView progressNumberView;
    public boolean shown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final LayoutInflater inflater = LayoutInflater.from(getContext());

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The percentage uses integer math. For example, progress 30 of max 120 gives 3000
                // / 120 = 25, and "%2d%%" prints it as "25%", or with a leading space for single
                // digits.
                int progress = progressBar.getProgress() * 100 / progressBar.getMax();
                progressNumberView.setText(String.format("%2d%%", progress));
            }
        };
        new Handler();

        View mView = inflater.inflate(
                LayoutResources.rtk_horizontal_progress_dialog,
                null);
        progressBar = mView
                .findViewById(ResourceIds.progress);

        messageView = (TextView) mView.findViewById(ResourceIds.message);
        progressNumberView = (TextView) mView.findViewById(ResourceIds.progress_number);

        // setView has to run before super.onCreate at the end of this method, because AlertDialog
        // builds its content during its own onCreate.
        setView(mView);

        if (max > 0) {
            if (progressBar != null) {
                progressBar.setMax(max);
                // Checking hasMessages(0) avoids queueing a second refresh while one is still
                // pending.
                if (handler != null && !handler.hasMessages(0)) {
                    handler.sendEmptyMessage(0);
                }
            } else {
                max = max;
            }
        }
        if (progress > 0) {
            if (progressBar != null) {
                progressBar.setProgress(progress);

                if (handler != null && !handler.hasMessages(0)) {
                    handler.sendEmptyMessage(0);
                }
            } else {
                this.progress = progress;
            }
        }

        // A message given to setMessage before the views existed was stored in the field and is
        // applied here.
        if (message != null) {
            setMessage(message);
        }
        super.onCreate(savedInstanceState);
    }

    protected RtkProcessDialog(Context context){
        super(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        shown = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        shown = false;
    }

    @Override
    public void setMessage(CharSequence message) {
        // progressBar stays null until onCreate has run, so earlier calls only store the text for
        // later.
        if (progressBar != null) {
            messageView.setText(message);
        } else {
            this.message = message;
        }
    }
}
