package app.observer;

import app.disposable.Disposable;

/**
 * Receives the signals of an app.rx source: the subscription, each item, then an error or the
 * completion.
 */
public interface Observer<T> {
    void onSubscribe(Disposable d);

    void onNext(T t);

    void onError(Throwable e);

    void onComplete();
}
