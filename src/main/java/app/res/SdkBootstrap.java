/*
 * Prepares process-wide state for the SDK and for crash reporting, and checks whether the device
 * looks rooted. initSdk fills the shared ScanSettingsPrefs, WriteLog and AppContextHolder
 * singletons. initCrashReport reads the current process name and enables Bugly uploads only for
 * the package's own process. isDeviceRooted tries cheap property and file checks first and only
 * then falls back to spawning lookups through runCommandHasOutput.
 */
package app.res;

import android.content.Context;
import android.text.TextUtils;

import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

import appcontext.AppContextHolder;
import settings.ScanSettingsPrefs;

public class SdkBootstrap {

    /**
     * Runs the command and returns true when it prints at least one line to stdout; only the first
     * line is read, and any exception, such as a missing binary, yields false.
     */
    public static boolean runCommandHasOutput(String command) {
        Process process = null;
        BufferedReader successReader = null;
        boolean hasOutput = false;
        try {
            process = Runtime.getRuntime().exec(command);
            successReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = successReader.readLine();
            if(line!=null){

                hasOutput = true;
            }
        } catch (Exception e) {
            hasOutput = false;
        } finally {
            if(process!=null){

                // Destroying the child in finally stops it even when reading threw.
                process.destroy();
            }
        }
        return hasOutput;
    }

    public static void initCrashReport(Context context, String detectInfo, String detectId){
        String packageName = context.getPackageName();
        String processName = null;

        int myPid = android.os.Process.myPid();
        BufferedReader processReader = null;
        try {
            // cmdline holds NUL-separated arguments; readLine reads up to a newline, and trim
            // strips the trailing NULs because they sort below space, leaving the process name.
            processReader = new BufferedReader(new FileReader("/proc/" + myPid + "/cmdline"));
            String line = processReader.readLine();
            if (!TextUtils.isEmpty(line)){

                processName = line.trim();
            } else {
                processName = line;
            }

        }catch (Throwable e){
            e.printStackTrace();
        }finally {
            if(processReader!=null){
                try {
                    processReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Only the main process (or an unknown one) uploads crash reports
        boolean shouldInit = (processName == null) || processName.equals(packageName);

        CrashReport.UserStrategy strategy = new  CrashReport.UserStrategy(context);
        // Upload is on only when shouldInit holds: true for a process named exactly like the
        // package, false for one named packageName + ":sync".
        strategy.setUploadProcess(shouldInit);
        CrashReport.initCrashReport(context, detectId, false, strategy);
    }

    /**
     * SDK初始化
     */
    public static void initSdk(Context context, boolean enable){
        // Double-checked locking on the class creates the prefs once, so later calls keep the
        // first context and enable flag.
        if(ScanSettingsPrefs.instance==null){
            synchronized (ScanSettingsPrefs.class){
                if(ScanSettingsPrefs.instance==null){
                    ScanSettingsPrefs.instance = new ScanSettingsPrefs(context.getApplicationContext(), enable);
                }
            }
        }
        ZLogger.v(String.format("%s:%s:%s", "com.realsil.sdk", "rtk-support", "1.3.10")); // to check version info

        // WriteLog is installed only while no instance exists, so repeated calls don't reinstall
        // it.
        if(WriteLog.getInstance()==null){
            WriteLog.install(context);
        }
        // Unlike the prefs, the holder is replaced on every call.
        AppContextHolder.instance = new AppContextHolder(context.getApplicationContext());
    }

    public static boolean isDeviceRooted() {
        String buildTags = android.os.Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        try {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return true;
            }
        } catch (Exception ignored) {

        }

        // Short-circuit order stops at the first lookup that prints a path; each attempt spawns
        // its own process.
        return runCommandHasOutput("/system/xbin/which su")
                || runCommandHasOutput("/system/bin/which su")
                || runCommandHasOutput("which su")
                || runCommandHasOutput("busybox which su");
    }
}
