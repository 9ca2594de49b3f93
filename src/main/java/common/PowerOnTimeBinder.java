/*
 * Another separate type with its own instance of the number-only binder.
 */
package common;

public final class PowerOnTimeBinder extends PressureTimesBinder {
    public static final PowerOnTimeBinder INSTANCE = new PowerOnTimeBinder();
}
