/*
 * Abstract Task base offering a no-argument constructor and one taking a DefaultConstructorMarker.
 */
package base;

import kotlin.jvm.internal.DefaultConstructorMarker;

import task.Task;

public abstract class BaseTask extends Task {
    public BaseTask() {}

    public BaseTask(DefaultConstructorMarker marker) {}
}
