package com.realsil.sdk.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

/**
 * Takes over a drag for its own vertical scrolling only when the movement since the finger went
 * down is mostly vertical, leaving mostly horizontal drags to child views. Movement is summed as
 * absolute steps between move events, so back-and-forth motion also counts toward the total.
 */
public class MyNestedScrollView extends NestedScrollView {
    public float lastY, lastX;
    public float totalDeltaY, totalDeltaX;
    /**
     * When false, mostly vertical moves return false as well, so child views keep the gesture.
     */
    public boolean needScroll = true;

    public MyNestedScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MyNestedScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        //1. 重置totalDeltaY和lastY
        //2. 记录开始按下的坐标
        //3. 当拖动时，不断更新totalDeltaY, 随后记录移动后的坐标
        //4. 当Y的便宜量大于X时，拦截事件，交由自己的onTouchEvent()处理，否则让子View的onTouchEvent()处理
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                totalDeltaY = 0;
                totalDeltaX = 0;
                lastY = ev.getY();
                lastX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                final float y = ev.getY();
                final float x = ev.getX();

                totalDeltaX += Math.abs(x - lastX);
                totalDeltaY += Math.abs(y - lastY);
                lastY = y;
                lastX = x;
                // Ties count as vertical, and a mostly horizontal move returns false without
                // asking the superclass.
                if (totalDeltaX > totalDeltaY) {
                    return false;
                } else {
                    return needScroll
                            && totalDeltaY > ViewConfiguration.get(getContext()).getScaledTouchSlop();

                }


        }
        // Down and every action other than move also reach the superclass, so it can keep its own
        // gesture state.
        return super.onInterceptTouchEvent(ev);
    }

    public void setNeedScroll(boolean need) {
        needScroll = need;
    }
}
