/*
 * Shows a dialog listing the regular files in the folder that FileUtils.getSaveFolder resolves for
 * fileDir, optionally filtered by extension without regard to case. onCreate reads the "fileDir"
 * and "fileExtension" arguments. onCreateDialog fills FileListAdapter.files before returning the
 * dialog. Row clicks go to FileItemClickListener, which receives this fragment and the dialog.
 * SelectionListener declares a callback that receives the chosen File.
 */
package com.realsil.sdk.support.file;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;

import app.res.LayoutResources;
import app.res.StringRes;

import app.filebrowser.FileItemClickListener;
import app.filebrowser.FileListAdapter;

import java.io.File;

public final class FileDialogFragment extends androidx.fragment.app.DialogFragment {

    public String fileDir;
    public String fileExtension;
    public FileListAdapter adapter;
    public SelectionListener listener;

    public interface SelectionListener {
        void onFileSelected(File file);
    }

    public FileDialogFragment() {
        new Handler();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        adapter = new FileListAdapter(getActivity());
        listView.setAdapter(adapter);
        AlertDialog dialog = builder.setView(view).create();
        listView.setOnItemClickListener(new FileItemClickListener(this, dialog));

        adapter.files.clear();
        File supportDir = FileUtils.getSaveFolder(this.fileDir);
        String path = supportDir.getPath();
        File[] files = supportDir.listFiles();
        // listFiles returns null when the folder is not a directory or cannot be read. Both that
        // case and an empty folder log a warning, leave the list empty, and skip
        // notifyDataSetChanged.
        if (files != null && files.length != 0) {
            for (File file : files) {
                if (!file.isFile()) {
                    continue;
                }
                // A null or empty extension accepts every regular file. Files whose suffix is null
                // also pass. Both sides are upper-cased, so "bin" matches "A.BIN".
                if (!TextUtils.isEmpty(this.fileExtension)) {
                    String suffix = FileUtils.getSuffix(file);
                    if (suffix != null && !this.fileExtension.toUpperCase().equals(suffix.toUpperCase())) {
                        continue;
                    }
                }
                // contains uses File.equals, which compares paths, so the same path is never
                // listed twice.
                if (!adapter.files.contains(file)) {
                    adapter.files.add(file);
                }
            }
            adapter.notifyDataSetChanged();
        } else {
            ZLogger.w("no file in the dir: " + path);
        }
        return dialog;
    }
}
