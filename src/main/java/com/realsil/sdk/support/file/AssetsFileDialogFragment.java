/*
 * Shows a dialog that lists the assets whose suffix exactly equals a requested extension, taken
 * from the asset folder that holds fileDir. onCreate reads the "fileDir" and "fileExtension"
 * arguments. onCreateDialog then builds an AlertDialog around a ListView and derives the parent
 * folder from fileDir. It lists that folder through AssetManager, keeps the matching names, and
 * hands the resulting list to AssetListAdapter before returning the dialog. Row clicks go to
 * AssetItemClickListener, which receives this fragment and the dialog. The adapter's list can end
 * up null, and getCount treats null as empty.
 */
package com.realsil.sdk.support.file;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;

import app.res.LayoutResources;
import app.res.ResourceIds;
import app.res.StringRes;

import app.filebrowser.AssetItemClickListener;
import app.filebrowser.FileListAdapter;

import app.util2.LogUtil;

import java.io.IOException;
import java.util.ArrayList;

public final class AssetsFileDialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * Pairs the folder that was listed, relative to the assets root, with the entry name. For
     * entries at the root, directory is "".
     */
    public class AssetFile {
        public String directory; // 相对路径
        public String fileName;

        public AssetFile(String directory, String fileName) {
            this.directory = directory;
            this.fileName = fileName;
        }

    }

    /**
     * Rows reuse FileListAdapter.ViewHolder. For a real entry only the name is written; the size
     * view is written only for a null entry.
     */
    public class AssetListAdapter extends android.widget.BaseAdapter {

        public Context context;

        public ArrayList<AssetFile> files;


        public AssetListAdapter(Context context) {
            this.context = context;
            this.files = new ArrayList<>();
        }

        @Override
        public int getCount() {
            // onCreateDialog assigns null when nothing was found or listing failed. The count is
            // then 0, and the ListView shows its empty view.
            return this.files != null ? this.files.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileListAdapter.ViewHolder holder;
            // The holder is stored as the row's tag, so the child views are looked up once per
            // inflated row and then reused on recycled rows.
            if (convertView == null) {
                convertView = android.view.View.inflate(context, LayoutResources.rtksdk_file_item, null);
                holder = new FileListAdapter.ViewHolder();
                holder.nameView = convertView.findViewById(ResourceIds.file_name);
                holder.sizeView = convertView.findViewById(ResourceIds.file_size);
                convertView.setTag(holder);
            } else {
                holder = (FileListAdapter.ViewHolder) convertView.getTag();
            }

            AssetFile file = this.files.get(position);

            if (file != null) {
                holder.nameView.setText(file.fileName);
            } else {
                holder.nameView.setText("NA");
                holder.sizeView.setText("NA");
            }

            return convertView;
        }
    }

    public interface SelectionListener {
    }

    public String fileDir;
    public String fileExtension;
    public SelectionListener listener;
    public AssetListAdapter adapter;

    public AssetsFileDialogFragment() {
        new Handler();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null. A null fileDir lists the assets root, and a
        // null fileExtension matches no entry, because equals(null) is false.
        Bundle args = getArguments();
        if (args != null) {
            fileDir = args.getString("fileDir");
            fileExtension = args.getString("fileExtension");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(StringRes.rtksdk_title_select_file);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(LayoutResources.rtksdk_fragment_select_file, null);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setEmptyView(view.findViewById(android.R.id.empty));
        adapter = new AssetListAdapter(getActivity());
        listView.setAdapter(adapter);
        AlertDialog dialog = builder.setView(view).create();
        listView.setOnItemClickListener(new AssetItemClickListener(this, dialog));

        AssetManager assetManager = getResources().getAssets();
        String path;
        ArrayList<AssetFile> files = null;

        if (assetManager == null) {
            ZLogger.w("assetManager not supported");
        } else {
            // fileDir is treated as a file path and its last segment is dropped. For example,
            // "dfu/images/a.bin" has its last slash at 10, giving "dfu/images". Both "a.bin"
            // (index -1) and "/a.bin" (index 0) give the root "".
            if (TextUtils.isEmpty(this.fileDir)) {
                path = "";
            } else {
                int index = fileDir.lastIndexOf("/");
                if (index == -1 || index == 0) {
                    path = "";
                } else {
                    path = fileDir.substring(0, index);
                }
            }

            if (path == null) {
                ZLogger.w("path is null");
            } else {
                LogUtil.logVerbose("path=", path);
                try {
                    // 获得/assets目录下，path路径下的所有文件名
                    String[] filesStr = assetManager.list(path);
                    // An empty listing leaves files null rather than an empty list.
                    if (filesStr == null || filesStr.length <= 0) {
                        ZLogger.d("no asset file found");
                    } else {
                        files = new ArrayList<>();
                        // 遍历此文件夹
                        for (String fileName : filesStr) {
                            String suffix = FileUtils.getSuffix(fileName);
                            // The match is exact and case-sensitive, so "BIN" does not match
                            // "bin". Names with no suffix are skipped.
                            if (suffix != null && suffix.equals(this.fileExtension)) {
                                // 保存assets目录文件的完整路径名
                                files.add(new AssetFile(path, fileName));
                            }
                        }
                    }
                } catch (IOException e) {
                    // If list() throws, files is still null, because it is only assigned after a
                    // successful listing.
                    e.printStackTrace();
                }
            }
        }

        // This replaces the adapter's list outright, possibly with null, and redraws the rows.
        adapter.files = files;
        adapter.notifyDataSetChanged();
        return dialog;
    }
}
