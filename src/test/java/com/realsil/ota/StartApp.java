/*
 * The test drives start() and then prints what it returns. start() finds the launcher entry
 * through the package manager, builds it, settles its permission request, advances the main looper
 * clock, and then builds whichever activity was started next, using that intent. start_app idles
 * the looper once more so posted work finishes, then walks the decor view tree with dump, which
 * writes one indented line per visible view.
 */
package com.realsil.ota;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/**
 * "Starts" the app under Robolectric: creates OtaApplication, launches the launcher activity named in
 * AndroidManifest.xml, answers its permission request as a user tapping Allow would, lets the splash's
 * delay pass and prints what MainActivity shows. Not part of the normal test run (excluded in the pom);
 * run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Launches the launcher activity, grants what it asks for and returns the screen it opens next. */
    public static Activity start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(context.getPackageName());
        // Only activities of this package are resolved; if several match, the first is used.
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
        if (found.isEmpty()) throw new AssertionError("no launcher activity in the manifest");
        // setup() runs the create, start and resume steps, so a permission request made during
        // them is already recorded.
        Activity splash = Robolectric.buildActivity(activityClass(found.get(0).activityInfo.name), launcher).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(splash);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null) {
            // the user taps Allow on every permission asked for
            Shadows.shadowOf(splash.getApplication()).grantPermissions(request.requestedPermissions);
            // Robolectric shows no dialog, so the result is delivered by calling the callback
            // directly, with one PERMISSION_GRANTED per requested name.
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        // Advances the paused main looper by 1500 ms, running tasks posted with a delay up to
        // then; a longer splash delay would leave nothing started yet.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadow.getNextStartedActivity();
        while (next != null && next.getComponent() == null) next = shadow.getNextStartedActivity(); // the permission request
        if (next == null) throw new AssertionError("the launcher activity opened no screen");
        return Robolectric.buildActivity(activityClass(next.getComponent().getClassName()), next).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) throws ClassNotFoundException {
        // Loads the class by its fully qualified name; the unchecked cast holds only if that class
        // is an Activity subclass.
        return (Class<? extends Activity>) Class.forName(name);
    }

    @Test
    public void start_app() throws Exception {
        Activity activity = start();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        StringBuilder out = new StringBuilder();
        out.append("=== ").append(activity.getPackageName()).append(" started: ").append(activity.getClass().getName())
            .append(" (Android API ").append(android.os.Build.VERSION.SDK_INT).append(") ===\n");
        dump(activity.getWindow().getDecorView(), 0, out);
        System.out.println(out);
    }

    private static void dump(View v, int depth, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        // Ids of 0 or below, such as NO_ID (-1), are not looked up; an id not defined in resources
        // throws Resources.NotFoundException, which leaves the name empty.
        if (v.getId() > 0) {
            try { id = " #" + v.getResources().getResourceEntryName(v.getId()); } catch (RuntimeException ignored) { }
        }
        String text = "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) text = " \"" + ((TextView) v).getText() + "\"";
        // Toolbar is not a TextView, so at most one of these two assignments applies to any view.
        if (v instanceof Toolbar && ((Toolbar) v).getTitle() != null) text = " title=\"" + ((Toolbar) v).getTitle() + "\"";
        // Two spaces per level: the decor view gets none, its child two, a grandchild four.
        out.append("  ".repeat(depth)).append(v.getClass().getSimpleName()).append(id).append(text).append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1, out);
        }
    }
}
