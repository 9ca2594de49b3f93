/*
 * Base class for subjects. subscribe wraps the three callbacks in a CallbackObserver with a no-op
 * onSubscribe, hands it to the subclass's subscribeActual and returns it as the Disposable.
 */
package app.rx.subject;

import app.disposable.Disposable;
import app.func.Action;
import app.func.Consumer;
import app.observer.Observer;
import app.rx.consumer.Consumers;
import app.rx.observer.CallbackObserver;

import app.util.HrpCommandBuilder;

public abstract class Observable<T> implements Observer<T> {

    public final Disposable subscribe(Consumer<? super T> onNext, Consumer<? super Throwable> onError,
                                      Action onComplete) {
        CallbackObserver<T> ls = new CallbackObserver<T>(onNext, onError, onComplete, Consumers.emptyConsumer);
        try {
            subscribeActual(ls);
            return ls;
        } catch (NullPointerException e) { // NOPMD
            throw e;
        } catch (Throwable e) {
            HrpCommandBuilder.throwIfFatal(e);
            HrpCommandBuilder.reportError(e);

            NullPointerException npe = new NullPointerException("Actually not, but can't throw other exceptions due to RS");
            npe.initCause(e);
            throw npe;
        }
    }

    public abstract void subscribeActual(Observer<? super T> observer);

}
