/*
 * The link ends through done() alone, so it counts as a success even when the linked task failed
 * or was cancelled.
 */
package rs.lib.l.e;

import rs.lib.l.b.Event;
import rs.lib.l.b.EventListener;

/**
 * Stands for a task that was started elsewhere: it finishes when that task has.
 */
public class TaskLink extends TaskItem {
    private final TaskItem myTask;
    private final EventListener<Event> onTaskFinish = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            myTask.onFinishSignal.remove(this);
            done();
        }
    };

    public TaskLink(TaskItem task) {
        myTask = task;
    }

    public TaskItem getTask() {
        return myTask;
    }

    @Override
    protected void doStart() {
        // A finished task dispatches no more, so the link ends now.
        if (myTask.isFinished()) {
            done();
            return;
        }
        myTask.onFinishSignal.add(onTaskFinish);
    }

    @Override
    protected void doCancel() {
        // Only the subscription is dropped; the linked task goes on.
        myTask.onFinishSignal.remove(onTaskFinish);
    }
}
