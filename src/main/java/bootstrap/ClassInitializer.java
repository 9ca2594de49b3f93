package bootstrap;

/**
 * Run from the static initializers of the support screens; they need no set-up here.
 */
public final class ClassInitializer {
    private ClassInitializer() {
    }

    public static void initialize() {
    }
}
