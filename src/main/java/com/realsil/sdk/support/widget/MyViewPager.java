package com.realsil.sdk.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.realsil.sdk.core.logger.ZLogger;

/**
 * Decides on each touch event whether its parent may intercept. On down it blocks the parent. On
 * each move it keeps blocking while that step is at least as horizontal as vertical, and otherwise
 * lets a vertically scrolling parent take over.
 */
public class MyViewPager extends ViewPager {

    public int lastRawX;
    public int lastRawY;
    protected MyViewPager() {
        super(null);
    }

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int nowX = (int) ev.getRawX();
        int nowY = (int) ev.getRawY();

        // Reset on every event, so each move compares only the step since the previous event, not
        // the total since down; a step of 4 px across and 9 down lets the parent intercept.
        int dealtX = 0;
        int dealtY = 0;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                lastRawX = nowX;
                lastRawY = nowY;
                break;
            case MotionEvent.ACTION_MOVE:
                dealtX += Math.abs(nowX- lastRawX);
                dealtY += Math.abs(nowY-lastRawY);
                ZLogger.v("dealtX:="+dealtX);
                ZLogger.v("dealtY:="+dealtY);
                if(dealtX >= dealtY){
                    getParent().requestDisallowInterceptTouchEvent(true);
                }else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                lastRawX = nowX;
                lastRawY = nowY;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

}
