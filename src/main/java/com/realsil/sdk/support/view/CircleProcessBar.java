/*
 * Draws a progress ring as an arc that starts at the top of the view and sweeps clockwise in
 * proportion to a percentage. Radius, stroke width and colour set up a single Paint and a drawing
 * radius through setSetting or initPaint, and onDraw combines those with the view's centre on
 * every frame. setProgress stores the value and requests a redraw through postInvalidate, which
 * may be called off the UI thread.
 */
package com.realsil.sdk.support.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class CircleProcessBar extends View {
    public float radius; //半径
    public float strokeWidth; //圆环宽度
    public int ringColor; //圆环的颜色
    public int centerX;
    public int centerY;
    public float drawRadius;
    public int progress; //进度

    public Paint paint;

    public CircleProcessBar(Context context) {
        super(context);
        this.radius = 0;
        this.strokeWidth = 0;
        this.ringColor = 0;
        // drawRadius is the radius of the stroke's centre line: with radius 40 and stroke width 10
        // it is 45, so the ring spans 40 to 50 from the centre.
        this.drawRadius = radius + strokeWidth / 2;

        initPaint();
    }

    public final void initPaint(){
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(ringColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        setSetting(this.radius, this.strokeWidth, this.ringColor);
    }



    public int getRingColor() {
        return ringColor;
    }

    /**
     * A colour change does not move the ring, so drawRadius is left alone and only the paint is
     * rebuilt.
     */
    public void setRingColor(int ringColor) {
        this.ringColor = ringColor;
        initPaint();
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        setSetting(this.radius, this.strokeWidth, this.ringColor);
    }

    /**
     * Radius and stroke width changes go through here, which keeps drawRadius and the paint in
     * step with the current values.
     */
    private void setSetting(float radius, float strokeWidth, int ringColor) {
        this.radius = radius;
        this.strokeWidth = strokeWidth;
        this.ringColor = ringColor;
        this.drawRadius = radius + strokeWidth / 2;

        initPaint();
    }

    @Override
    public void onDraw(Canvas canvas) {
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        // Zero or negative progress draws nothing.
        if (progress > 0) {
            RectF rectF = new RectF();
            // The arc's oval is a square of side 2 × drawRadius centred in the view: for a 200×100
            // view with drawRadius 45, left is 55, top is 5, right is 145 and bottom is 95. Start
            // angle -90 is twelve o'clock.
            rectF.left = centerX - drawRadius;
            rectF.top = centerY - drawRadius;
            rectF.right = drawRadius * 2 + rectF.left;
            rectF.bottom = drawRadius * 2 + rectF.top;

            // Progress is a percentage: 25 sweeps a quarter of the ring.
            canvas.drawArc(rectF, -90, (float)progress / 100 * 360, false, paint);
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }
}
