package unnamed;

import g1.l_2;

/**
 * Both kinds behave the same way. The argument must be a Throwable, which is passed to h1.g.f and
 * then dropped; the result is always null.
 */
public final class ThrowableIgnoreLambda extends h1.h implements l_2 {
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
                h1.g.f((Throwable) obj, "it");
                return null;
            }
            case 1: {
                h1.g.f((Throwable) obj, "it");
                return null;
            }
            default: {
                // Any kind other than 0 or 1 throws NullPointerException.
                throw null;
            }
        }
    }
}
