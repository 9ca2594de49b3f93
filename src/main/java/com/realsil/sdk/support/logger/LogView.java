/*
 * Declares a LinearLayout subclass whose only constructor is protected.
 */
package com.realsil.sdk.support.logger;

import android.widget.LinearLayout;

public class LogView extends LinearLayout {

    protected LogView() {
        super(null);
    }
}
