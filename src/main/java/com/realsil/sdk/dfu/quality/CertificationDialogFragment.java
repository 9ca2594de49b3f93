/*
 * Shows a dialog that cannot be cancelled and asks for a certification code, then reports the
 * outcome through OnDialogListener. getInstance attaches optional arguments and the listener.
 * onCreateDialog inflates the layout and wires a text watcher that enables Submit only for
 * non-empty input. Submit passes the text to QualityPrefHelper.certificate; on success it calls
 * onSubmit(true) and then dismisses. Cancel dismisses first and then calls onSubmit(false), so the
 * listener always hears which way the dialog closed.
 */
package com.realsil.sdk.dfu.quality;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.realsil.sdk.dfu.quality.settings.QualityPrefHelper;

public class CertificationDialogFragment extends DialogFragment {
    public final static String TAG = "CertificationDialogFragment";

    public Button cancelButton, submitButton;
    public EditText codeInput;

    /**
     * Held in a plain field rather than in the arguments bundle, so a fragment the system
     * recreates through the no-argument constructor has a null listener. The null checks in both
     * click handlers cover that case.
     */
    public OnDialogListener listener;
    /**
     * Created on the first failed submission and reused afterwards, so each later failure replaces
     * the text of the same Toast instead of building a new one.
     */
    public Toast toast;

    public interface OnDialogListener {
        void onSubmit(boolean keepArchive);
    }

    /**
     * A null bundle leaves the fragment without arguments; the listener is set either way.
     */
    public static CertificationDialogFragment getInstance(Bundle bundle, OnDialogListener listener) {
        CertificationDialogFragment instance = new CertificationDialogFragment();
        if (bundle != null) {
            instance.setArguments(bundle);
        }
        instance.listener = listener;
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Blocks dismissal by back press or an outside touch at the fragment level. The builder
        // repeats the setting on the dialog itself, so only the two buttons can close it.
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        @SuppressLint("InflateParams") View view = LayoutInflater.from(getActivity()).inflate(R.layout.rtk_dfu_quality_dialogview_certification, null);
        submitButton = view.findViewById(R.id.btnSubmit);
        codeInput = view.findViewById(R.id.etCertificationCode);
        cancelButton = view.findViewById(R.id.btnCancel);

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluated after every edit: clearing the field disables Submit again, and
                // typing any single character enables it.
                submitButton.setEnabled(codeInput.length() > 0);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a code whose digest matches is stored and reported; a wrong one is refused
                // and the dialog stays open.
                if (QualityPrefHelper.Companion.getInstance().certificate(codeInput.getText().toString())) {
                    if (listener != null) {
                        listener.onSubmit(true);
                    }
                    dismiss();
                } else {
                    showShortToast(R.string.rtk_dfu_quality_toast_certification_failed);
                }
            }
        });
        // Unlike Submit, this dismisses before notifying, and it reports false even though no code
        // was checked.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onSubmit(false);
                }
            }
        });

        // The watcher fires only on later edits, so the initial state is set here. An empty field
        // starts with Submit disabled.
        submitButton.setEnabled(codeInput.length() > 0);
        return builder.setView(view)
                .setTitle(R.string.rtk_dfu_quality_title_certification)
                .setCancelable(false)
                .create();
    }

    /**
     * The Toast is built with empty text, and the resource text is set before each show.
     */
    public void showShortToast(int resId) {
        if (toast == null) {
            toast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);
        }
        toast.setText(resId);
        toast.show();
    }

}
