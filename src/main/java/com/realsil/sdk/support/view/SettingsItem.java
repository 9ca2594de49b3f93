/*
 * Builds a clickable settings row in code with 12dp padding on each side. It holds a 16sp title
 * TextView and a 14sp sub title TextView placed below the title in the RelativeLayout. The
 * constructor fills both texts through the same setters callers use later. As a result, the sub
 * title's visibility follows its text from the start.
 */
package com.realsil.sdk.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A settings row: a title and a sub title under it. In XML the title comes from android:title and
 * the sub title from android:summary.
 */
public class SettingsItem extends RelativeLayout {
    /**
     * Order matters: indexes 0 and 1 of the TypedArray read in the constructor are these two
     * attributes, in this order.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.title, android.R.attr.summary};

    public TextView titleView;
    public TextView subTitleView;

    public SettingsItem(Context context) {
        this(context, null);
    }

    public SettingsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        // 12dp converted to pixels for the screen's density, then truncated to an int.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);

        titleView = new TextView(context);
        // A generated id is needed because the sub title's BELOW rule refers to the title by id.
        titleView.setId(generateViewId());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(titleView);
        subTitleView = new TextView(context);
        subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LayoutParams below = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        below.addRule(BELOW, titleView.getId());
        addView(subTitleView, below);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, ATTRS);
        setTitle(typedArray.getText(0));
        // getText gives null for an attribute that isn't set, so setSubTitle hides the second line
        // in that case.
        setSubTitle(typedArray.getText(1));
        typedArray.recycle();
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    /**
     * A null or empty sub title hides the second line.
     */
    public void setSubTitle(CharSequence subTitle) {
        subTitleView.setText(subTitle);
        subTitleView.setVisibility(subTitle == null || subTitle.length() == 0 ? GONE : VISIBLE);
    }

    public void setSubTitle(int resId) {
        setSubTitle(getContext().getText(resId));
    }

    public CharSequence getSubTitle() {
        return subTitleView.getText();
    }

    public void setSubTextColor(int color) {
        subTitleView.setTextColor(color);
    }
}
