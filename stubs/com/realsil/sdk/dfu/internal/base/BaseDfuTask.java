// Stand-in for the vendor SDK class com.realsil.sdk.dfu.internal.base.BaseDfuTask (absent), written from its callers:
// one DFU run on its own thread. It loads the configured file, sends it to the target in chunks of the MTU size,
// reports progress from the bytes sent, waits for the activate decision when the config asks for it, and reports
// success (258) or an error code. The DFU adapters and DfuThreadFactory both run their transfers through it.
package com.realsil.sdk.dfu.internal.base;

import android.content.Context;

import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.image.FirmwareLoaderX;
import com.realsil.sdk.dfu.image.LoadParams;
import com.realsil.sdk.dfu.image.stream.BaseBinInputStream;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.Throughput;

import java.io.IOException;

public class BaseDfuTask extends Thread {
    public static final int STATE_PREPARE = 514;
    public static final int STATE_SENDING = 521;
    public static final int STATE_PENDING_ACTIVE_IMAGE = 523;
    public static final int STATE_ACTIVE_IMAGE = 524;
    public static final int STATE_SUCCESS = 258;
    /** getOtaState() after a run ended with an error or abort (not reported as a process state). */
    public static final int STATE_ABORTED = 259;

    /** Link lost during the run. */
    public static final int ERROR_CONNECTION_LOST = 256;
    /** The target could not be reached when the run started. */
    public static final int ERROR_TARGET_UNREACHABLE = 265;
    /** The run was aborted. */
    public static final int ERROR_ABORTED = 0x0301;
    /** The target did not receive the whole image. */
    public static final int ERROR_IMAGE_INCOMPLETE = 0x0302;

    /** Pause between two chunks: the pace of the acted-out link. */
    private static final long CHUNK_INTERVAL_MS = 2;

    private final Context context;
    private final DfuConfig config;
    private final DfuTarget target;
    private final DfuThreadCallback callback;
    private final Object lock = new Object();
    private volatile boolean aborted;
    private volatile int state;
    private Boolean activeDecision;

    public BaseDfuTask(Context context, DfuConfig config, DfuTarget target, DfuThreadCallback callback) {
        this.context = context;
        this.config = config;
        this.target = target;
        this.callback = callback;
    }

    public int getOtaState() {
        return state;
    }

    public boolean isRunning() {
        return isAlive() && state != STATE_SUCCESS && state != STATE_ABORTED;
    }

    public void abort() {
        aborted = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void onDestroy() {
        abort();
        interrupt();
    }

    /** The decision the run waits for in state 523: true activates the new image. */
    public void activeImage(boolean active) {
        synchronized (lock) {
            activeDecision = active;
            lock.notifyAll();
        }
    }

    private void setState(int s, Throughput throughput) {
        state = s;
        if (callback != null) callback.onStateChanged(s, throughput);
    }

    @Override
    public void run() {
        int error = transfer();
        if (error != 0) {
            state = STATE_ABORTED;
            if (callback != null) callback.onError(error);
        }
    }

    private int transfer() {
        Throughput throughput = new Throughput(System.currentTimeMillis());
        setState(STATE_PREPARE, throughput);
        if (!target.isLinked(context) && !target.link(context)) return ERROR_TARGET_UNREACHABLE;
        BinInfo info;
        try {
            info = FirmwareLoaderX.loadImageBinInfo(new LoadParams.Builder().with(context)
                    .setFilePath(config.getFilePath()).setFileSuffix(config.getFileSuffix())
                    .fileLocation(config.getFileLocation()).build());
        } catch (DfuException e) {
            return e.getErrorNumber();
        }
        if (info.status != BinInfo.STATUS_OK) return info.status;

        int mtu = config.getPrimaryMtuSize() > 0 ? config.getPrimaryMtuSize() : 20;
        try (BaseBinInputStream in = info.getSingleBinInputStream()) {
            int total = in.getImageSize();
            target.beginImage(total);
            setState(STATE_SENDING, throughput);
            byte[] chunk = new byte[mtu];
            int sent = 0;
            while (sent < total) {
                if (aborted) return ERROR_ABORTED;
                if (!target.isLinked(context)) return ERROR_CONNECTION_LOST;
                int n = in.read(chunk, 0, Math.min(mtu, total - sent));
                if (n < 0) break;
                target.write(chunk, n);
                sent += n;
                throughput.update(sent);
                if (callback != null) callback.onProgressChanged(new DfuProgressInfo(0, 1, sent, total, total));
                Thread.sleep(CHUNK_INTERVAL_MS);
            }
        } catch (IOException e) {
            return DfuException.ERROR_FILE_READ;
        } catch (InterruptedException e) {
            return ERROR_ABORTED;
        }

        boolean activate = true;
        if (!config.isAutomaticActiveEnabled()) {
            setState(STATE_PENDING_ACTIVE_IMAGE, throughput);
            synchronized (lock) {
                while (activeDecision == null && !aborted) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return ERROR_ABORTED;
                    }
                }
                if (aborted) return ERROR_ABORTED;
                activate = activeDecision;
            }
        }
        setState(STATE_ACTIVE_IMAGE, throughput);
        if (!target.endImage(activate)) return ERROR_IMAGE_INCOMPLETE;
        setState(STATE_SUCCESS, throughput);
        return 0;
    }
}
