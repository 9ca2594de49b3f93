/*
 * Holds a coroutine context together with a fixed number of slots and an index counter, all public
 * for callers to fill in.
 */
package app.util;

import java.util.Objects;

/**
 * Fixed-size array of slots bound to a context.
 */
public final class ContextBuffer {
    public final kotlin.coroutines.CoroutineContext context;
    public Object[] slots;
    public int index;

    public ContextBuffer(final kotlin.coroutines.CoroutineContext context, final int numTasks) {
        // A null context fails here with a NullPointerException whose message is "context".
        this.context = Objects.requireNonNull(context, "context");
        // numTasks fixes the number of slots; a negative value throws NegativeArraySizeException.
        slots = new Object[numTasks];
    }
}
