/*
 * Toolbar menu listener shared through INSTANCE: it reads the clicked item's id but acts on none
 * and returns false, so clicks are not consumed.
 */
package com.realsil.ota.ui;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

public final class MenuItemClickListener implements Toolbar.OnMenuItemClickListener {
    public static final MenuItemClickListener INSTANCE = new MenuItemClickListener();

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        menuItem.getItemId();
        return false;
    }
}
