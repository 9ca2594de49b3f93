/*
 * Shows device settings as a bottom-sheet dialog whose body is a tabbed ViewPager of preference
 * pages. A Companion factory stores the title, subtitle and OtaDeviceInfo in plain fields.
 * onCreateView inflates the layout and binds the toolbar, then onViewCreated wires the pager to
 * the sheet and calls showTargetInfo, which picks the pages from the device info and hands them to
 * MyPagerAdapter. Views are found through findCachedViewById, whose cache onDestroyView empties,
 * so lookups only work between onCreateView and onDestroyView.
 */
package com.realsil.sdk.dfu.support.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import biz.laenger.android.vpbs.BottomSheetUtils;
import biz.laenger.android.vpbs.ViewPagerBottomSheetDialogFragment;

import com.google.android.material.tabs.TabLayout;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.support.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;


public final class SettingsDialogFragment
        extends ViewPagerBottomSheetDialogFragment {

    public static final String TAG = "SettingsDialogFragment";

    public static final Companion Companion = new Companion();
    /**
     * subTitle and title are set only by the four-argument factory; with the two-argument factory
     * both stay null, and showTargetInfo passes null to the toolbar.
     */
    public String subTitle;
    public MyPagerAdapter pagerAdapter;
    public Toolbar mToolbar;
    public String title;
    /**
     * Read by onViewCreated to choose the pages; reload replaces it without touching pages already
     * shown.
     */
    public OtaDeviceInfo otaDeviceInfo;
    /**
     * Maps view ids to views found under getView(); it is created on first lookup and cleared when
     * the view is destroyed.
     */
    public HashMap viewCache;

    /**
     * Throws a Kotlin UninitializedPropertyAccessException instead of returning null when
     * onCreateView has not run yet.
     */
    public final Toolbar getMToolbar() {
        Toolbar mToolbar2 = mToolbar;
        if (mToolbar2 != null) {
            return mToolbar2;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mToolbar");
        return null;
    }

    public final void setMToolbar(Toolbar toolbar) {
        Intrinsics.checkNotNullParameter(toolbar, "<set-?>");
        mToolbar = toolbar;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        // attachToRoot is false because the fragment machinery attaches the returned root view
        // itself.
        View inflate = layoutInflater.inflate(R.layout.rtk_dfu_support_dialog_settings, viewGroup, false);
        View findViewById = inflate.findViewById(R.id.toolbar_actionbar);
        Intrinsics.checkNotNullExpressionValue(findViewById, "rootView.findViewById(R.id.toolbar_actionbar)");
        mToolbar = (Toolbar) findViewById;
        // The title is set and then the toolbar is hidden, so it stays invisible unless something
        // later shows it; showTargetInfo still overwrites its title and subtitle.
        mToolbar.setTitle(R.string.rtk_dfu_title_settings);
        Toolbar toolbar = mToolbar;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mToolbar");
            throw null;
        }
        toolbar.setVisibility(View.GONE);
        return inflate;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, bundle);
        // Lets the sheet's drag handling follow the pager's current page. Pages are built here
        // rather than in onCreateView because findCachedViewById needs getView(), which is null
        // until onCreateView has returned.
        BottomSheetUtils.setupViewPager((ViewPager) findCachedViewById(R.id.mViewPager));
        showTargetInfo(otaDeviceInfo);
    }

    /**
     * Only replaces the stored device info; the pages shown do not change until showTargetInfo
     * runs again, for example on the next onViewCreated.
     */
    public final void reload(OtaDeviceInfo otaDeviceInfo) {
        Intrinsics.checkNotNullParameter(otaDeviceInfo, "otaDeviceInfo");
        this.otaDeviceInfo = otaDeviceInfo;
    }

    /**
     * With null info, the tab strip and pager are hidden. Otherwise the pager gets a new adapter,
     * and the test-parameters page is added only when protocolType is 17 and specVersion is at
     * least 6. With protocolType 17 and specVersion 5, or any other protocolType, the adapter has
     * zero pages while the tabs stay visible. This must run after onCreateView, because it needs
     * mToolbar and getView().
     */
    public final void showTargetInfo(OtaDeviceInfo otaDeviceInfo) {
        Toolbar toolbar2 = mToolbar;
        if (toolbar2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mToolbar");
            toolbar2 = null;
        }
        toolbar2.setTitle(title);
        Toolbar toolbar3 = mToolbar;
        if (toolbar3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mToolbar");
            toolbar3 = null;
        }
        toolbar3.setSubtitle(subTitle);
        // fragments and titles are filled in step, so index i of each list belongs to the same
        // page.
        List fragments = new ArrayList();
        List titles = new ArrayList();
        if (otaDeviceInfo != null) {
            if (otaDeviceInfo.protocolType == 17 && otaDeviceInfo.specVersion >= 6) {
                fragments.add(TestParamsSettingsFragment.Companion.newInstance());
                titles.add(getString(R.string.rtk_dfu_text_test_parameters));
            }
            FragmentManager childFragmentManager = getChildFragmentManager();
            Intrinsics.checkNotNullExpressionValue(childFragmentManager, "childFragmentManager");
            // Uses the child fragment manager so the pages live and die with this dialog rather
            // than with the host activity.
            pagerAdapter = new MyPagerAdapter(childFragmentManager, titles, fragments);
            ViewPager viewPager = (ViewPager) findCachedViewById(R.id.mViewPager);
            Intrinsics.checkNotNullExpressionValue(viewPager, "mViewPager");
            // After the adapter is set, the tab layout is bound with autoRefresh on, so a later
            // MyPagerAdapter.setData also rebuilds the tabs.
            viewPager.setAdapter(pagerAdapter);
            ((TabLayout) findCachedViewById(R.id.mTabLayout)).setupWithViewPager((ViewPager) findCachedViewById(R.id.mViewPager), true);
        } else {
            TabLayout tabLayout = (TabLayout) findCachedViewById(R.id.mTabLayout);
            Intrinsics.checkNotNullExpressionValue(tabLayout, "mTabLayout");
            tabLayout.setVisibility(View.GONE);
            ViewPager viewPager2 = (ViewPager) findCachedViewById(R.id.mViewPager);
            Intrinsics.checkNotNullExpressionValue(viewPager2, "mViewPager");
            viewPager2.setVisibility(View.GONE);
        }
    }

    public void clearFindViewByIdCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * Returns the cached view for id, or else looks it up under getView() and caches the result.
     * Before the view exists it returns null and caches nothing. A lookup that finds nothing
     * caches null, which the next call treats as a miss and searches again.
     */
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            View rootView = getView();
            if (rootView == null) {
                return null;
            }
            view = rootView.findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Emptying the cache after super drops references into the destroyed hierarchy, so a
        // recreated view is looked up fresh.
        clearFindViewByIdCache();
    }

    public static final SettingsDialogFragment getInstance(Bundle bundle, String title, String subTitle, OtaDeviceInfo otaDeviceInfo) {
        return Companion.getInstance(bundle, title, subTitle, otaDeviceInfo);
    }

    public static final SettingsDialogFragment getInstance(Bundle bundle, OtaDeviceInfo otaDeviceInfo) {
        return Companion.getInstance(bundle, otaDeviceInfo);
    }

    public static final class Companion {
        public Companion() {
        }

        // 此中是获取一个实例的方式, 要初始化必要的Bundle, 可能需要的参数等变量
        public final SettingsDialogFragment getInstance(Bundle bundle, String title, String subTitle, OtaDeviceInfo otaDeviceInfo) {
            // title, subTitle and otaDeviceInfo are rejected when null, while bundle may be null,
            // in which case no arguments are set.
            Intrinsics.checkNotNullParameter(title, "title");
            Intrinsics.checkNotNullParameter(subTitle, "subTitle");
            Intrinsics.checkNotNullParameter(otaDeviceInfo, "otaDeviceInfo");
            SettingsDialogFragment settingsDialogFragment = new SettingsDialogFragment();
            if (bundle != null) {
                settingsDialogFragment.setArguments(bundle);
            }
            // These values go into fields, not into the arguments bundle, so they exist only on
            // this instance.
            settingsDialogFragment.title = title;
            settingsDialogFragment.subTitle = subTitle;
            settingsDialogFragment.otaDeviceInfo = otaDeviceInfo;
            return settingsDialogFragment;
        }

        /**
         * Leaves title and subTitle null, so the toolbar later gets a null title and subtitle.
         */
        public final SettingsDialogFragment getInstance(Bundle bundle, OtaDeviceInfo otaDeviceInfo) {
            Intrinsics.checkNotNullParameter(otaDeviceInfo, "otaDeviceInfo");
            SettingsDialogFragment settingsDialogFragment = new SettingsDialogFragment();
            if (bundle != null) {
                settingsDialogFragment.setArguments(bundle);
            }
            settingsDialogFragment.otaDeviceInfo = otaDeviceInfo;
            return settingsDialogFragment;
        }
    }

    /**
     * Inner pager adapter fed by two parallel lists: fragments decides the page count, and titles
     * supplies the tab labels.
     */
    public final class MyPagerAdapter
            extends FragmentPagerAdapter {
        public List<? extends Fragment> fragments;
        public List<String> titles;

        public MyPagerAdapter(FragmentManager fragmentManager, List<String> titles, List<? extends Fragment> fragments) {
            // Only the visible page is resumed.
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            Intrinsics.checkNotNullParameter(fragmentManager, "fm");
            this.titles = titles;
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            List<? extends Fragment> list = this.fragments;
            // A null fragment list means zero pages.
            return list == null ? 0 : list.size();
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment;
            List<? extends Fragment> list = this.fragments;
            if (list != null) {
                fragment = (Fragment) list.get(i);
            } else {
                fragment = null;
            }
            // Throws when the fragment list is null, instead of handing null to the pager.
            Intrinsics.checkNotNull(fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            if (titles == null) {
                return null;
            }
            // The index wraps with modulo, so with two titles, page 3 gets titles.get(1).
            return titles.get(i % titles.size());
        }

        /**
         * Replaces both lists and notifies the pager, which through the autoRefresh binding also
         * refreshes the tabs.
         */
        public final void setData(List<String> titles, List<? extends Fragment> fragments) {
            this.titles = titles;
            this.fragments = fragments;
            notifyDataSetChanged();
        }
    }
}
