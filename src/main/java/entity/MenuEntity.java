package entity;

import android.os.Bundle;

/**
 * One entry of the home list: what the row shows and the screen it opens with its extras.
 * iconRes -1 means no icon.
 */
public class MenuEntity {
    public String title;
    public String subTitle;
    public String desc;
    public Class<?> cls;
    public Bundle extras;
    public int iconRes;

    public MenuEntity(String title, String subTitle, String desc, Class<?> cls, Bundle extras, int iconRes) {
        this.title = title;
        this.subTitle = subTitle;
        this.desc = desc;
        this.cls = cls;
        this.extras = extras;
        this.iconRes = iconRes;
    }
}
