/*
 * Launches a document picker and turns the returned Uri into a local path, kept in filePath and
 * pushed to resultSubject. openFilePicker starts an activity with request code 37 when one
 * resolves the intent; otherwise it shows a dialog listing FileBrowserAdapter rows, whose OK
 * button goes to OpenFileClickListener. onActivityResult takes file: URIs directly, resolves
 * content: URIs through FileUtils.getPath with path fallbacks, and sends other schemes through a
 * CursorLoader that reads the DATA column. Each resolved path goes through publishResult, which
 * emits the path and then completes. A cancel or a loader reset only completes. resultSubject must
 * be set before the result arrives, or the result is only logged and kept in filePath.
 */
package com.realsil.sdk.support.file;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.realsil.sdk.core.RtkCore;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;

import app.res.LayoutResources;
import app.res.StringRes;

import app.filebrowser.DismissListener;
import app.filebrowser.FileBrowserAdapter;
import app.filebrowser.OpenFileClickListener;
import app.rx.subject.PublishSubject;

import app.util2.LogUtil;

import java.io.File;
import java.util.Locale;

public final class RxFileFragment extends Fragment {

    /**
     * The list row checked when the fallback dialog opens, which is the first row.
     */
    public static final int NONE = 0;

    public String filePath;
    public Uri fileUri;
    public PublishSubject<String> resultSubject;

    /**
     * Copied from RtkCore.VDBG in onCreate. It turns on the extra URI breakdown logged in
     * onActivityResult.
     */
    public boolean verbose = false;

    /**
     * Without a subject the result is kept only in filePath. Otherwise onNext() receives the path
     * and is then followed by onComplete().
     */
    public void publishResult() {
        if (resultSubject == null) {
            ZLogger.w("no subject found");
            return;
        }

        ZLogger.v(String.format("onComplete: %s", filePath));
        resultSubject.onNext(filePath);
        resultSubject.onComplete();
    }

