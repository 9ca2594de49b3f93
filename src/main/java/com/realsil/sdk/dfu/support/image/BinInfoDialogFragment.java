/*
 * Shows a parsed firmware file's details in a bottom-sheet dialog whose tabs page through one
 * general-info page and one or two bank pages. getInstance or reload stores the BinInfo, and
 * onViewCreated passes it to showBinInfo. showBinInfo picks the pages from the file's type and
 * update bank and wires them to the ViewPager and TabLayout through MyPagerAdapter. The toolbar's
 * disconnect item clears the stored BinInfo, notifies the OnFragmentListener if one is registered,
 * and dismisses the dialog. View lookups go through an id cache that onDestroyView empties.
 */
package com.realsil.sdk.dfu.support.image;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import biz.laenger.android.vpbs.ViewPagerBottomSheetDialogFragment;

import com.google.android.material.tabs.TabLayout;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.support.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import biz.laenger.android.vpbs.BottomSheetUtils;

public final class BinInfoDialogFragment extends ViewPagerBottomSheetDialogFragment {

    public static final Companion Companion = new Companion();
    public static final String TAG = "ImageInfoDialogFragment";
    /**
     * Read by showBinInfo when the view is created; set by the factory or reload, and cleared by
     * the disconnect action.
     */
    public BinInfo binInfo;
    public Toolbar mToolbar;
    /**
     * Optional; the disconnect action skips the callback when it is null.
     */
    public OnFragmentListener fragmentListener;
    public MyPagerAdapter pagerAdapter;
    public HashMap<Integer, View> viewCache;

    /**
     * A null binInfo hides both the tabs and the pager. Otherwise the general page comes first,
     * followed by bank pages, each told its bank through a "bankNum" argument.
     */
    public final void showBinInfo(BinInfo binInfo) {
        TabLayout mTabLayout = (TabLayout) findCachedViewById(R.id.mTabLayout);
        ViewPager mViewPager = (ViewPager) findCachedViewById(R.id.mViewPager);
        if (binInfo == null) {
            mTabLayout.setVisibility(View.GONE);
            mViewPager.setVisibility(View.GONE);
        } else {
            List<Fragment> fragmentList = new ArrayList();
            List<String> titles = new ArrayList();
            ZLogger.v("binInfo=" + binInfo);
            fragmentList.add(GeneralInfoFragment.Companion.getInstance(null, binInfo));
            titles.add(getString(R.string.rtk_dfu_support_title_device_genral_info));
            // A pack file whose updateBank is 0xF gets one bank-0 page titled as the active bank.
            // Any other updateBank gives two pages, "Bank 0" and "Bank 1"; e.g. updateBank 0
            // yields the tabs general, Bank 0, Bank 1.
            if (binInfo.isPackFile) {

                if (binInfo.updateBank == 0xF) {
                    Bundle arguments0 = new Bundle();
                    arguments0.putInt("bankNum", 0);
                    fragmentList.add(BankInfoFragment.Companion.getInstance(arguments0, binInfo));
                    titles.add(getString(R.string.rtk_dfu_support_title_active_bank));
                } else {
                    Bundle arguments0 = new Bundle();
                    arguments0.putInt("bankNum", 0);
                    BankInfoFragment fragment0 = BankInfoFragment.Companion.getInstance(arguments0, binInfo);
                    fragmentList.add(fragment0);
                    titles.add("Bank 0");

                    Bundle arguments1 = new Bundle();
                    arguments1.putInt("bankNum", 1);
                    BankInfoFragment fragment1 = BankInfoFragment.Companion.getInstance(arguments1, binInfo);
                    fragmentList.add(fragment1);
                    titles.add("Bank 1");
                }
            } else {
                // A non-pack file gets one bank-0 page titled as the active bank.
                Bundle arguments0 = new Bundle();
                arguments0.putInt("bankNum", 0);
                BankInfoFragment fragment0 = BankInfoFragment.Companion.getInstance(arguments0, binInfo);
                fragmentList.add(fragment0);
                titles.add(getString(R.string.rtk_dfu_support_title_active_bank));
            }
            // The child fragment manager makes the page fragments belong to this dialog rather
            // than to its host.
            FragmentManager fragmentManager = getChildFragmentManager();
            pagerAdapter = new MyPagerAdapter(fragmentManager, titles, fragmentList);
            mViewPager.setAdapter(pagerAdapter);
            // autoRefresh true lets the tabs follow later changes to the adapter's data, such as a
            // setData call.
            mTabLayout.setupWithViewPager(mViewPager, true);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @NotNull
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rtk_dfu_support_dialog_image_info, container, false);
        View toolbar = rootView.findViewById(R.id.toolbar_actionbar);
        this.mToolbar = (Toolbar) toolbar;
        mToolbar.setTitle(R.string.header_title_dfu_file_info);
        mToolbar.inflateMenu(R.menu.menu_file_info);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_disconnect) {
                    binInfo = null;
                    if (fragmentListener != null) {
                        fragmentListener.onClickReset();
                    }

                    dismiss();
                }
                // Returning false reports the click as not consumed for every item, disconnect
                // included.
                return false;
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(@NotNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Prepares the pager for use inside the bottom sheet before showBinInfo gives it its
        // pages.
        BottomSheetUtils.setupViewPager((ViewPager) findCachedViewById(R.id.mViewPager));
        showBinInfo(binInfo);
    }

