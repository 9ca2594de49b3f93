/*
 * Shows one row per entry in files, with the file's name and its length in bytes. A new row is
 * inflated once, and its two text views are stored in a ViewHolder kept in the row's tag. A
 * recycled row takes its holder back from the tag instead of looking the views up again.
 */
package app.filebrowser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.res.LayoutResources;
import app.res.ResourceIds;

import java.io.File;
import java.util.ArrayList;

public final class FileListAdapter extends BaseAdapter {

    /**
     * Caches a row's two text views, so binding a recycled row needs no findViewById.
     */
    public static class ViewHolder {
        public TextView nameView;
        public TextView sizeView;
    }

    public ArrayList<File> files;

    public Context context;

    public FileListAdapter(Context context) {
        this.context = context;
        this.files = new ArrayList<File>();
    }

    public int getCount() {
        // A null list counts as empty, although getItem and getView still index the list directly.
        return files != null ? files.size() : 0;
    }

    public Object getItem(int position) {
        return files.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(this.context, LayoutResources.rtksdk_file_item, null);
            holder.nameView = (TextView) convertView.findViewById(ResourceIds.file_name);
            holder.sizeView = (TextView) convertView.findViewById(ResourceIds.file_size);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        File file = files.get(position);
        if (file != null) {
            holder.nameView.setText(file.getName());
            // The size is the raw byte count from File.length(), so a 2048-byte file shows "2048";
            // a file that does not exist shows "0".
            holder.sizeView.setText(String.valueOf(file.length()));
        } else {
            // A null entry shows "NA" in both columns instead of throwing.
            holder.nameView.setText("NA");
            holder.sizeView.setText("NA");
        }
        return convertView;
    }
}
