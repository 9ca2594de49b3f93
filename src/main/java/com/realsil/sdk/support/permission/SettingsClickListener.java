/*
 * Turns a button click into a jump to a system settings screen chosen by actionId, with target
 * cast to PermissionActivity in every action. Action 0 goes back, and 1 tries brand-specific
 * auto-start or background management screens. Action 2 asks to exempt the app from battery
 * optimization, 3 opens location source settings, and 4 opens the app's notification settings with
 * fallbacks by API level. Most launches sit in try blocks, so a missing screen either ends the
 * click quietly or moves on to the next candidate.
 */
package com.realsil.sdk.support.permission;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import app.util.HrpCommandBuilder;

public final class SettingsClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; PermissionActivity passes values 0 to 4.
     */
    public final int actionId;
    /**
     * Stored as Object but cast to PermissionActivity by each action, so it must be one.
     */
    public final Object target;

    public SettingsClickListener(int i, Object obj) {
        this.actionId = i;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        switch (this.actionId) {
            // Same effect as pressing back; the toolbar navigation icon uses this action.
            case 0:
                ((PermissionActivity) this.target).onBackPressed();
                return;
            case 1:
                PermissionActivity permissionActivity = (PermissionActivity) this.target;
                // The brand is lowercased and compared against a fixed list of strings; a null
                // brand, or one not in the list, leaves the click with no effect.
                String brand = Build.BRAND;
                if (brand == null) {
                    return;
                }
                String lowerCase = brand.toLowerCase();
                if ("huawei".equals(lowerCase) || "honor".equals(lowerCase)) {
                    // Candidates started through HrpCommandBuilder.startComponent are tried in
                    // order. An exception from one moves on to the next, and when the last fails
                    // the click ends silently.
                    try {
                        HrpCommandBuilder.startComponent(permissionActivity, "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                        return;
                    } catch (Exception e) {
                        try {
                            HrpCommandBuilder.startComponent(permissionActivity, "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.bootstart.BootStartActivity");
                            return;
                        } catch (Exception e2) {
                            try {
                                HrpCommandBuilder.startComponent(permissionActivity, "com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
                                return;
                            } catch (Exception e3) {
                                return;
                            }
                        }
                    }
                } else if ("xiaomi".equals(lowerCase)) {
                    // Only one candidate for this brand, so a failure simply ends the click.
                    try {
                        HrpCommandBuilder.startComponent(permissionActivity, "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
                        return;
                    } catch (Exception e4) {
                        return;
                    }
                } else if ("oppo".equals(lowerCase)) {
                    // getLaunchIntentForPackage returns null when the package is not installed,
                    // and startActivity throws on a null intent, so the catch moves on to the next
                    // package.
                    try {
                        permissionActivity.startActivity(permissionActivity.getPackageManager().getLaunchIntentForPackage("com.coloros.phonemanager"));
                        return;
                    } catch (Exception e5) {
                        try {
                            permissionActivity.startActivity(permissionActivity.getPackageManager().getLaunchIntentForPackage("com.oppo.safe"));
                            return;
                        } catch (Exception e6) {
                            try {
                                permissionActivity.startActivity(permissionActivity.getPackageManager().getLaunchIntentForPackage("com.coloros.oppoguardelf"));
                                return;
                            } catch (Exception e7) {
                                permissionActivity.startActivity(permissionActivity.getPackageManager().getLaunchIntentForPackage("com.coloros.safecenter"));
                                return;
                            }
                        }
                    }
                } else if ("vivo".equals(lowerCase)) {
                    new Intent().putExtra("packageName", permissionActivity.getPackageName());
                    try {
                        HrpCommandBuilder.startComponent(permissionActivity, "com.android.permissioncontroller", "com.android.packageinstaller.permission.ui.ManagePermissionsActivity");
                        return;
                    } catch (Exception e8) {
                        try {
                            permissionActivity.startActivity(permissionActivity.getPackageManager().getLaunchIntentForPackage("com.iqoo.secure"));
                            return;
                        } catch (Exception e9) {
                            return;
                        }
                    }
                } else if ("meizu".equals(lowerCase)) {
                    try {
                        permissionActivity.startActivity(permissionActivity.getPackageManager().getLaunchIntentForPackage("com.meizu.safe"));
                        return;
                    } catch (Exception e10) {
                        return;
                    }
                } else if ("samsung".equals(lowerCase)) {
                    // Two package candidates, tried in order.
                    try {
                        permissionActivity.startActivity(permissionActivity.getPackageManager().getLaunchIntentForPackage("com.samsung.android.sm_cn"));
                        return;
                    } catch (Exception e11) {
                        try {
                            permissionActivity.startActivity(permissionActivity.getPackageManager().getLaunchIntentForPackage("com.samsung.android.sm"));
                            return;
                        } catch (Exception e12) {
                            return;
                        }
                    }
                } else if ("letv".equals(lowerCase)) {
                    try {
                        HrpCommandBuilder.startComponent(permissionActivity, "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
                        return;
                    } catch (Exception e13) {
                        return;
                    }
                } else if ("smartisan".equals(lowerCase)) {
                    try {
                        permissionActivity.startActivity(permissionActivity.getPackageManager().getLaunchIntentForPackage("com.smartisanos.security"));
                        break;
                    } catch (Exception e14) {
                        return;
                    }
                }
                break;
            case 2:
                PermissionActivity permissionActivity2 = (PermissionActivity) this.target;
                try {
                    // The data URI is "package:" followed by this app's package name, so the
                    // system dialog targets only this app.
                    Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                    intent.setData(Uri.parse("package:" + permissionActivity2.getPackageName()));
                    // The result comes back to PermissionActivity.onActivityResult with request
                    // code 1.
                    permissionActivity2.startActivityForResult(intent, 1);
                    return;
                } catch (Exception e15) {
                    e15.printStackTrace();
                    return;
                }
            case 3:
                PermissionActivity permissionActivity3 = (PermissionActivity) this.target;
                Intent intent2 = new Intent();
                // No result is awaited; PermissionActivity.onResume refreshes the location button
                // when the user returns.
                intent2.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
                permissionActivity3.startActivity(intent2);
                return;
            case 4:
                PermissionActivity permissionActivity4 = (PermissionActivity) this.target;
                // API 26 and later open the app's own notification page, passing both the package
                // extra and an "app_uid" extra holding the app's uid.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra("android.provider.extra.APP_PACKAGE", permissionActivity4.getPackageName());
                    intent.putExtra("app_uid", permissionActivity4.getApplicationInfo().uid);
                    permissionActivity4.startActivity(intent);
                    return;
                } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    try {
                        permissionActivity4.startActivity(new Intent("android.settings.SETTINGS"));
                        return;
                    } catch (Exception e16) {
                        e16.printStackTrace();
                        return;
                    }
                } else {
                    try {
                        Intent intent = new Intent();
                        // API 23 to 25 open the app details screen for this package; if that
                        // fails, the general settings screen opens as a fallback.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // Uri.fromParts builds a "package" scheme URI with the package name as its
                        // scheme-specific part and no fragment.
                        intent.setData(Uri.fromParts("package", permissionActivity4.getPackageName(), null));
                        permissionActivity4.startActivity(intent);
                        return;
                    } catch (Exception e17) {
                        e17.printStackTrace();
                        try {
                            permissionActivity4.startActivity(new Intent("android.settings.SETTINGS"));
                            return;
                        } catch (Exception e18) {
                            e18.printStackTrace();
                            return;
                        }
                    }
                }
            default:
                throw null;
        }
    }
}
