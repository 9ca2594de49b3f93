package app.res;

import com.realsil.ota.R;

/**
 * The color resources of the support screens, as generated in R.color.
 */
public final class ColorResources {
    public static final int colorAccent = R.color.colorAccent;
    public static final int colorPrimary = R.color.colorPrimary;
    public static final int material_green_500 = R.color.material_green_500;
    public static final int material_red_500 = R.color.material_red_500;
}
