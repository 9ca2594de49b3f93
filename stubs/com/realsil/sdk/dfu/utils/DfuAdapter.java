// Stand-in for the vendor SDK class com.realsil.sdk.dfu.utils.DfuAdapter (absent), written from its callers: the
// connection to one DFU target and the run on it. The targets are devices; the stand-in acts one out (DfuTarget) and
// runs the transfer through BaseDfuTask. Callbacks come from background threads.
package com.realsil.sdk.dfu.utils;

import android.content.Context;
import android.text.TextUtils;

import com.realsil.sdk.dfu.image.pack.SubFileInfo;
import com.realsil.sdk.dfu.internal.base.BaseDfuTask;
import com.realsil.sdk.dfu.internal.base.DfuTarget;
import com.realsil.sdk.dfu.internal.base.DfuThreadCallback;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.FileTypeInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.model.OtaModeInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.params.QcConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one target, one run and a callback list, and reports each change to every registered
 * callback from background threads. connectDevice refuses an empty or unreachable address and
 * unlinks any other target. It then reports 257, and on its own thread waits 100 ms, links,
 * reports 512, reads the device info and reports 527. A link that fails reports 4097.
 * startOtaProcedure runs a BaseDfuTask that forwards state, progress and errors. A success that
 * leaves the target unlinked reports 4097 and arms connectBack, which relinks reporting 512, 2063
 * and 527, or reports 2062 when the target is unreachable.
 */
public abstract class DfuAdapter {
    public static final int STATE_INIT = 0;
    public static final int STATE_CONNECTING = 257;
    public static final int STATE_CONNECTED = 512;
    public static final int STATE_READY = 527;
    public static final int STATE_DISCONNECTED = 4097;
    public static final int STATE_DISCONNECTED_LOCAL = 4098;

    /** onError types: 0 the link to the target, 1 the DFU run itself. */
    public static final int ERROR_TYPE_CONNECTION = 0;
    public static final int ERROR_TYPE_DFU = 1;

    /** Time the acted-out target takes to set up a link. */
    private static final long LINK_SETUP_MS = 100;

    public static abstract class DfuHelperCallback {
        public void onStateChanged(int state) {
        }

        public void onProcessStateChanged(int state, Throughput throughput) {
        }

        public void onProgressChanged(DfuProgressInfo progressInfo) {
        }

        public void onError(int type, int code) {
        }
    }

    protected final Context mContext;
    protected final List<DfuHelperCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private volatile int mState = STATE_INIT;
    private volatile OtaDeviceInfo mOtaDeviceInfo;
    private volatile DfuTarget mTarget;
    private volatile BaseDfuTask mTask;
    private volatile boolean connectBackPending;

    protected DfuAdapter(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The acted-out target at this address. */
    protected abstract DfuTarget getTarget(String address);

    public static List<FileTypeInfo> getSupportedFileContents(BinInfo binInfo) {
        ArrayList<FileTypeInfo> list = new ArrayList<>();
        if (binInfo != null && binInfo.supportSubFileInfos != null) {
            for (SubFileInfo sub : binInfo.supportSubFileInfos) {
                FileTypeInfo type = new FileTypeInfo(sub.bitNumber, "Image " + sub.bitNumber);
                type.setSelected(true);
                list.add(type);
            }
        }
        return list;
    }

    public boolean initialize() {
        return true;
    }

    public boolean initialize(DfuHelperCallback callback) {
        addDfuHelperCallback(callback);
        return initialize();
    }

    public void addDfuHelperCallback(DfuHelperCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) mCallbacks.add(callback);
    }

    public void removeDfuHelperCallback(DfuHelperCallback callback) {
        mCallbacks.remove(callback);
    }

    // ---- connection ----

    public boolean connectDevice(ConnectParams params) {
        return params != null && connectDevice(params.getAddress());
    }

    public boolean connectDevice(String address, boolean unused) {
        return connectDevice(address);
    }

    /** @param reconnectTimes further attempts the acted-out link needs none of */
    public boolean connectDevice(String address, boolean unused, int reconnectTimes) {
        return connectDevice(address);
    }

    /** Starts connecting: reports 257, then 527 once the target's info is read. False when it can't be reached. */
    public boolean connectDevice(final String address) {
        if (TextUtils.isEmpty(address)) return false;
        final DfuTarget target = getTarget(address);
        if (!target.isReachable(mContext)) return false;
        if (mTarget != null && mTarget != target) mTarget.unlink();
        mTarget = target;
        setState(STATE_CONNECTING);
        new Thread("dfu-connect") {
            @Override
            public void run() {
                linkTarget(target, STATE_READY);
            }
        }.start();
        return true;
    }

    private void linkTarget(DfuTarget target, int readyState) {
        try {
            Thread.sleep(LINK_SETUP_MS);
        } catch (InterruptedException ignored) {
        }
        if (target != mTarget) return;
        if (!target.link(mContext)) {
            setState(STATE_DISCONNECTED);
            return;
        }
        setState(STATE_CONNECTED);
        mOtaDeviceInfo = target.readInfo();
        if (readyState != STATE_READY) notifyState(readyState);
        setState(STATE_READY);
    }

