/*
 * Each child's onFinishSignal calls childFinished through one shared listener; the parent ends by
 * done() once it is running and no child is unfinished, which a watcher never does.
 */
package rs.lib.l.e;

import java.util.ArrayList;
import java.util.List;

import rs.lib.l.b.Event;
import rs.lib.l.b.EventListener;

/**
 * A task that holds children. Starting it starts its own children, and it finishes once every
 * child has, linked ones included. A watcher only waits: whatever is added to it is linked, and
 * finished children are dropped.
 */
public class Task extends TaskItem {
    private final List<TaskItem> myChildren = new ArrayList<>();
    private boolean myIsWatcher;
    private String myLabel;
    private String myName;

    private final EventListener<Event> onChildFinish = e -> childFinished();

    public void add(TaskItem item) {
        add(item, myIsWatcher, null);
    }

    public void add(TaskItem item, boolean isLink, String name) {
        // Cancelling a link leaves its task running.
        TaskItem child = isLink ? new TaskLink(item) : item;
        myChildren.add(child);
        child.onFinishSignal.add(onChildFinish);
        // start() throws on a task already started, so an unlinked item must be unstarted when the
        // parent runs or watches.
        if (isRunning() || myIsWatcher) {
            child.start();
        }
    }

    public List<TaskItem> getChildren() {
        return myChildren;
    }

    @Override
    protected void doStart() {
        // Copied, since a finishing child can make a watcher's childFinished remove from
        // myChildren.
        for (TaskItem child : new ArrayList<>(myChildren)) {
            if (!child.isRunning() && !child.isFinished()) {
                child.start();
            }
        }
        // With no unfinished child no finish signal comes, so this call ends the task.
        childFinished();
    }

    @Override
    protected void doCancel() {
        // The last child's finish may call done() here; myIsCancelled is already set, so the task
        // still counts as cancelled.
        for (TaskItem child : new ArrayList<>(myChildren)) {
            child.cancel();
        }
    }

    private void childFinished() {
        if (myIsWatcher) {
            myChildren.removeIf(TaskItem::isFinished);
            return;
        }
        if (!isRunning()) return;
        for (TaskItem child : myChildren) {
            if (!child.isFinished()) return;
        }
        done();
    }

    public void setWatcher(boolean value) {
        myIsWatcher = value;
    }

    public void setLabel(String value) {
        myLabel = value;
    }

    public String getLabel() {
        return myLabel;
    }

    public void setName(String value) {
        myName = value;
    }

    @Override
    public String toString() {
        return "Task " + myName;
    }
}
