/*
 * Holds int drawable-resource identifiers as compile-time constants, which javac inlines into
 * every class that reads them.
 */
package app.res;

public final class DrawableRes {
    public static final int arrow_single_choice_blue = 2131689472;
    /**
     * The device_type_ constants run without a gap from 2131689473 to 2131689484, twelve values in
     * all.
     */
    public static final int device_type_av = 2131689473;
    public static final int device_type_computer = 2131689474;
    public static final int device_type_health = 2131689475;
    public static final int device_type_imaging = 2131689476;
    public static final int device_type_network = 2131689477;
    public static final int device_type_phone = 2131689478;
    public static final int device_type_remote_control = 2131689479;
    public static final int device_type_toy = 2131689480;
    public static final int device_type_tv = 2131689481;
    public static final int device_type_unknown = 2131689482;
    public static final int device_type_usb = 2131689483;
    public static final int device_type_wear = 2131689484;

    /**
     * Numbering jumps here from 2131689484 to 2131689492, and again to 2131689494 for the round
     * launcher icon.
     */
    public static final int ic_launcher = 2131689492;
    public static final int ic_launcher_round = 2131689494;

    public static final int rtk_support_ic_arrow_right = 2131689505;
    /**
     * The four bar constants are consecutive, so the 0-bar value plus n gives the n-bar value for
     * n from 0 to 3, e.g. 2131689506 + 2 = 2131689508.
     */
    public static final int rtk_support_ic_rssi_0_bar = 2131689506;
    public static final int rtk_support_ic_rssi_1_bar = 2131689507;
    public static final int rtk_support_ic_rssi_2_bar = 2131689508;
    public static final int rtk_support_ic_rssi_3_bar = 2131689509;
}
