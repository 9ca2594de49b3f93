/*
 * Callback with no input or result that may throw any checked exception.
 */
package app.func;

public interface Action {
    void run() throws Exception;
}
