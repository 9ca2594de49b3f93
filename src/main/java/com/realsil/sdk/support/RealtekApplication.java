/*
 * Sets up process-wide behaviour when the application starts. It logs a device summary from
 * getDeviceInfo and installs a default uncaught exception handler that logs each crash and passes
 * it on. It then registers an activity tracker and calls SdkBootstrap.initSdk last. The tracker
 * keeps activityCount and the static isInForeground flag, and calls onEnterForeground or
 * onEnterBackground only when the flag changes. onTerminate unregisters the same tracker instance
 * that onCreate registered.
 */
package com.realsil.sdk.support;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import com.realsil.sdk.core.logger.ZLogger;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.res.SdkBootstrap;

import app.util2.LogUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public class RealtekApplication extends Application {
    public static final Companion companion = new Companion((DefaultConstructorMarker)null);
    /**
     * Kept in a field so onTerminate unregisters the very instance onCreate registered; the
     * tracker does not override equals, so a new object would not match and the old one would stay
     * registered.
     */
    public final RealtekApplication.ActivityLifecycleTracker lifecycleCallbacks = new RealtekApplication.ActivityLifecycleTracker();
    /**
     * Count of activities started and not yet stopped; onActivityStarted raises it,
     * onActivityStopped lowers it, and any value above zero counts as foreground.
     */
    public int activityCount;
    /**
     * Static, so it is shared by every instance; the tracker checks it before writing so the enter
     * hooks fire only on a change, not on every start or stop.
     */
    public static boolean isInForeground;
    /**
     * The default handler found when the first application of the process was created, so a
     * later one does not chain to an earlier one's handler.
     */
    private static Thread.UncaughtExceptionHandler systemHandler;
    /**
     * Kept apart from systemHandler because the saved handler may itself be null; testing
     * systemHandler for null would capture again on a later onCreate and could pick up the handler
     * installed here.
     */
    private static boolean systemHandlerSaved;

    public RealtekApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.getApplicationContext();
        ZLogger.d(true, this.getDeviceInfo());
        // Replaces the process-wide default handler. The body prints the stack trace, logs the
        // throwable and the device summary, then passes the throwable to the previous handler.
        if (!systemHandlerSaved) {
            systemHandler = Thread.getDefaultUncaughtExceptionHandler();
            systemHandlerSaved = true;
        }
        // Captured into a final local for the anonymous handler; since systemHandler is written
        // once per process, every handler installed here forwards to the same earlier one.
        final Thread.UncaughtExceptionHandler previousHandler = systemHandler;
        Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler)(new Thread.UncaughtExceptionHandler() {
            @Override
            public final void uncaughtException(Thread thread, Throwable throwable) {
                throwable.printStackTrace();
                ZLogger.e("UncaughtException: " + throwable);
                String deviceInfo = RealtekApplication.this.getDeviceInfo();
                ZLogger.d(true, deviceInfo);
                // With a previous handler, the throwable is handed on and that handler decides how
                // the process ends; with none, the process is killed here so the crash still ends
                // it.
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                } else {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }));
        this.registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks)this.lifecycleCallbacks);
        // Runs after the crash handler is installed, so an exception it throws that nothing
        // catches reaches the handler above.
        SdkBootstrap.initSdk(this, true);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        ZLogger.d("onTerminate");
        // Android calls onTerminate only in emulated processes, so on a real device this
        // unregistering usually does not run.
        this.unregisterActivityLifecycleCallbacks((ActivityLifecycleCallbacks)this.lifecycleCallbacks);
    }

    @Override
    public void onLowMemory() {
        ZLogger.v("onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        LogUtil.debugLogInt("onTrimMemory, level=", level);
        super.onTrimMemory(level);
    }

    /**
     * Called by the tracker when isInForeground turns from false to true; it only logs, so
     * subclasses may override it. onEnterBackground below is its counterpart for the opposite
     * change.
     */
    public void onEnterForeground() {
        ZLogger.v("onEnterFrontground");
    }

    public void onEnterBackground() {
        ZLogger.v("onEnterBankground");
    }

    /**
     * Builds a multi-line summary: five Build fields through a fixed format, then the ABI line,
     * the root check, the WebView version when known, and the native library directory with each
     * entry on a tab-indented line. Locale.US keeps the %d digits in ASCII, so SDK level 30 always
     * prints as "SDK_INT: 30".
     */
    public final String getDeviceInfo() {
        StringBuilder info = new StringBuilder();
        Locale locale = Locale.US;
        String format = "SDK_INT: %d\nDevice name: %s\nAndroid Version:%s\nManufacture: %s\nModel: %s ";
        Object[] args = new Object[5];
        args[0] = Build.VERSION.SDK_INT;
        args[1] = Build.DEVICE;
        args[2] = Build.VERSION.RELEASE;
        args[3] = Build.MANUFACTURER;
        args[4] = Build.MODEL;
        String formatted = String.format(locale, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(formatted, "java.lang.String.format(locale, format, *args)");
        info.append(formatted);
        // Build.SUPPORTED_ABIS exists from API 21 and lists every ABI the device accepts; older
        // releases only offer the single Build.CPU_ABI, labelled as written below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            info.append(LogUtil.startBuilder("\nsupportedABIS: ").append(Arrays.toString(Build.SUPPORTED_ABIS)).toString());
        } else {
            info.append(LogUtil.startBuilder("\ncupABI: ").append(Build.CPU_ABI).toString());
        }

        info.append(LogUtil.startBuilder("\nisRooted:").append(SdkBootstrap.isDeviceRooted()).toString());
        // WebView.getCurrentWebViewPackage needs API 26 and may return null when no WebView
        // provider is available, in which case the line is left out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageInfo pInfo = WebView.getCurrentWebViewPackage();
            if (pInfo != null) {
                info.append(LogUtil.startBuilder("\nWebView version: ").append(pInfo.versionName).toString());
            }
        }

        String libraryDir = this.getApplicationInfo().nativeLibraryDir;
        info.append("\nnativeLibraryDir=" + libraryDir);
        // listFiles returns null for a missing or unreadable directory, and then no file names are
        // appended; a host that gives no native library directory (Robolectric) counts as missing.
        File[] files = libraryDir == null ? null : new File(libraryDir).listFiles();
        if (files != null) {
            int count = files.length;

            for(int index = 0; index < count; ++index) {
                File file = files[index];
                Intrinsics.checkNotNullExpressionValue(file, "file");
                info.append("\n\t" + file.getName());
            }
        }

        String deviceInfo = info.toString();
        Intrinsics.checkNotNullExpressionValue(deviceInfo, "sb.toString()");
        return deviceInfo;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
        }
    }

    /**
     * Only onActivityStarted and onActivityStopped change state; the other callbacks just check
     * their arguments for null.
     */
    public final class ActivityLifecycleTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Intrinsics.checkNotNullParameter(activity, "activity");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            // Example: the first activity starts, the count goes from 0 to 1 and the flag was
            // false, so onEnterForeground runs once and the flag turns true; a later start (1 to
            // 2) calls nothing.
            if (++RealtekApplication.this.activityCount > 0) {
                if (!RealtekApplication.isInForeground) {
                    RealtekApplication.this.onEnterForeground();
                }

                RealtekApplication.isInForeground = true;
            } else {
                if (RealtekApplication.isInForeground) {
                    RealtekApplication.this.onEnterBackground();
                }

                RealtekApplication.isInForeground = false;
            }

        }

        @Override
        public void onActivityResumed(Activity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            // Example: the last activity stops, the count goes from 1 to 0, so onEnterBackground
            // runs once. Moving from A to B, B is started (count 2) before A is stopped (count 1),
            // so no background event fires between them.
            if (--RealtekApplication.this.activityCount > 0) {
                if (!RealtekApplication.isInForeground) {
                    RealtekApplication.this.onEnterForeground();
                }

                RealtekApplication.isInForeground = true;
            } else {
                if (RealtekApplication.isInForeground) {
                    RealtekApplication.this.onEnterBackground();
                }

                RealtekApplication.isInForeground = false;
            }

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            Intrinsics.checkNotNullParameter(bundle, "bundle");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");
        }
    }
}
