/*
 * A View that adds nothing to the base drawing in onDraw and reads the press position from touch
 * events. It declares one shared DST_OUT transfer mode.
 */
package com.realsil.sdk.support.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

public class HighLightView extends View {
    /**
     * With DST_OUT, drawing erases the destination wherever the source is opaque.
     */
    private static final PorterDuffXfermode XFERMODE = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

    public HighLightView(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap mask = null;

        if (mask != null) {
            canvas.drawBitmap(mask, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            PointF target = new PointF(event.getX(), event.getY());
            throw null;
        }

        return true;
    }
}
