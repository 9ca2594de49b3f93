/*
 * Handles a tap on the local file list. The File at the tapped position is read from the
 * fragment's adapter and the dialog is cancelled. The file is then passed to the fragment's
 * listener, if one is set.
 */
package app.filebrowser;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import com.realsil.sdk.support.file.FileDialogFragment;

import java.io.File;

public final class FileItemClickListener implements AdapterView.OnItemClickListener {
    public FileItemClickListener(FileDialogFragment fileDialogFragment, AlertDialog alertDialog) {
        fragment = fileDialogFragment;
        dialog = alertDialog;
    }

    /**
     * Only a non-null file at the clicked row cancels the dialog and is handed to the listener.
     */
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        FileDialogFragment fileDialogFragment = this.fragment;
        Dialog shownDialog = this.dialog;
        // The cast requires the adapter's list to hold File objects; a position past the end
        // throws IndexOutOfBoundsException.
        File item = (File) fileDialogFragment.adapter.files.get(position);
        if (item != null) {
            shownDialog.cancel();
            // Without a listener, the dialog still closes but the chosen file is dropped.
            if (fileDialogFragment.listener != null) {
                fileDialogFragment.listener.onFileSelected(item);
            }
        }
    }

    public final FileDialogFragment fragment;
    public final AlertDialog dialog;
}
