/*
 * Singleton of the number-only edit-text binder, under its own type.
 */
package common;

public final class PairTimeBinder extends PressureTimesBinder {
    public static final PairTimeBinder INSTANCE = new PairTimeBinder();
}