    /** Hid and Headset: reconnects the target after it reset to run a new image. False if none is pending. */
    public boolean connectBack() {
        final DfuTarget target = mTarget;
        if (!connectBackPending || target == null) return false;
        connectBackPending = false;
        new Thread("dfu-connect-back") {
            @Override
            public void run() {
                if (target.isReachable(mContext)) {
                    linkTarget(target, 2063);
                } else {
                    notifyState(2062);
                }
            }
        }.start();
        return true;
    }

    public void disconnect() {
        DfuTarget target = mTarget;
        abort();
        if (target != null) {
            target.unlink();
            mTarget = null;
            if (mState != STATE_INIT && mState != STATE_DISCONNECTED) setState(STATE_DISCONNECTED_LOCAL);
        }
    }

    /** Releases the target and the callbacks handed to initialize (their screen is gone). */
    public void close() {
        disconnect();
        mCallbacks.clear();
        mOtaDeviceInfo = null;
        mState = STATE_INIT;
    }

    // ---- DFU run ----

    public boolean startOtaProcedure(DfuConfig config) {
        return startOtaProcedure(mOtaDeviceInfo, config, null, true);
    }

    public boolean startOtaProcedure(DfuConfig config, boolean unused) {
        return startOtaProcedure(mOtaDeviceInfo, config, null, true);
    }

    /** Starts the run on a worker thread; false when one is running or the config names no target. */
    public boolean startOtaProcedure(OtaDeviceInfo deviceInfo, DfuConfig config, QcConfig qcConfig, boolean unused) {
        if (config == null || !isIdle()) return false;
        String address = !TextUtils.isEmpty(config.getAddress()) ? config.getAddress() : mTarget != null ? mTarget.address : null;
        if (TextUtils.isEmpty(address)) return false;
        final DfuTarget target = getTarget(address);
        mTarget = target;
        connectBackPending = false;
        BaseDfuTask task = new BaseDfuTask(mContext, config, target, new DfuThreadCallback() {
            @Override
            public void onStateChanged(int state, Throughput throughput) {
                for (DfuHelperCallback cb : mCallbacks) cb.onProcessStateChanged(state, throughput);
                if (state == BaseDfuTask.STATE_SUCCESS && !target.isLinked(mContext)) {
                    // The target resets to run the new image.
                    connectBackPending = true;
                    mOtaDeviceInfo = null;
                    setState(STATE_DISCONNECTED);
                }
            }

            @Override
            public void onProgressChanged(DfuProgressInfo progressInfo) {
                dispatchProgress(progressInfo);
            }

            @Override
            public void onError(int error) {
                boolean link = error == BaseDfuTask.ERROR_CONNECTION_LOST || error == BaseDfuTask.ERROR_TARGET_UNREACHABLE;
                for (DfuHelperCallback cb : mCallbacks) cb.onError(link ? ERROR_TYPE_CONNECTION : ERROR_TYPE_DFU, error);
                if (link) setState(STATE_DISCONNECTED);
            }
        });
        mTask = task;
        task.start();
        return true;
    }

    protected void dispatchProgress(DfuProgressInfo progressInfo) {
        for (DfuHelperCallback cb : mCallbacks) cb.onProgressChanged(progressInfo);
    }

    public boolean abort() {
        BaseDfuTask task = mTask;
        if (task == null || !task.isRunning()) return false;
        task.abort();
        return true;
    }

    public void activeImage(boolean active) {
        BaseDfuTask task = mTask;
        if (task != null) task.activeImage(active);
    }

    public boolean isIdle() {
        BaseDfuTask task = mTask;
        return task == null || !task.isRunning();
    }

    /** The process state of the current (or last) run; 0 before any. */
    public int getCurrentOtaState() {
        BaseDfuTask task = mTask;
        return task == null ? 0 : task.getOtaState();
    }

    public int getState() {
        return mState;
    }

    public OtaDeviceInfo getOtaDeviceInfo() {
        return mOtaDeviceInfo;
    }

    // ---- work modes ----

    public List<OtaModeInfo> getSupportedModes() {
        ArrayList<OtaModeInfo> modes = new ArrayList<>();
        modes.add(new OtaModeInfo(0));
        modes.add(new OtaModeInfo(16));
        return modes;
    }

    /** The supported mode with this value, or null. */
    public OtaModeInfo getPriorityWorkMode(int mode) {
        for (OtaModeInfo m : getSupportedModes()) {
            if (m.getWorkmode() == mode) return m;
        }
        return null;
    }

    public OtaModeInfo getPriorityWorkMode() {
        return getSupportedModes().get(0);
    }

    // ---- callbacks ----

    private void setState(int state) {
        mState = state;
        notifyState(state);
    }

    private void notifyState(int state) {
        for (DfuHelperCallback cb : mCallbacks) cb.onStateChanged(state);
    }
}
