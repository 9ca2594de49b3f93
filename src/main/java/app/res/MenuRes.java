/*
 * Menu-resource ids; StringRes reuses one name with another value.
 */
package app.res;

public final class MenuRes {
    public static final int rtksdk_menu_scan_mode = 2131623945;
    public static final int rtksdk_menu_scanner = 2131623946;
}
