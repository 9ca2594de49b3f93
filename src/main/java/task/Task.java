package task;

/**
 * Base type of the app's background tasks.
 */
public abstract class Task {
}
