/*
 * Single-constant sentinel. CallbackObserver uses its identity to mark itself terminated.
 */
package app.rx.disposable;

import app.disposable.Disposable;

public enum DisposedDisposable implements Disposable {

    DISPOSED;

    // never dispose
    @Override
    public void dispose() {
    }
}
