/*
 * Sets up logging and the vendor SDKs when the app process starts. onCreate first installs file
 * logging and the core SDK, with debug settings read from ScanSettingsPrefs. It then looks up the
 * running process name, so the DFU, crash reporting, DfuSdk singleton, settings and quality SDKs
 * are initialized only in the main process. It ends by sorting a small StreamPriority list and
 * logging the order before and after.
 */
package com.realsil.ota

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import com.realsil.sdk.core.RtkConfigure
import com.realsil.sdk.core.RtkCore
import com.realsil.sdk.core.logger.WriteLog
import com.realsil.sdk.core.logger.ZLogger
import com.realsil.sdk.dfu.RtkDfu
import com.realsil.sdk.dfu.quality.DfuQualitySDK
import com.realsil.sdk.dfu.support.settings.SettingsHelper
import com.realsil.sdk.support.RealtekApplication
import java.util.Collections
import java.util.Locale
import ota.OtaFormatTest
import sdk.DfuSdk
import settings.ScanSettingsPrefs
import app.res.SdkBootstrap

class OtaApplication : RealtekApplication() {

    override fun onCreate() {
        super.onCreate()
        WriteLog.install(this, "OTA", 7)
        // The same prefs singleton supplies this debug flag, which is reused below for the DFU and
        // quality SDKs, and the global log level.
        val debugEnabled = ScanSettingsPrefs.getInstance()!!.isDebugEnabled
        RtkCore.initialize(
            this,
            RtkConfigure.Builder()
                .debugEnabled(debugEnabled)
                .printLog(true)
                .logTag("OTA")
                .globalLogLevel(ScanSettingsPrefs.getInstance()!!.debugLogLevel)
                .build()
        )
        if ("qc" == "customer") {
            RtkCore.VDBG = true
        }

        // The SDKs are initialized only in the main process.
        val pid = Process.myPid()
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // runningAppProcesses can be null, and a process missing from it also leaves processName
        // null, which skips all main-process setup.
        val processName = am.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
        if (processName != null && processName == packageName) {
            RtkDfu.initialize(this, debugEnabled)
            SdkBootstrap.initCrashReport(this, "customerExamplePhone", "YOUR_APP_ID")
            // Double-checked locking on the DfuSdk class: only the first caller that finds
            // instance null creates it, and the outer check avoids taking the lock once it is set.
            if (DfuSdk.instance == null) {
                synchronized(DfuSdk::class.java) {
                    if (DfuSdk.instance == null) {
                        DfuSdk.instance = DfuSdk(applicationContext)
                    }
                }
            }
            SettingsHelper.initialize(this)
            DfuQualitySDK.initialize(this)
            DfuQualitySDK.setDBG(debugEnabled)
            ZLogger.d(
                String.format(
                    Locale.US,
                    "{\nAPPLICATION_ID=%s\nVERSION=%s-%d\nDEBUG=%b\nBUILD_TYPE=%s\nFLAVOR=%s\n}",
                    "com.realsil.ota",
                    "3.2.24-customer",
                    366,
                    false,
                    "release",
                    "customerExamplePhone"
                )
            )
        }
        if ("qc" == "customer") {
            val formatTest = OtaFormatTest()
            formatTest.runAllChecks(this)
        }

        // Logs 1, 3, 2, 5 before sorting and 1, 2, 3, 5 after, because the comparator orders by
        // ascending priority.
        val streamList: MutableList<StreamPriority> = ArrayList()
        streamList.add(StreamPriority(1))
        streamList.add(StreamPriority(3))
        streamList.add(StreamPriority(2))
        streamList.add(StreamPriority(5))
        for (stream in streamList) {
            ZLogger.v("pre: " + stream.priority)
        }
        Collections.sort(streamList, StreamPriorityComparator())
        for (stream in streamList) {
            ZLogger.v("after: " + stream.priority)
        }
    }

    class StreamPriority(var priority: Int)
    class StreamPriorityComparator : Comparator<StreamPriority> {
        override fun compare(stream1: StreamPriority, stream2: StreamPriority): Int {
            // The result is negative when stream1 has the lower priority, so lower values sort
            // first. For 3 and 2 it returns 1, placing 2 before 3.
            return stream1.priority - stream2.priority
        }
    }
}
