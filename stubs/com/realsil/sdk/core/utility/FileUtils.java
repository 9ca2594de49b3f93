// Stand-in for the vendor SDK class com.realsil.sdk.core.utility.FileUtils (absent), written from its callers:
// save folders under external storage, suffixes, content Uri to a path, copies out of assets.
package com.realsil.sdk.core.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /** Absolute path of the folder rel under external storage, created if missing. */
    public static String getSavePath(String rel) {
        return getSaveFolder(rel).getAbsolutePath();
    }

    public static File getSaveFolder(String rel) {
        File dir = new File(Environment.getExternalStorageDirectory(), rel == null ? "" : rel);
        dir.mkdirs();
        return dir;
    }

    public static File getSaveFile(String dir, String name) {
        return new File(getSaveFolder(dir), name);
    }

    /** The text after the last dot of the name, or null if it has none. */
    public static String getSuffix(String fileName) {
        if (fileName == null) return null;
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 || dot == name.length() - 1 ? null : name.substring(dot + 1);
    }

    public static String getSuffix(File file) {
        return file == null ? null : getSuffix(file.getName());
    }

    /** A file path for the Uri: file Uris as they are, content Uris copied to the app's cache. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) return uri.getPath();
        String name = uri.getLastPathSegment();
        ContentResolver resolver = context.getContentResolver();
        try (Cursor c = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) name = c.getString(0);
        } catch (Exception ignored) {
        }
        File out = new File(context.getCacheDir(), new File(name == null ? "picked" : name).getName());
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) return null;
            copy(in, out);
            return out.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies an asset file, or an asset folder with its contents, to destPath. */
    public static boolean copyFromAssetsToSdcard(Context context, boolean overwrite, String assetPath, String destPath) {
        try {
            String[] children = context.getAssets().list(assetPath);
            if (children != null && children.length > 0) {
                boolean ok = true;
                for (String child : children) {
                    ok &= copyFromAssetsToSdcard(context, overwrite, assetPath + "/" + child, destPath + File.separator + child);
                }
                return ok;
            }
            File out = new File(destPath);
            if (out.exists() && !overwrite) return true;
            try (InputStream in = context.getAssets().open(assetPath)) {
                copy(in, out);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void copy(InputStream in, File out) throws IOException {
        File parent = out.getParentFile();
        if (parent != null) parent.mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        }
    }
}
