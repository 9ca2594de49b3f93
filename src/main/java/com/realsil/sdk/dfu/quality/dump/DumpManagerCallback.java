package com.realsil.sdk.dfu.quality.dump;

/**
 * All methods are empty by default, so only the needed ones have to be overridden.
 */
public abstract class DumpManagerCallback {

    /**
     * {@link DumpManager#STATE_IDLE}
     * {@link DumpManager#STATE_COMPLETED}
     * {@link DumpManager#STATE_CONNECTED}
     * {@link DumpManager#STATE_PREPARED}
     * {@link DumpManager#STATE_CONNECTING}
     * {@link DumpManager#STATE_GET_LE_NAME}
     * {@link DumpManager#STATE_GET_LEGACY_NAME}
     * {@link DumpManager#STATE_GET_BD_ADDR}
     * {@link DumpManager#STATE_GET_FW_VERSION}
     * {@link DumpManager#STATE_GET_SUPPORT_DUMP_MASK}
     * {@link DumpManager#STATE_GET_PACKAGE_ID}
     * {@link DumpManager#STATE_DUMP_INITIALIZE}
     * {@link DumpManager#STATE_DUMP_PROCESSING}
     * {@link DumpManager#STATE_DUMP_PENDING_CANCEL}
     * {@link DumpManager#STATE_DUMP_CANCELED}
     * {@link DumpManager#STATE_DUMP_COMPLETED}
     */
    public void onStateChanged(int state) {

    }
    /**
     * Called after each chunk is counted, on the transport callback thread.
     */
    public void onDumpProgressUpdate(DumpProgressInfo progressInfo) {

    }
    public void onError(int errorCode) {

    }
}
