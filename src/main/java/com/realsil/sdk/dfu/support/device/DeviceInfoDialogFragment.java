/*
 * Presents device information in a bottom sheet dialog. Its toolbar shows a title and subtitle,
 * and its tabs page through fragments built from an OtaDeviceInfo. The factories and reload fill
 * title, subTitle and otaDeviceInfo. onCreateView sets up the toolbar and its disconnect action.
 * onViewCreated prepares the pager and calls populate, which depends on that toolbar. populate
 * chooses a general page plus one or two bank pages, feeds them to MyPagerAdapter, and links that
 * to the TabLayout.
 */
package com.realsil.sdk.dfu.support.device;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import biz.laenger.android.vpbs.ViewPagerBottomSheetDialogFragment;

import com.google.android.material.tabs.TabLayout;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.support.R;

import biz.laenger.android.vpbs.BottomSheetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class DeviceInfoDialogFragment extends ViewPagerBottomSheetDialogFragment
{
    public final static String TAG = "DeviceInfoDialogFragment";

    public final static Companion Companion = new Companion();

    /**
     * The title is the Bluetooth device name and the subtitle is its address. The device info is
     * kept in a field, not in args.
     */
    public final static DeviceInfoDialogFragment getInstance(Bundle args, BluetoothDevice bluetoothDevice,
                                                             OtaDeviceInfo otaDeviceInfo)
    {
        DeviceInfoDialogFragment fragment = new DeviceInfoDialogFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        fragment.title = bluetoothDevice.getName();
        fragment.subTitle = bluetoothDevice.getAddress();

        fragment.otaDeviceInfo = otaDeviceInfo;
        return fragment;
    }

    /**
     * On API 21 and later the title is the USB product name; below that it is the device name. The
     * subtitle is the device name in both cases.
     */
    public final static DeviceInfoDialogFragment getInstance(Bundle args, UsbDevice usbDevice,
                                                             OtaDeviceInfo otaDeviceInfo)
    {
        DeviceInfoDialogFragment fragment = new DeviceInfoDialogFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fragment.title = usbDevice.getProductName();
        } else {
            fragment.title = usbDevice.getDeviceName();
        }
        fragment.subTitle = usbDevice.getDeviceName();

        fragment.otaDeviceInfo = otaDeviceInfo;
        return fragment;
    }

    /**
     * Uses the title and subtitle exactly as given, for callers that have no device object.
     */
    public final static DeviceInfoDialogFragment getInstance(Bundle args, String title, String subTitle, OtaDeviceInfo otaDeviceInfo)
    {
        DeviceInfoDialogFragment fragment = new DeviceInfoDialogFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        fragment.title = title;
        fragment.subTitle = subTitle;

        fragment.otaDeviceInfo = otaDeviceInfo;
        return fragment;
    }

    public MyPagerAdapter pagerAdapter;
    public Toolbar toolbar;

    public String title;
    public String subTitle;
    public OtaDeviceInfo otaDeviceInfo;

    /**
     * Optional; only the disconnect menu action calls it.
     */
    public OnFragmentListener fragmentListener;

    /**
     * Implemented by the host to react when the user picks disconnect, just before the sheet
     * dismisses itself.
     */
    public interface OnFragmentListener
    {
        void onClickDisconnect();
    }

    /**
     * Uses the DfuBottomSheetDialog style for this bottom sheet dialog.
     */
    @Override
    public int getTheme()
    {
        return R.style.DfuBottomSheetDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.rtk_dfu_support_dialog_device_info, container, false);
        // Kept in a field because populate sets the title and subtitle on it later, so populate
        // must not run before this method.
        toolbar = rootView.findViewById(R.id.toolbar_actionbar);
        toolbar.setTitle(R.string.rtk_dfu_title_device_info);

        toolbar.inflateMenu(R.menu.menu_device_info);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {

                // Disconnect notifies the listener when one is set and then closes the sheet;
                // other items do nothing. Returning false in every case reports the click as not
                // handled.
                if (item.getItemId() == R.id.action_disconnect) {
                    if (fragmentListener != null) {
                        fragmentListener.onClickDisconnect();
                    }
                    dismiss();
                }
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Prepares the pager for use inside the bottom sheet through the library helper, before
        // any pages are added.
        BottomSheetUtils.setupViewPager((ViewPager) findCachedViewById(R.id.mViewPager));
        // Uses the field set by a factory or by reload.
        populate(otaDeviceInfo);
    }

    /**
     * Non-null info always gets a general page first. With banks enabled, the active and inactive
     * bank pages follow, and their titles carry the bank number. For example, active bank 1 gives
     * active "(1)" and inactive "(0)", and bank 0 gives the reverse. Without banks there is a
     * single active bank page with a plain title. Null info hides both the tabs and the pager.
     */
    public final void populate(OtaDeviceInfo otaDeviceInfo)
    {
        toolbar.setTitle(title);
        toolbar.setSubtitle(subTitle);

        // 添加tab
        List<Fragment> fragments = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        if (otaDeviceInfo != null) {
            fragments.add(GeneralInfoFragment.Companion.getInstance(null, otaDeviceInfo));
            titles.add(getString(R.string.rtk_dfu_support_title_device_genral_info));

            if (otaDeviceInfo.isBankEnabled()) {
                fragments.add(ActiveBankInfoFragment.Companion.getInstance(null, otaDeviceInfo));
                fragments.add(InactiveBankInfoFragment.Companion.getInstance(null, otaDeviceInfo));

                if (otaDeviceInfo.getActiveBank() == 1) {
                    titles.add(getString(R.string.rtk_dfu_support_title_active_bank) + "(1)");
                    titles.add(getString(R.string.rtk_dfu_support_title_inactive_bank) + "(0)");

                } else if (otaDeviceInfo.getActiveBank() == 0) {
                    titles.add(getString(R.string.rtk_dfu_support_title_active_bank) + "(0)");
                    titles.add(getString(R.string.rtk_dfu_support_title_inactive_bank) + "(1)");
                }
            } else {
                fragments.add(ActiveBankInfoFragment.Companion.getInstance(null, otaDeviceInfo));
                titles.add(getString(R.string.rtk_dfu_support_title_active_bank));
            }
            // The child fragment manager makes the page fragments belong to this dialog rather
            // than to its host.
            pagerAdapter = new MyPagerAdapter(getChildFragmentManager(), titles, fragments);
            ViewPager mViewPager = (ViewPager) findCachedViewById(R.id.mViewPager);
            mViewPager.setAdapter(pagerAdapter);
            TabLayout mTabLayout = (TabLayout) findCachedViewById(R.id.mTabLayout);
            // Passing true makes the tabs refresh when the pager's adapter data changes.
            mTabLayout.setupWithViewPager((ViewPager) findCachedViewById(R.id.mViewPager), true);
        } else {
            TabLayout mTabLayout = (TabLayout) findCachedViewById(R.id.mTabLayout);
            mTabLayout.setVisibility(View.GONE);
            ViewPager mViewPager = (ViewPager) findCachedViewById(R.id.mViewPager);
            mViewPager.setVisibility(View.GONE);
        }
    }


    /**
     * Only replaces the fields. The toolbar and pages on screen change when populate next runs,
     * for example on the next onViewCreated.
     */
    public final void reload(BluetoothDevice bluetoothDevice, final OtaDeviceInfo otaDeviceInfo)
    {
        this.title = bluetoothDevice.getName();
        this.subTitle = bluetoothDevice.getAddress();
        this.otaDeviceInfo = otaDeviceInfo;
    }

    /**
     * Follows the same title rule as the USB factory.
     */
    public final void reload(UsbDevice usbDevice, final OtaDeviceInfo otaDeviceInfo)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.title = usbDevice.getProductName();
        } else {
            this.title = usbDevice.getDeviceName();
        }
        this.subTitle = usbDevice.getDeviceName();
        this.otaDeviceInfo = otaDeviceInfo;
    }

    public final void setOnFragmentListener(OnFragmentListener fragmentListener)
    {
        this.fragmentListener = fragmentListener;
    }

    /**
     * Holds parallel lists of page titles and page fragments.
     */
    public final class MyPagerAdapter extends FragmentPagerAdapter
    {
        public List<String> titles;
        public List<? extends Fragment> fragments;

        public MyPagerAdapter(FragmentManager fm, List<String> titles, List<? extends Fragment> fragments)
        {
            // Only the visible page is resumed; the other pages are held at most in the started
            // state.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.titles = titles;
            this.fragments = fragments;
        }

        @Override
        public int getCount()
        {
            // A null list counts as zero pages.
            return fragments == null ? 0 : fragments.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            // A null list or a null element ends in NullPointerException instead of returning null
            // to the pager.
            Fragment fragment = fragments != null ? fragments.get(position) : null;
            if (fragment == null) {
                throw new NullPointerException();
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Generate title based on item position
            return titles == null ? null : titles.get(position % titles.size());
        }

        /**
         * Replaces both lists and tells the pager to reload its pages.
         */
        public final void setData(List<String> titles, List<? extends Fragment> fragments)
        {
            this.titles = titles;
            this.fragments = fragments;
            notifyDataSetChanged();
        }
    }

    public HashMap viewCache;


    /**
     * Caches views the same way as ActiveBankInfoFragment. A miss falls back to getView(), which
     * gives null before the view exists, and a null result is stored but treated as a miss next
     * time.
     */
    public View findCachedViewById(int id)
    {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view != null) {
            return view;
        }
        View rootView = getView();
        if (rootView == null) {
            return null;
        }
        View findViewById = rootView.findViewById(id);
        this.viewCache.put(Integer.valueOf(id), findViewById);
        return findViewById;
    }

    public void clearFindViewByIdCache()
    {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public void onDestroyView()
    {
        // The cache is cleared so that a rebuilt view is never given views from the old one.
        super.onDestroyView();
        clearFindViewByIdCache();
    }

    /**
     * Each overload forwards to the matching static factory.
     */
    public static final class Companion
    {
        public final DeviceInfoDialogFragment getInstance(Bundle args, String title, String subTitle,
                                                          OtaDeviceInfo otaDeviceInfo)
        {
            return DeviceInfoDialogFragment.getInstance(args, title, subTitle, otaDeviceInfo);
        }

        public final DeviceInfoDialogFragment getInstance(Bundle args, BluetoothDevice bluetoothDevice,
                                                          OtaDeviceInfo otaDeviceInfo)
        {
            return DeviceInfoDialogFragment.getInstance(args, bluetoothDevice, otaDeviceInfo);
        }

        public final DeviceInfoDialogFragment getInstance(Bundle args, UsbDevice usbDevice,
                                                          OtaDeviceInfo otaDeviceInfo)
        {
            return DeviceInfoDialogFragment.getInstance(args, usbDevice, otaDeviceInfo);
        }
    }
}
