/*
 * A separate type holding its own instance of the number-only binder.
 */
package common;

public final class PowerOffTimeBinder extends PressureTimesBinder {
    public static final PowerOffTimeBinder INSTANCE = new PowerOffTimeBinder();
}
