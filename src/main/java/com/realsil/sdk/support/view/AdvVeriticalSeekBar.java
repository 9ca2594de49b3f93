/*
 * Extends RelativeLayout with a vertical seek-bar style API: minimum, maximum, progress, gain, top
 * and bottom labels, and an empty SeekBarListener interface that the two listener setters accept.
 */
package com.realsil.sdk.support.view;

import android.os.Build;
import android.widget.RelativeLayout;

public class AdvVeriticalSeekBar extends RelativeLayout {
    public int minValue;

    protected AdvVeriticalSeekBar(){
        super(null);
    }

    public interface SeekBarListener {
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        throw null;
    }

    public void setSeekBarListener(SeekBarListener listener) {

    }

    public void setMax(int max) {
        throw null;
    }

    public void setMin(int min){
        // minValue is stored before the version check, so it always holds the last value passed
        // in.
        minValue = min;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            throw null;
        }
    }

    public void setProgress(int progress) {
        throw null;
    }

    public int getProgress(){
        throw null;
    }


    public void setTopText(String text){
        throw null;
    }

    public void setBottomText(String text){
        throw null;
    }

    public void setAdvVeriticalSeekBarListener(SeekBarListener seekBarListener){

    }

    public int getGain(){
        throw null;
    }
}
