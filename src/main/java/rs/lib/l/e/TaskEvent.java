/*
 * Sent by TaskItem on start and on finish, of type "task", naming the task.
 */
package rs.lib.l.e;

import rs.lib.l.b.Event;

public class TaskEvent extends Event {
    private final TaskItem task;

    public TaskEvent(TaskItem task) {
        super("task");
        this.task = task;
    }

    public TaskItem getTask() {
        return task;
    }
}
