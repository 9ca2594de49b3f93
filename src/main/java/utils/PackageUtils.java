/*
 * Answers two questions through system services: whether a package is installed, via
 * PackageManager, and whether a service with a given class name is running, via ActivityManager.
 */
package utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * Looks up other apps and their running services (the HCI dump helper app).
 */
public final class PackageUtils {

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, so reaching the return
     * true means the package is installed.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        return isAppInstalled(context, packageName);
    }

    // Searches up to 100 running services for the class name.
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        // Since Android 8 this call gives ordinary apps only their own services, so other apps'
        // services are not seen here.
        List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(100);
        for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
            // Exact match against the fully qualified class name of the service's ComponentName,
            // so a short class name never matches.
            if (serviceInfo.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
