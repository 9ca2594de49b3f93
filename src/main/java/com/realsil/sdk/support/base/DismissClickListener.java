/*
 * Dialog button listener that only dismisses the dialog whose button was clicked.
 */
package com.realsil.sdk.support.base;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener{
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

}
