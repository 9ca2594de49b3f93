// Stand-in for the vendor SDK class com.realsil.sdk.core.logger.WriteLog (absent), written from its callers:
// a log file under the app's storage that ZLogger appends to once install() has run.
package com.realsil.sdk.core.logger;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WriteLog {
    private static volatile WriteLog instance;

    private final File dir;
    private final String tag;
    private int retentionDays;
    private File file;
    private Writer writer;
    private boolean showToastEnabled = true;

    private WriteLog(Context context, String tag, int retentionDays) {
        File base = context.getExternalFilesDir(null);
        if (base == null) base = context.getFilesDir();
        this.dir = new File(base, "log");
        this.tag = tag;
        this.retentionDays = retentionDays;
    }

    public static WriteLog getInstance() {
        return instance;
    }

    public static void install(Context context) {
        install(context, "log", 7);
    }

    public static synchronized void install(Context context, String tag, int retentionDays) {
        if (instance == null) {
            instance = new WriteLog(context.getApplicationContext() != null ? context.getApplicationContext() : context, tag, retentionDays);
            instance.restartLog();
        }
    }

    /** Closes the current file and starts a new one. */
    public void restartLog() {
        restartLog(false);
    }

    /** @param discard true deletes the file that was being written */
    public synchronized void restartLog(boolean discard) {
        File old = file;
        stopLog();
        if (discard && old != null) old.delete();
        dir.mkdirs();
        purgeOldFiles();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        file = new File(dir, tag + "_" + stamp + ".log");
        try {
            writer = new FileWriter(file, true);
        } catch (IOException e) {
            writer = null;
        }
    }

    public synchronized void stopLog() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
            writer = null;
        }
    }

    /** Flushes the log so the current file holds everything logged so far. */
    public synchronized void saveHciLog() {
        if (writer != null) {
            try {
                writer.flush();
            } catch (IOException ignored) {
            }
        }
    }

    /** @param days days the log files are kept; -1 keeps them for ever */
    public void setRetentionDays(int days) {
        this.retentionDays = days;
        purgeOldFiles();
    }

    /** @param enabled false stops the logger's toasts; this stand-in shows none */
    public void setShowToastEnabled(boolean enabled) {
        this.showToastEnabled = enabled;
    }

    synchronized void write(int priority, String tag, String msg) {
        if (writer == null) return;
        try {
            writer.write(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + priority + "/" + tag + ": " + msg + "\n");
        } catch (IOException ignored) {
        }
    }

    private void purgeOldFiles() {
        File[] files = dir.listFiles();
        if (retentionDays < 0 || files == null) return;
        long limit = System.currentTimeMillis() - retentionDays * 24L * 3600 * 1000;
        for (File f : files) {
            if (!f.equals(file) && f.lastModified() < limit) f.delete();
        }
    }
}