    public boolean openFilePicker(String action, String mimeType) {
        // Returns false only when the fragment has no context. It returns true when the fallback
        // dialog is shown as well, so true does not mean a file was picked.
        if (getContext() == null) {
            return false;
        }
        Intent intent = new Intent(action);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        PackageManager packageManager = getContext().getPackageManager();
        // resolveActivity is null when no installed activity handles this action and type. That
        // case leads to the in-app browser dialog instead.
        if (packageManager != null && intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, 37);
        } else {
            View rootView = getLayoutInflater().inflate(LayoutResources.rtk_file_explorer_view, null);
            final ListView listView = (ListView) rootView.findViewById(android.R.id.list);
            listView.setAdapter(new FileBrowserAdapter(getContext()));
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Pre-checks row 0, so OK starts with a selection even if the user taps nothing.
            listView.setItemChecked(NONE, true);

            new AlertDialog.Builder(getContext())
                    .setTitle(StringRes.rtk_alert_no_filebrowser_title)
                    .setView(rootView)
                    .setNegativeButton(StringRes.rtk_cancel, DismissListener.INSTANCE)
                    .setPositiveButton(StringRes.rtk_ok, new OpenFileClickListener(this, listView, intent))
                    .show();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance across configuration changes lets the result, the subject and the
        // loader callbacks stay on the same object while the picker is open.
        setRetainInstance(true);
        verbose = RtkCore.VDBG;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 37 is the request code used in openFilePicker and also the loader id used below.
        if (requestCode == 37) {
            // On cancel or failure no path is set. The subject only gets onComplete(), without onNext().
            if (resultCode != Activity.RESULT_OK) {
                if (resultSubject == null) {
                    ZLogger.w("no subject found");
                } else {
                    resultSubject.onComplete();
                }
                return;
            }

            // Clears any earlier result before the new URI is parsed.
            filePath = null;
            fileUri = null;

            final Uri uri = intent.getData();
            // A missing Uri returns without emitting or completing, so the subject is left open.
            if (uri == null) {
                return;
            }

            String scheme = uri.getScheme();

            ZLogger.v(String.valueOf(uri));
            if (verbose) {
                ZLogger.v(String.format(">> %s\n%s\t%s\n%s\t%s\n%s",
                        uri.getAuthority(),
                        uri.getEncodedAuthority(),
                        uri.getHost(),
                        uri.getPath(),
                        uri.getEncodedPath(),
                        uri.getLastPathSegment()));

                // scheme://host:port/path?query#fragment
                ZLogger.v(String.format(Locale.US, ">>[%s:][//%s:%d][%s][?%s][#%s] ",
                        uri.getScheme(),
                        uri.getHost(),
                        uri.getPort(),
                        uri.getPath(),
                        uri.getQuery(),
                        uri.getFragment()));
            }

            if ("file".equals(scheme)) {
                filePath = uri.getPath();
                ZLogger.v("file: " + filePath);
                publishResult();
                return;
            }

            if ("content".equals(scheme)) {
                filePath = FileUtils.getPath(getContext(), uri);

                if (TextUtils.isEmpty(filePath)) {
                    // fall back to the last path segment, then to the whole path
                    filePath = uri.getLastPathSegment();
                    File file = new File(filePath);
                    if (file.exists()) {
                        ZLogger.v(String.format(Locale.US, "> %s\n%s\n%d",
                                file.getPath(), file.getName(), file.length()));
                    } else if (TextUtils.isEmpty(filePath = uri.getPath())) {
                        filePath = uri.getPath();
                        File file1 = new File(filePath);
                        if (file1.exists()) {
                            ZLogger.v(String.format(Locale.US, ">>> %s\n%s\n%d",
                                    file1.getPath(), file1.getName(), file1.length()));
                        } else {
                            ZLogger.d(">>>file not exist");
                        }
                    } else {
                        File file1 = new File(filePath);
                        if (file1.exists()) {
                            ZLogger.v(String.format(Locale.US, ">>>> %s\n%s\n%d",
                                    file1.getPath(), file1.getName(), file1.length()));
                        } else {
                            filePath = filePath.replace("/file_share", "");
                            File file2 = new File(filePath);
                            if (file2.exists()) {
                                ZLogger.v(String.format(Locale.US, ">>> %s\n%s\n%d",
                                        file2.getPath(), file2.getName(), file2.length()));
                            } else {
                                filePath = filePath.replace("/file_share", "");
                            }
                        }
                    }
                } else {
                    File file = new File(filePath);
                    if (file.exists()) {
                        ZLogger.v(String.format(Locale.US, ">> %s\n%s\n%d",
                                file.getPath(), file.getName(), file.length()));
                    } else {
                        ZLogger.d(">> file not exist");
                    }
                }
                ZLogger.v("mFilePath= " +filePath);
                // The path is published whether or not the file was found to exist.
                publishResult();

                return;
            }

            // other schemes: query the content provider through the loader
            fileUri = uri;
            filePath = FileUtils.getPath(getContext(), uri);

            final Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
                fileUri = extras.getParcelable(Intent.EXTRA_STREAM);
            }
            ZLogger.v(String.valueOf(fileUri));

            Bundle args = new Bundle();
            args.putParcelable("uri", uri);
            // restartLoader drops any earlier loader with id 37, so each pick queries its own URI,
            // which is passed in the "uri" argument.
            getLoaderManager().restartLoader(37, args, loaderCallbacks);
        }
    }

    /**
     * Queries display name, size and data path of the picked document.
     */
    public LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            final Uri uri = args.getParcelable("uri");
            // DATA is requested along with name and size, but a provider may not supply it, which
            // onLoadFinished checks.
            final String[] fileProjection = {OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE, MediaStore.Files.FileColumns.DATA};

            return new CursorLoader(getContext(), uri, fileProjection, null, null, null);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
            // Only the first row is read. If the cursor is null or has no rows, nothing is
            // published and the subject stays open.
            if (data != null && data.moveToNext()) {
                String fileName = data.getString(data.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                // The size is read as an int and used only for logging.
                int fileSize = data.getInt(data.getColumnIndex(OpenableColumns.SIZE));
                String path = null;

                int dataIndex = data.getColumnIndex(MediaStore.Files.FileColumns.DATA);

                // Without a DATA column, path stays null, and filePath is still overwritten with
                // it below.
                if (dataIndex != -1)
                    path = data.getString(dataIndex);
                int mimeIndex = data.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                ZLogger.d(LogUtil.builderOf("onLoadFinished: MIME_TYPE=")
                        .append(mimeIndex != -1 ? data.getString(mimeIndex) : null)
                        .toString());
                ZLogger.d("onLoadFinished:fileName=" + fileName
                        + "fileSize=" + fileSize
                        + "filePath=" + path
                        + "dataIndex=" + dataIndex);

                filePath = path;
                ZLogger.d("mFilePath= " +filePath);
                publishResult();
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            // A reset clears both fields and ends the subject with onComplete() and no value.
            filePath = null;
            fileUri = null;
            if (resultSubject == null) {
                ZLogger.w("no subject found");
            } else {
                resultSubject.onComplete();
            }
        }
    };
}
