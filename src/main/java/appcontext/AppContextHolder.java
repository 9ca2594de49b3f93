package appcontext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

/**
 * Holds the application context (set by SdkBootstrap.initSdk) and the one reused toast.
 */
public final class AppContextHolder {
    public static volatile AppContextHolder instance;
    @SuppressLint("StaticFieldLeak")
    public static Context context;
    public static Toast toast;

    public AppContextHolder(Context context) {
        AppContextHolder.context = context;
    }
}
