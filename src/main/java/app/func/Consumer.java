/*
 * Callback taking one value, returning nothing, allowed to throw checked exceptions.
 */
package app.func;

public interface Consumer<T> {
    void accept(T t) throws Exception;
}
