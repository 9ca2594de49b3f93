/*
 * Draws a divider after each item in a vertical or horizontal RecyclerView list and reserves room
 * for it. One constructor takes the divider drawable from a themed attribute and the other from a
 * drawable ID. Both fix the orientation, an inset trimmed from both ends of each line, and extra
 * spacing added after each item. getItemOffsets reserves the divider's thickness plus that spacing
 * below or to the right of each item, and onDraw paints the divider at the start of that gap.
 */
package com.realsil.sdk.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import res.DrawableResources;

public class LineItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * A single attribute, read as index 0 of the styled attributes in the first constructor.
     */
    public static final int[] ATTRS = new int[]{DrawableResources.itemdecoration_line};
    /**
     * Null when the themed attribute is not defined; both methods then reserve only extraSpace and
     * draw nothing.
     */
    public Drawable divider;
    /**
     * 列表的方向：LinearLayoutManager.VERTICAL或LinearLayoutManager.HORIZONTAL
     */
    public int orientation;
    public int inset = 0;
    public int extraSpace = 0;

    public LineItemDecoration(Context context, int orientation, int inset) {
        final TypedArray typedArray = context.obtainStyledAttributes(ATTRS);
        divider = typedArray.getDrawable(0);
        typedArray.recycle();
        // Only the two LinearLayoutManager constants are accepted; any other value throws.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.inset = inset;
        this.extraSpace = 0;
    }

    /**
     * 自定义分割线
     *
     * @param context     上下文
     * @param orientation 列表方向
     * @param inset       分割线两端的缩进
     * @param space       额外间距
     * @param drawableId  分割线图片
     */
    public LineItemDecoration(Context context, int orientation, int inset, int space, int drawableId) {
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.inset = inset;
        this.extraSpace = space;
        divider = ContextCompat.getDrawable(context, drawableId);
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        /**
         * 为每个item的下方/右方留出分割线的空间
         */
        if (orientation == LinearLayoutManager.VERTICAL) {
            if (null != divider) {
                // With a 2 px tall divider and extraSpace 8, each item in a vertical list gets 10
                // px below it.
                outRect.set(0, 0, 0, divider.getIntrinsicHeight() + extraSpace);
            } else {
                outRect.set(0, 0, 0, extraSpace);
            }
        } else {
            if (null != divider) {
                outRect.set(0, 0, divider.getIntrinsicWidth() + extraSpace, 0);
            } else {
                outRect.set(0, 0, extraSpace, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        /**
         * 在此处为每个item绘制分割线，要根据列表方向来计算分割线的位置。
         */
        if (orientation == LinearLayoutManager.VERTICAL) {
            // The line spans the parent's inner width minus the inset at both ends: a 300 px list
            // with 10 px padding on each side and inset 16 draws from 26 to 274.
            final int left = parent.getPaddingLeft() + inset;
            final int right = parent.getWidth() - parent.getPaddingRight() - inset;
            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The divider starts just below the child's bottom margin and is only its
                // intrinsic height thick, so the extraSpace part of the gap stays empty beneath
                // it.
                final int top = child.getBottom() + params.bottomMargin;
                if (null != divider) {
                    final int bottom = top + divider.getIntrinsicHeight();
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            // The horizontal case swaps heights for widths: lines run top to bottom just right of
            // each child, with the inset trimmed from both ends.
            final int top = parent.getPaddingTop() + inset;
            final int bottom = parent.getHeight() - parent.getPaddingBottom() - inset;
            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int left = child.getRight() + params.rightMargin;
                if (null != divider) {
                    final int right = left + divider.getIntrinsicWidth();
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
