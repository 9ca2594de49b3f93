/*
 * Handles clicks for the about screen. The position given at construction selects one action in
 * onClick, and the target is cast to AboutActivity to go back or start an activity. Positions
 * outside 0 to 4 do nothing.
 */
package com.realsil.ota.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.realsil.ota.R;
import com.realsil.sdk.support.ui.LocalActivity;

public final class ClickListener implements View.OnClickListener {

    private final int position;
    /**
     * Stored as Object, so a target that is not an AboutActivity throws ClassCastException on a
     * click in cases 0 to 4.
     */
    private final Object target;

    public ClickListener(int position, Object target) {
        this.position = position;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        switch (position) {
            case 0:
                ((AboutActivity) target).onBackPressed();
                break;
            case 1:
                AboutActivity about_activity = (AboutActivity) target;
                // Starting the view intent fails when no app can open the address; the exception
                // is caught and printed, so the click does nothing.
                try {
                    Uri uri = Uri.parse("https://www.pgyer.com/ota_a");
                    about_activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                AboutActivity about_activity1 = (AboutActivity) target;
                // An explicit intent to LocalActivity that carries a custom action string.
                Intent intent = new Intent(about_activity1, LocalActivity.class);
                intent.setAction("rtk.action.local.DEPENDENCE_INFO");
                about_activity1.startActivity(intent);
                break;
            case 3:
                AboutActivity about_activity2 = (AboutActivity) target;
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);//分享属性配置
                sharingIntent.setType("text/plain");
                String msg = "https://www.pgyer.com/ota_a";
                sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
                String title = about_activity2.getString(R.string.app_name);
                sharingIntent.putExtra(Intent.EXTRA_TITLE, title);
                // The chooser lists apps that accept plain text; a null title leaves the system's
                // default heading.
                about_activity2.startActivity(Intent.createChooser(sharingIntent, null));
                break;
            case 4:
                ((AboutActivity) target).redirect2AndroidDetailsSettings();
                break;
            default:
                break;
        }
    }
}
