/*
 * Hot subject that relays each event to every subscriber present when the event arrives.
 * Subscribers live in a copy-on-write array behind an AtomicReference. add and remove build a new
 * array and retry compareAndSet until it succeeds, while the event methods iterate whatever
 * snapshot they read. onError and onComplete swap in EMPTY, and after that new subscribers at once
 * receive the stored error or a completion.
 */
package app.rx.subject;

import app.disposable.Disposable;
import app.observer.Observer;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.util.HrpCommandBuilder;

public final class PublishSubject<T> extends Observable<T> {

    // EMPTY marks the terminated state; TERMINATED is the initial state without subscribers
    public static final InnerSubscriber[] EMPTY = new InnerSubscriber[0];

    public static final InnerSubscriber[] TERMINATED = new InnerSubscriber[0];

    /**
     * EMPTY and TERMINATED are both zero-length, so the code tells them apart by reference with
     * ==, never by length.
     */
    public final AtomicReference<InnerSubscriber<T>[]> subscribers;

    /**
     * Set only by onError, before the swap to EMPTY, so that subscribeActual can replay it to late
     * subscribers. Null at that point means the subject completed.
     */
    public Throwable error;

    /**
     * Constructs a PublishSubject.
     */
    public PublishSubject() {
        this.subscribers = new AtomicReference<InnerSubscriber<T>[]>(TERMINATED);
    }

    @Override
    public void onSubscribe(Disposable d) {
        // Once the subject has terminated, an incoming upstream is disposed at once. Otherwise it
        // is left alone.
        if (subscribers.get() == EMPTY) {
            d.dispose();
        }
    }

    @Override
    public void onNext(T t) {
        Objects.requireNonNull(t, "onNext called with null. Null values are generally not allowed in 2.x operators and sources.");

        for (InnerSubscriber<T> inner : subscribers.get()) {
            if (!inner.get()) {
                inner.downstream.onNext(t);
            }
        }
    }

    @Override
    public void onError(Throwable t) {
        Objects.requireNonNull(t, "onError called with null. Null values are generally not allowed in 2.x operators and sources.");

        if (subscribers.get() == EMPTY) {
            HrpCommandBuilder.reportError(t);
            return;
        }

        error = t;

        // getAndSet swaps the array atomically, so this call visits each old subscriber once. For
        // subscribers already disposed, the error goes to reportError instead.
        for (InnerSubscriber<T> inner : subscribers.getAndSet(EMPTY)) {
            if (inner.get()) {
                HrpCommandBuilder.reportError(t);
            } else {
                inner.downstream.onError(t);
            }
        }
    }

    @Override
    public void onComplete() {
        if (subscribers.get() == EMPTY) {
            return;
        }
        for (InnerSubscriber<T> inner : subscribers.getAndSet(EMPTY)) {
            if (!inner.get()) {
                inner.downstream.onComplete();
            }
        }
    }

    @Override
    public void subscribeActual(Observer<? super T> t) {
        InnerSubscriber<T> inner = new InnerSubscriber<T>(t, this);
        // onSubscribe runs before add, so the observer may dispose during it. That remove finds
        // nothing, and the check after add removes the subscriber.
        t.onSubscribe(inner);
        if (add(inner)) {
            // if cancellation happened while a successful add
            if (inner.get()) {
                remove(inner);
            }
        } else {
            // add fails only after termination, and error tells which terminal event to replay.
            Throwable ex = error;
            if (ex != null) {
                t.onError(ex);
            } else {
                t.onComplete();
            }
        }
    }

    boolean add(InnerSubscriber<T> inner) {
        for (; ; ) {
            InnerSubscriber<T>[] a = subscribers.get();
            if (a == EMPTY) {
                return false;
            }

            int len = a.length;

            @SuppressWarnings("unchecked")
            InnerSubscriber<T>[] b = new InnerSubscriber[len + 1];
            System.arraycopy(a, 0, b, 0, len);
            b[len] = inner;

            if (subscribers.compareAndSet(a, b)) {
                return true;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void remove(InnerSubscriber<T> inner) {
        for (; ; ) {
            InnerSubscriber<T>[] a = subscribers.get();
            if (a == EMPTY || a == TERMINATED) {
                return;
            }

            int len = a.length;
            int j = -1;

            for (int i = 0; i < len; i++) {
                if (a[i] == inner) {
                    j = i;
                    break;
                }
            }

            if (j < 0) {
                return;
            }

            InnerSubscriber<T>[] b;

            // Removing the last subscriber returns to the TERMINATED sentinel instead of
            // allocating an empty array, which keeps the identity checks working.
            if (len == 1) {
                b = TERMINATED;
            } else {
                b = new InnerSubscriber[len - 1];

                // Example: removing y from [x, y, z] gives j = 1. x is copied, then z goes into
                // slot 1, giving [x, z].
                System.arraycopy(a, 0, b, 0, j);
                System.arraycopy(a, j + 1, b, j, len - j - 1);
            }

            if (subscribers.compareAndSet(a, b)) {
                return;
            }
        }
    }

    /**
     * Per-subscriber handle whose boolean becomes true on dispose. compareAndSet lets only the
     * first dispose call remove it from the parent.
     */
    public static final class InnerSubscriber<T> extends AtomicBoolean implements Disposable {
        /**
         * The generated serialVersion UID.
         */
        private static final long serialVersionUID = 3562861878281475070L;

        public final Observer<? super T> downstream;

        public final PublishSubject<T> parent;

        public InnerSubscriber(Observer<? super T> downstream, PublishSubject<T> parent) {
            this.downstream = downstream;
            this.parent = parent;
        }

        @Override
        public void dispose() {
            if (compareAndSet(false, true)) {
                parent.remove(this);
            }
        }
    }
}
