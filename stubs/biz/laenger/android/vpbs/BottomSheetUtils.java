// Stand-in for biz.laenger.android.vpbs.BottomSheetUtils (the library is not served on Maven), written from its
// callers: lets the bottom sheet scroll the ViewPager's current page. Only the page on screen keeps nested scrolling,
// and the sheet is laid out again on each page change so its behavior picks that page's scrolling view.
package biz.laenger.android.vpbs;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

public final class BottomSheetUtils {

    public static void setupViewPager(final ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < viewPager.getChildCount(); i++) {
                            View page = viewPager.getChildAt(i);
                            setNestedScrolling(page, page.getLeft() == viewPager.getScrollX());
                        }
                        ViewParent p = viewPager;
                        while (p.getParent() instanceof View && !(p.getParent() instanceof androidx.coordinatorlayout.widget.CoordinatorLayout)) {
                            p = p.getParent();
                        }
                        ((View) p).requestLayout();
                    }
                });
            }
        });
    }

    private static void setNestedScrolling(View view, boolean enabled) {
        ViewCompat.setNestedScrollingEnabled(view, enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) setNestedScrolling(group.getChildAt(i), enabled);
        }
    }
}
