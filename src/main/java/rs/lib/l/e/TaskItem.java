/*
 * Three flags track the lifecycle: running from start() until finish(), finished after that, and
 * cancelled when cancel() ends it. Subclasses do their work in doStart() and doCancel().
 */
package rs.lib.l.e;

import rs.lib.ServiceError;
import rs.lib.g.Signal;
import rs.lib.l.b.Event;

/**
 * The base task. start() dispatches onStartSignal and calls doStart(); the task then ends once,
 * through done(), errorFinish() or cancel(), which calls onFinishCallback and then dispatches
 * onFinishSignal.
 */
public class TaskItem {
    public interface Callback {
        void onFinish(TaskEvent e);
    }

    public final Signal<Event> onStartSignal = new Signal<>();
    public final Signal<Event> onFinishSignal = new Signal<>();
    public final Signal<Event> onProgressSignal = new Signal<>();
    public Callback onFinishCallback;
    private boolean myIsRunning;
    private boolean myIsFinished;
    private boolean myIsCancelled;
    private ServiceError myError;

    public void start() {
        // A task runs once: any second start() throws, even after it has finished.
        if (myIsRunning || myIsFinished) {
            throw new IllegalStateException("Task already started, " + this);
        }
        myIsRunning = true;
        onStartSignal.dispatch(new TaskEvent(this));
        // A start listener may have cancelled the task.
        if (myIsRunning) {
            doStart();
        }
    }

    protected void doStart() {
    }

    protected void doCancel() {
    }

    public void cancel() {
        // Cancelling a finished task changes nothing, so one that succeeded stays a success.
        if (myIsFinished) return;
        // Set before doCancel, so a finish reached inside doCancel still counts as cancelled.
        myIsCancelled = true;
        doCancel();
        // Cancelling an unstarted task finishes it, so start() then throws.
        finish();
    }

    public void done() {
        finish();
    }

    public void errorFinish(ServiceError error) {
        if (myIsFinished) return;
        myError = error;
        finish();
    }

    private void finish() {
        if (myIsFinished) return;
        // Cleared before the listeners run, so they see the task finished, not running.
        myIsRunning = false;
        myIsFinished = true;
        TaskEvent event = new TaskEvent(this);
        if (onFinishCallback != null) {
            onFinishCallback.onFinish(event);
        }
        onFinishSignal.dispatch(event);
    }

    public boolean isRunning() {
        return myIsRunning;
    }

    public boolean isFinished() {
        return myIsFinished;
    }

    public boolean isCancelled() {
        return myIsCancelled;
    }

    /**
     * Example: done() with no error gives true; errorFinish or cancel gives false, and so does a
     * task still running.
     */
    public boolean isSuccess() {
        return myIsFinished && !myIsCancelled && myError == null;
    }

    public ServiceError getError() {
        return myError;
    }
}
