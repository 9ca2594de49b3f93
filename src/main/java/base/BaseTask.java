package base;

import app.collection.DefaultConstructorMarker;

import task.Task;

public abstract class BaseTask extends Task {
    public BaseTask() {}

    public BaseTask(DefaultConstructorMarker marker) {}
}
