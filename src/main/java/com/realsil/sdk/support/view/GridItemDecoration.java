/*
 * Paints behind RecyclerView items without reserving space for them. getItemOffsets gives every
 * item zero offsets, and onDraw fills the whole canvas and then each visible child's decorated
 * bounds with one Paint.
 */
package com.realsil.sdk.support.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * A new Paint fills in opaque black, and nothing here changes that.
     */
    private final Paint mPaint = new Paint();

    /**
     * 设置偏移量，偏移出来的空间用于绘制分割线
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        //设置内嵌偏移
        outRect.set(0, 0, 0, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        // The canvas is filled first, so the child rectangles drawn afterwards lie on top of it.
        c.drawRect(0, 0, c.getWidth(), c.getHeight(), mPaint);

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Decorated bounds include offsets from every decoration on the list; this one adds
            // none, so they equal the child's own bounds unless other decorations add space.
            c.drawRect(manager.getDecoratedLeft(child),
                    manager.getDecoratedTop(child),
                    manager.getDecoratedRight(child),
                    manager.getDecoratedBottom(child), mPaint);
            c.drawRect(manager.getDecoratedLeft(child) + 0,
                    manager.getDecoratedTop(child) + 0,
                    manager.getDecoratedRight(child) - 0,
                    manager.getDecoratedBottom(child) - 0, mPaint);
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
    }
}