    public static final BinInfoDialogFragment getInstance(Bundle bundle, BinInfo binInfo) {
        return Companion.getInstance(bundle, binInfo);
    }

    public void clearFindViewByIdCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    // Looks up views of the dialog's root view by id and caches them until the view is destroyed.
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        if (view == null) {
            View rootView = getView();
            if (rootView == null) {
                return null;
            }
            view = rootView.findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearFindViewByIdCache();
    }

    /**
     * Serves the given fragment and title lists to the ViewPager, page n taking fragment n.
     */
    public final class MyPagerAdapter extends FragmentPagerAdapter {
        public List<String> titles;

        public List<? extends Fragment> fragments;

        public MyPagerAdapter(@NotNull FragmentManager fm,
                              List<String> titles, List<? extends Fragment> fragments) {
            // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the visible page resumed; the other
            // pages go no further than started.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.titles = titles;
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            // A null list yields zero pages.
            if (fragments == null) {
                return 0;
            } else {
                return fragments.size();
            }
        }

        @NotNull
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            if (fragments != null) {
                fragment = fragments.get(position);
            }
            return fragment;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            if (titles == null) {
                return null;
            }
            // The position wraps by the title count, so with three titles position 4 gets the
            // title at index 1.
            int pos = position % titles.size();
            return titles.get(pos);
        }

        /**
         * Replaces both lists and asks the pager to refresh its pages.
         */
        public final void setData(List<String> titles, List<? extends Fragment> fragments) {
            this.titles = titles;
            this.fragments = fragments;
            notifyDataSetChanged();
        }
    }

    /**
     * Callback for the toolbar's disconnect item, run just before the dialog dismisses.
     */
    public interface OnFragmentListener {
        void onClickReset();
    }

    public static final class Companion {

        /**
         * Arguments are attached only when given; the BinInfo is held in a plain field rather than
         * in the arguments.
         */
        public final BinInfoDialogFragment getInstance(Bundle bundle, @NotNull BinInfo binInfo) {
            BinInfoDialogFragment fragment = new BinInfoDialogFragment();
            if (bundle != null) {
                fragment.setArguments(bundle);
            }
            fragment.binInfo = binInfo;
            return fragment;
        }

        public Companion() {
        }

    }

    /**
     * Only stores the new info; it does not update an existing view. The pages are built from it
     * when the view is next created.
     */
    public final void reload(@NotNull BinInfo binInfo) {
        ZLogger.v("binInfo=" + binInfo);
        this.binInfo = binInfo;
    }

    public final void setOnFragmentListener(@NotNull OnFragmentListener fragmentListener) {
        this.fragmentListener = fragmentListener;
    }
}
