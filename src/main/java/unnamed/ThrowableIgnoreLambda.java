package unnamed;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Both kinds behave the same way. The argument must be a Throwable, which is passed to Intrinsics.checkNotNullParameter and
 * then dropped; the result is always null.
 */
public final class ThrowableIgnoreLambda extends Lambda<Object> implements Function1<Object, Object> {
    public final int kind;

    public ThrowableIgnoreLambda(int kind) {
        super(1);
        this.kind = kind;
    }

    public static final ThrowableIgnoreLambda zeroInstance = new ThrowableIgnoreLambda(0);
    public static final ThrowableIgnoreLambda oneInstance = new ThrowableIgnoreLambda(1);

    @Override
    public final Object invoke(Object obj) {
        switch (kind) {
            case 0: {
                Intrinsics.checkNotNullParameter((Throwable) obj, "it");
                return null;
            }
            case 1: {
                Intrinsics.checkNotNullParameter((Throwable) obj, "it");
                return null;
            }
            default: {
                // Any kind other than 0 or 1 throws NullPointerException.
                throw null;
            }
        }
    }
}
