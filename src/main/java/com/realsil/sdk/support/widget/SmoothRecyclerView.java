package com.realsil.sdk.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Finishes a requested scroll so that the item at targetPosition ends up at the top, using a
 * scroll listener that both constructors register. A caller sets targetPosition and pendingScroll.
 * Whenever scrolling comes to rest with pendingScroll set, the listener clears it and either
 * scrolls toward the target or, when the target is on screen, scrolls by that child's top offset.
 */
public class SmoothRecyclerView extends RecyclerView {
    public static final int INITIAL_POSITION = 0;
    /**
     * Cleared each time the listener handles an idle state; only the branch for a target past the
     * last visible item sets it again.
     */
    public boolean pendingScroll;
    public int targetPosition;

    public SmoothRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        addOnScrollListener(new OnScrollListener() {
            private final SmoothRecyclerView recyclerView = SmoothRecyclerView.this;

            @Override
            public void onScrollStateChanged(RecyclerView pRecyclerView, int pNewState) {
                super.onScrollStateChanged(pRecyclerView, pNewState);
                // State 0 is RecyclerView.SCROLL_STATE_IDLE, so the correction runs only after a
                // scroll has come to rest.
                if (recyclerView.pendingScroll && pNewState == 0) {
                    recyclerView.pendingScroll = false;
                    int firstIndex = recyclerView.targetPosition;
                    int firstVisibleChild = recyclerView.getChildLayoutPosition(recyclerView.getChildAt(0));
                    int lastVisibleChild = recyclerView.getChildLayoutPosition(recyclerView.getChildAt(recyclerView.getChildCount() - 1));
                    if (firstIndex < firstVisibleChild) {
                        // For a target before the first visible item, a single scroll toward it is
                        // issued and pendingScroll is left cleared.
                        recyclerView.smoothScrollToPosition(firstIndex);
                    } else if (firstIndex <= lastVisibleChild) {
                        // The child index is taken as target minus first visible position: with
                        // positions 10 to 15 on screen, target 13 is child 3, and scrolling by its
                        // top moves it to the top edge.
                        int targetIndex = firstIndex - firstVisibleChild;
                        if (targetIndex >= 0 && targetIndex < recyclerView.getChildCount()) {
                            View targetChild = recyclerView.getChildAt(targetIndex);
                            recyclerView.smoothScrollBy(0, targetChild.getTop());
                        }
                    } else {
                        // Re-arming means the next idle, once the target is on screen, runs the
                        // middle branch, which aligns it to the top.
                        recyclerView.smoothScrollToPosition(firstIndex);
                        recyclerView.targetPosition = firstIndex;
                        recyclerView.pendingScroll = true;
                    }
                }
            }
        });
    }

    public SmoothRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Registers the same listener as the two-argument constructor, so both ways of creating
        // the view behave alike.
        addOnScrollListener(new OnScrollListener() {
            private final SmoothRecyclerView recyclerView = SmoothRecyclerView.this;

            @Override
            public void onScrollStateChanged(RecyclerView pRecyclerView, int pNewState) {
                super.onScrollStateChanged(pRecyclerView, pNewState);
                if (recyclerView.pendingScroll && pNewState == 0) {
                    recyclerView.pendingScroll = false;
                    int firstIndex = recyclerView.targetPosition;
                    int firstVisibleChild = recyclerView.getChildLayoutPosition(recyclerView.getChildAt(0));
                    int lastVisibleChild = recyclerView.getChildLayoutPosition(recyclerView.getChildAt(recyclerView.getChildCount() - 1));
                    if (firstIndex < firstVisibleChild) {
                        recyclerView.smoothScrollToPosition(firstIndex);
                    } else if (firstIndex <= lastVisibleChild) {
                        int targetIndex = firstIndex - firstVisibleChild;
                        if (targetIndex >= 0 && targetIndex < recyclerView.getChildCount()) {
                            View targetChild = recyclerView.getChildAt(targetIndex);
                            recyclerView.smoothScrollBy(0, targetChild.getTop());
                        }
                    } else {
                        recyclerView.smoothScrollToPosition(firstIndex);
                        recyclerView.targetPosition = firstIndex;
                        recyclerView.pendingScroll = true;
                    }
                }
            }
        });
    }
}
