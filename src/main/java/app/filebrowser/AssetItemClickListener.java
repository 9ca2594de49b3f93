/*
 * Handles a tap on a row of the asset file list. It looks up the asset at that position in the
 * fragment's adapter, closes the dialog, and stores the asset's path in the DFU activity held by
 * the fragment's listener. It then clears that activity's bin info and calls refresh.
 */
package app.filebrowser;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import com.realsil.ota.function.BaseDfuActivity;
import com.realsil.sdk.support.file.AssetsFileDialogFragment;

public final class AssetItemClickListener implements AdapterView.OnItemClickListener {
    public AssetItemClickListener(AssetsFileDialogFragment assetsFileDialogFragment, AlertDialog alertDialog) {
        fragment = assetsFileDialogFragment;
        dialog = alertDialog;
    }

    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        AssetsFileDialogFragment assetsFileDialogFragment = this.fragment;
        Dialog shownDialog = this.dialog;
        // A null entry at the position leaves the dialog open and changes nothing.
        AssetsFileDialogFragment.AssetFile item = assetsFileDialogFragment.adapter.files.get(position);
        if (item != null) {
            shownDialog.cancel();
            // The cast requires the fragment's listener to be a
            // BaseDfuActivity.AssetSelectionListener; any other listener type throws
            // ClassCastException.
            BaseDfuActivity.AssetSelectionListener selectListener = (BaseDfuActivity.AssetSelectionListener) assetsFileDialogFragment.listener;
            // The path is the directory and file name joined by a slash; for example, "images" and
            // "app.bin" give "images/app.bin".
            selectListener.activity.fileName = String.format("%s/%s", item.directory, item.fileName);
            BaseDfuActivity baseDfuActivity = selectListener.activity;
            // binInfo is cleared before refresh(), so the refresh runs without the bin info from
            // the previously chosen file.
            baseDfuActivity.binInfo = null;
            baseDfuActivity.refresh();
        }
    }

    public final AssetsFileDialogFragment fragment;
    public final AlertDialog dialog;
}
