/*
 * Style-resource identifiers held as inlined int constants.
 */
package app.res;

public final class StyleRes {
    public static final int standalone_badge = 2132017170;
    public static final int standalone_badge_gravity_bottom_end = 2132017171;
    public static final int standalone_badge_gravity_bottom_start = 2132017172;
    public static final int standalone_badge_gravity_top_start = 2132017173;
    public static final int standalone_badge_offset = 2132017174;

    /**
     * These two sort before the badge constants by value, 2132017168 and 2132017169, though listed
     * after them.
     */
    public static final int rtk_support_pref_bt_scanner = 2132017168;
    public static final int rtk_support_pref_development = 2132017169;
}
