// Stand-in for biz.laenger.android.vpbs.ViewPagerBottomSheetDialogFragment (the library is not served on Maven),
// written from its callers: a bottom sheet dialog fragment that hosts a ViewPager.
package biz.laenger.android.vpbs;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class ViewPagerBottomSheetDialogFragment extends BottomSheetDialogFragment {
}
