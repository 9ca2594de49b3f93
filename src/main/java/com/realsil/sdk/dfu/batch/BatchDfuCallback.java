package com.realsil.sdk.dfu.batch;

import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.Throughput;

/**
 * Listener for a batch update, one event stream per device. Every method has an empty body, so a
 * subclass overrides only the events it needs. Each event carries the address of the device it
 * concerns.
 */
public abstract class BatchDfuCallback {

    /**
     * Triggered when an error occurs
     *
     * @param address   remote device address
     * @param errorCode error code
     */
    public void onError(String address, int errorCode) {
    }

    /**
     * Triggered during dfu process when there is useful information from internal state
     *
     * @param address  remote device address
     * @param progress DfuProgressInfo which contains various information about the Dfu process
     */
    public void onProgressChanged(String address, DfuProgressInfo progress) {
    }

    /**
     * Reports the latest state in which the dfu process is in
     *
     * @param address    remote device address
     * @param state      dfu state
     * @param throughput dfu throughput
     */
    public void onStateChanged(String address, int state, Throughput throughput) {
    }
}
