/*
 * Observer that forwards events to caller-supplied callbacks and keeps its upstream Disposable in
 * its own atomic reference. The reference starts as null, takes the first upstream in onSubscribe,
 * and becomes DISPOSED on dispose, onError or onComplete. Once it is DISPOSED, onNext and
 * onComplete are ignored and later errors go to reportError. A throwing callback is passed to
 * throwIfFatal and then routed to onError or to reportError.
 */
package app.rx.observer;

import app.disposable.Disposable;
import app.func.Action;
import app.func.Consumer;
import app.observer.Observer;
import app.rx.disposable.DisposedDisposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.ProtocolViolationException;

import java.util.concurrent.atomic.AtomicReference;

import app.util.HrpCommandBuilder;

public final class CallbackObserver<T>
        extends AtomicReference<Disposable>
        implements Observer<T>, Disposable {

    private static final long serialVersionUID = -7251123623727029452L;

    public final Consumer<? super T> onNext;
    public final Consumer<? super Throwable> onError;
    public final Action onComplete;
    public final Consumer<? super Disposable> onSubscribe;

    public CallbackObserver(
            Consumer<? super T> onNext,
            Consumer<? super Throwable> onError,
            Action onComplete,
            Consumer<? super Disposable> onSubscribe) {
        this.onNext = onNext;
        this.onError = onError;
        this.onComplete = onComplete;
        this.onSubscribe = onSubscribe;
    }

    @Override
    public void dispose() {
        // The plain read skips the getAndSet when already disposed. With getAndSet, only one
        // concurrent caller gets the old upstream to dispose. A null upstream means dispose ran
        // before onSubscribe.
        Disposable target = get();
        if (target != DisposedDisposable.DISPOSED) {
            Disposable d = getAndSet(DisposedDisposable.DISPOSED);
            if (d != DisposedDisposable.DISPOSED) {
                if (d != null) {
                    d.dispose();
                }
            }
        }
    }

    public boolean isDisposed() {
        return get() == DisposedDisposable.DISPOSED;
    }

    @Override
    public void onNext(T t) {
        if (!isDisposed()) {
            try {
                onNext.accept(t);
            } catch (Throwable e) {
                HrpCommandBuilder.throwIfFatal(e);
                get().dispose();
                onError(e);
            }
        }
    }

    @Override
    public void onSubscribe(Disposable s) {
        // Only the first upstream is kept, and only the first call runs the onSubscribe callback.
        // Any later call finds the reference non-null.
        if (compareAndSet(null, s)) {
            try {
                onSubscribe.accept(this);
            } catch (Throwable e) {
                HrpCommandBuilder.throwIfFatal(e);
                s.dispose();
                onError(e);
            }
        } else {
            s.dispose();
            // An extra upstream that arrives after dispose is dropped quietly. One that arrives
            // while still active is also reported as a protocol violation.
            if (get() != DisposedDisposable.DISPOSED) {
                HrpCommandBuilder.reportError(new ProtocolViolationException("Disposable already set!"));
            }
        }
    }

    @Override
    public void onError(Throwable t) {
        if (!isDisposed()) {
            // The observer is marked before the callback runs, so events that arrive during or
            // after it are dropped. The upstream itself is not disposed here.
            lazySet(DisposedDisposable.DISPOSED);
            try {
                onError.accept(t);
            } catch (Throwable e) {
                HrpCommandBuilder.throwIfFatal(e);
                // Both the original error and the callback's own failure are kept in one
                // CompositeException.
                HrpCommandBuilder.reportError(new CompositeException(t, e));
            }
        } else {
            HrpCommandBuilder.reportError(t);
        }
    }

    @Override
    public void onComplete() {
        if (!isDisposed()) {
            lazySet(DisposedDisposable.DISPOSED);
            try {
                onComplete.run();
            } catch (Throwable e) {
                HrpCommandBuilder.throwIfFatal(e);
                HrpCommandBuilder.reportError(e);
            }
        }
    }
}
