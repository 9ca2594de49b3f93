/*
 * Feeds a list of file-browser entries built from two parallel string arrays. The label array sets
 * the row count and row text, while getItem returns the action-array entry at the same position.
 * Each row is a TextView whose first relative compound drawable has its level set to the row's
 * position.
 */
package app.filebrowser;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.res.ArrayRes;
import app.res.LayoutResources;

/**
 * A simple list data adapter for the file browser.
 */
public final class FileBrowserAdapter extends BaseAdapter {
    public final LayoutInflater inflater;
    public final Resources resources;

    public FileBrowserAdapter(final Context context) {
        inflater = LayoutInflater.from(context);
        resources = context.getResources();
    }

    @Override
    public int getCount() {
        // The count comes from the label array only, so the action array needs at least as many
        // entries, or getItem throws for the trailing rows.
        return resources.getStringArray(ArrayRes.rtk_app_file_browser).length;
    }

    @Override
    public Object getItem(final int position) {
        return resources.getStringArray(ArrayRes.rtk_app_file_browser_action)[position];
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            // A recycled view is reused as it is; only a new row is inflated.
            convertView = inflater.inflate(LayoutResources.rtk_file_explorer_item, parent, false);
        }
        final TextView view = (TextView) convertView;
        view.setText(resources.getStringArray(ArrayRes.rtk_app_file_browser)[position]);
        final Drawable drawable = view.getCompoundDrawablesRelative()[0];
        // The level equals the position, so row 2 sets level 2. The row layout must have a start
        // drawable, or this line throws NullPointerException.
        drawable.setLevel(position);
        return view;
    }
}
