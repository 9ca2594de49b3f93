// Stand-in for the vendor SDK class com.realsil.sdk.core.base.BaseThread (absent), written from its callers:
// a thread with a blocking work queue and a cancel flag.
package com.realsil.sdk.core.base;

import java.util.concurrent.LinkedBlockingQueue;

public abstract class BaseThread<T> extends Thread {
    private final LinkedBlockingQueue<T> queue = new LinkedBlockingQueue<>();
    private volatile boolean canceled;

    public void addQueue(T item) {
        if (item != null) queue.offer(item);
    }

    /** Blocks until an item arrives; null once the thread is interrupted. */
    public T take() {
        try {
            return queue.take();
        } catch (InterruptedException e) {
            interrupt();
            return null;
        }
    }

    public void clearQueue() {
        queue.clear();
    }

    public void cancel(boolean cancel) {
        this.canceled = cancel;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
