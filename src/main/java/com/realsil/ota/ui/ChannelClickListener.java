/*
 * Handles a click on one of MainActivity's channel buttons. The index fixed at construction picks
 * the channel: 0 selects channel 2, 1 selects channel 0 and 2 selects channel 1. Before switching,
 * the click closes the floating channel menu with animation if it is open, then calls the owner's
 * switchChannel.
 */
package com.realsil.ota.ui;

import android.view.View;

import com.github.clans.fab.FloatingActionMenu;

import ota.ViewIds;

public final class ChannelClickListener implements View.OnClickListener {
    /**
     * Chooses the branch in onClick; MainActivity passes 0 for the USB button, 1 for GATT and 2
     * for SPP.
     */
    public final int index;
    /**
     * Held as Object but cast to MainActivity on every click, so anything else fails with a
     * ClassCastException.
     */
    public final Object owner;

    @Override
    public final void onClick(View v) {
        int index = this.index;
        if (index != 0) {
            if (index != 1) {
                if (index != 2) {
                    // Only 0, 1 and 2 are handled; any other index makes each click throw a
                    // NullPointerException.
                    throw null;
                } else {
                    // An open menu is closed (animated) before the channel switches.
                    if (((FloatingActionMenu)((MainActivity)this.owner).findCachedViewById(ViewIds.fabChannel)).isOpened()) {
                        FloatingActionMenu menu = (FloatingActionMenu)((MainActivity)this.owner).findCachedViewById(ViewIds.fabChannel);
                        menu.close(true);
                    }

                    ((MainActivity)this.owner).switchChannel(1);
                }
            } else {
                if (((FloatingActionMenu)((MainActivity)this.owner).findCachedViewById(ViewIds.fabChannel)).isOpened()) {
                    FloatingActionMenu menu = (FloatingActionMenu)((MainActivity)this.owner).findCachedViewById(ViewIds.fabChannel);
                    menu.close(true);
                }

                ((MainActivity)this.owner).switchChannel(0);
            }
        } else {
            if (((FloatingActionMenu)((MainActivity)this.owner).findCachedViewById(ViewIds.fabChannel)).isOpened()) {
                FloatingActionMenu menu = (FloatingActionMenu)((MainActivity)this.owner).findCachedViewById(ViewIds.fabChannel);
                menu.close(true);
            }

            ((MainActivity)this.owner).switchChannel(2);
        }

    }

    public ChannelClickListener(int index, Object owner) {
        super();
        this.index = index;
        this.owner = owner;
    }
}
