package com.realsil.sdk.dfu.batch;

import android.content.Context;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.RtkDfu;
import com.realsil.sdk.dfu.factory.DfuThreadFactory;
import com.realsil.sdk.dfu.internal.base.BaseDfuTask;
import com.realsil.sdk.dfu.internal.base.DfuThreadCallback;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.Throughput;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * BatchDfuManager is a singleton class to manage the state of several Dfu processes
 */
public final class BatchDfuManager {
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * manager.
     */
    public static volatile BatchDfuManager instance;

    public Context mContext;

    public boolean debugEnabled = RtkDfu.DEBUG_ENABLE;
    public boolean verboseEnabled = RtkDfu.VDBG;
    public BatchDfuCallback mCallback;
    public List<BaseDfuTask> mTasks;

    public BatchDfuManager(Context context) {
        mContext = context;
    }

    /**
     * Returns the instance of the BatchDfuManager. The method is Thread save.
     *
     * @param context Application context
     * @return BatchDfuManager instance
     */
    public static BatchDfuManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BatchDfuManager.class) {
                if (instance == null) {
                    // Only the application context is kept, so the singleton never holds on to an
                    // activity. Once the instance exists, the context passed on later calls is
                    // ignored.
                    instance = new BatchDfuManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Aborts every task from the last start call. Returns true whenever that list is non-empty.
     */
    public boolean abort() {
        boolean hasRunningTask = false;
        if (mTasks != null && mTasks.size() > 0) {
            for (BaseDfuTask task : mTasks) {
                task.abort();
            }
            hasRunningTask = true;
        }

        return hasRunningTask;
    }

    /**
     * Release the resource used by the Dfu process
     *
     * @return true if there is a running Dfu task and false if not found
     */
    public boolean destroy() {
        boolean hasRunningTask = false;
        if (mTasks != null && mTasks.size() > 0) {
            for (BaseDfuTask task : mTasks) {
                task.abort();
                task.onDestroy();
            }
            hasRunningTask = true;
        }

        return hasRunningTask;
    }

    /**
     * Start the Dfu process
     *
     * @param dfuConfigs A container hold the configuration for the Dfu process
     * @param callback   The {@link BatchDfuCallback} that is used to monitor the state of the Dfu
     * @return true if the process starts and false if a valid parameters were not provided
     */
    public boolean start(List<DfuConfig> dfuConfigs, BatchDfuCallback callback) {
        if (dfuConfigs == null || dfuConfigs.size() <= 0) {
            ZLogger.w("dfuConfigs cannot be null or empty");
            return false;
        }
        // Replaces any earlier callback. Forwarders read it on each event, so tasks from a
        // previous start also report here.
        this.mCallback = callback;
        if (mTasks == null) {
            // Copy-on-write so abort and destroy can iterate the list while start is still adding
            // to it.
            this.mTasks = new CopyOnWriteArrayList<>();
        } else {
            // Clearing only forgets earlier tasks; it does not abort them.
            this.mTasks.clear();
        }
        for (DfuConfig dfuConfig : dfuConfigs) {
            // Each device gets its own thread and a forwarder bound to its address, so events can
            // be told apart. A null thread is skipped, and start still returns true.
            Thread task = DfuThreadFactory.createThread(mContext, dfuConfig, null, new CallbackForwarder(dfuConfig.getAddress()));
            if (task != null) {
                // the factory hands the dfu task back as a plain thread
                ((List) mTasks).add(task);
                task.start();
            }
        }
        return true;
    }

    public static BatchDfuCallback getCallback(BatchDfuManager manager) {
        return manager.mCallback;
    }

    /**
     * Turns per-thread events into batch events by adding the device address. The callback is
     * fetched on every event, so it may have been swapped or may be null.
     */
    public class CallbackForwarder extends DfuThreadCallback {
        public String address;

        public CallbackForwarder(String address) {
            this.address = address;
        }

        @Override
        public void onError(int error) {
            super.onError(error);
            if (getCallback(BatchDfuManager.this) != null) {
                getCallback(BatchDfuManager.this).onError(address, error);
            }
        }

        @Override
        public void onProgressChanged(DfuProgressInfo progressInfo) {
            super.onProgressChanged(progressInfo);
            if (getCallback(BatchDfuManager.this) != null) {
                getCallback(BatchDfuManager.this).onProgressChanged(address, progressInfo);
            }
        }

        @Override
        public void onStateChanged(int state, Throughput throughput) {
            super.onStateChanged(state, throughput);
            if (getCallback(BatchDfuManager.this) != null) {
                getCallback(BatchDfuManager.this).onStateChanged(address, state, throughput);
            }
        }
    }
}
