package menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.realsil.sdk.support.menu.ComnMenuAdapter;

import entity.MenuEntity;

/**
 * Opens the screen of the tapped home entry with the entry's Bundle plus its "title" and
 * "subTitle".
 */
public final class MenuClickListener implements ComnMenuAdapter.OnItemClickListener {
    public final Activity activity;

    public MenuClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(MenuEntity menuEntity) {
        Intent intent = new Intent(activity, menuEntity.cls);
        Bundle extras = menuEntity.extras != null ? new Bundle(menuEntity.extras) : new Bundle();
        extras.putString("title", menuEntity.title);
        extras.putString("subTitle", menuEntity.subTitle);
        intent.putExtras(extras);
        activity.startActivity(intent);
    }
}
