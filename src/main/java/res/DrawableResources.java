package res;

import com.realsil.ota.R;

public final class DrawableResources {
    /** An attribute (the theme's divider for LineItemDecoration), not a drawable. */
    public static final int itemdecoration_line = R.attr.itemdecoration_line;
}
