/*
 * Fragment counterpart of the activity helpers: a shared toast, a progress dialog with a
 * restartable timeout, and keyboard hiding. Every helper reaches the host through getActivity(),
 * so calls belong to the time the fragment is attached. onDestroyView closes the dialog and drops
 * its pending timeout.
 */
package com.realsil.sdk.support.base;

import android.app.ProgressDialog;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;

import com.realsil.sdk.core.logger.ZLogger;

/**
 * This Fragment can implement :
 * 1.Try to show a toast;
 * 2.Try to toast a alert-message or toast.
 * 3.Try to show Hint Waiting.
 */
public class BaseFragment extends Fragment {

    /**
     * Values differ from BaseActivity's same-named codes (permissions is 33 here and 34 there), so
     * the two sets cannot be mixed.
     */
    public static final int REQUEST_CODE_ANDROID_SETTINGS = 32;
    public static final int REQUEST_CODE_PERMISSIONS = 33;
    public static final int REQUEST_CODE_ENABLE_BT = 34;
    public static final int REQUEST_CODE_BT_SCANNER = 35;

    /**
     * Nothing in this class assigns it, so closeInputMethod hides the keyboard only after a
     * subclass sets it.
     */
    public InputMethodManager inputMethodManager;
    @Keep
    public View rootView;
    public ProgressDialog progressDialog = null;
    public Handler handler = new Handler();
    public Toast toast;

    public Runnable progressTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onProgressBarTimeout();
        }
    };

    public void closeInputMethod() {
        // close onscreen keyboard
        View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null) {
            if (inputMethodManager != null && inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    public void showShortToast(String message) {
        if (toast == null)
            toast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);

        toast.setText(message);
        toast.show();
    }

    public void showLongToast(String message) {
        if (toast == null)
            toast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);

        toast.setText(message);
        toast.show();
    }

    public void showShortToast(int stringId) {
        if (toast == null) {
            toast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
        }

        toast.setText(stringId);
        toast.show();
    }

    public void showLongToast(int stringId) {
        if (toast == null) {
            toast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
        }

        toast.setText(stringId);
        toast.show();
    }

    /**
     * Shares the toast with the other show methods: created here it is short, but when
     * showLongToast created it first, this call shows it long with the new text.
     */
    public void showToast(String message) {

        if (toast == null){
            toast=Toast.makeText(getActivity(),message, Toast.LENGTH_SHORT);
        }else {
            toast.setText(message);
        }

        toast.show();
    }

    public void showToast(int stringId) {
        if (toast == null){
            toast=Toast.makeText(getActivity(),stringId, Toast.LENGTH_SHORT);
        }else {
            toast.setText(stringId);
        }

        toast.show();
    }

    public void showProgressBar(int stringId) {
        String message = getResources().getString(stringId);
        showProgressBar(message);
    }

    public void showProgressBar(String message) {
        showProgressBar(message, 30000);
    }

    /**
     * Each call re-posts the timeout from now, as in the activity version; here exceptions from
     * the dialog calls are not caught and reach the caller.
     */
    public void showProgressBar(String message, long timeout) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(getActivity(), null, message, true, false);
        } else {
            progressDialog.setMessage(message);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        handler.removeCallbacks(progressTimeoutRunnable);
        handler.postDelayed(progressTimeoutRunnable, timeout);

    }

    public void cancelProgressBar() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        handler.removeCallbacks(progressTimeoutRunnable);
    }

    public void onProgressBarTimeout() {
        ZLogger.v(false, "Wait Progress Timeout");
        cancelProgressBar();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the dialog and its pending timeout along with the view, so the timeout cannot fire
        // after the view is gone.
        cancelProgressBar();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
        ZLogger.v(false, "setUserVisibleHint:$isVisibleToUser=" + isVisibleToUser);
    }

}
