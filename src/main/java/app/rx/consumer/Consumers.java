/*
 * Holds one shared no-op consumer. Observable.subscribe passes it as the onSubscribe callback of
 * CallbackObserver, so subscribing does no extra work.
 */
package app.rx.consumer;

import app.func.Consumer;

public final class Consumers {

    public static final Consumer<Object> emptyConsumer = new EmptyConsumer();

    public static final class EmptyConsumer implements Consumer<Object> {
        EmptyConsumer() {
        }

        @Override
        public void accept(Object t) {
            // empty
        }

        @Override
        public String toString() {
            return "EmptyConsumer";
        }
    }
}
