/*
 * Robolectric tests of the core signal, task, main-thread controller and timer classes. Each test
 * records events into the shared log list and compares them with the expected order. setUp binds
 * Platform to the test application before every test, and the controller test reads it back
 * through Platform.getInstance().
 */
package rs.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.g.Signal;
import rs.lib.l.b.Event;
import rs.lib.l.b.EventListener;
import rs.lib.l.e.Task;
import rs.lib.l.e.TaskEvent;
import rs.lib.l.e.TaskItem;
import rs.lib.l.f.ThreadController;
import rs.lib.l.g.DelayTimer;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * Each test gets a fresh list, since JUnit 4 creates a new instance for each test method.
     */
    private final List<String> log = new ArrayList<>();

    @Before
    public void setUp() {
        Platform.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void signalAddsRemovesAndDispatches() {
        Signal<Event> signal = new Signal<>();
        EventListener<Event> second = e -> log.add("second");
        EventListener<Event> first = e -> {
            log.add("first " + e.type);
            signal.remove(second);
        };
        signal.add(first);
        signal.add(second);
        signal.dispatch(new Event(Event.CHANGE));
        // second was removed by first during the dispatch, so it was not called
        assertEquals(List.of("first change"), log);
        signal.remove(first);
        // With no listeners left, a null event is accepted and the log stays at one entry.
        signal.dispatch(null);
        assertEquals(1, log.size());
    }

    private TaskItem logged(TaskItem task, String name) {
        task.onStartSignal.add(e -> log.add(name + " start"));
        // Logs "true" when the finish event carries the task itself.
        task.onFinishSignal.add(e -> log.add(name + " finish " + (((TaskEvent) e).getTask() == task)));
        // The callback is assigned rather than added, and the expected log shows it runs before
        // the onFinishSignal listeners.
        task.onFinishCallback = e -> log.add(name + " callback");
        return task;
    }

    @Test
    public void taskFinishesOnceByDoneErrorOrCancel() {
        TaskItem ok = logged(new TaskItem(), "ok");
        ok.start();
        assertTrue(ok.isRunning());
        // Calls after finishing are ignored: cancel after done leaves the task successful and not
        // cancelled, and nothing more is logged.
        ok.done();
        ok.cancel();
        assertTrue(ok.isSuccess());
        assertFalse(ok.isCancelled());
        assertEquals(List.of("ok start", "ok callback", "ok finish true"), log);

        TaskItem failed = new TaskItem();
        failed.start();
        failed.errorFinish(new ServiceError("error", "Error"));
        assertTrue(failed.isFinished());
        assertFalse(failed.isSuccess());
        assertEquals("error", failed.getError().getId());

        TaskItem cancelled = new TaskItem();
        cancelled.start();
        cancelled.cancel();
        // In the same way, done after cancel doesn't turn a cancelled task into a success.
        cancelled.done();
        assertTrue(cancelled.isCancelled());
        assertFalse(cancelled.isSuccess());
        assertFalse(cancelled.isRunning());
    }

    @Test
    public void taskWaitsForItsChildrenAndLinks() {
        TaskItem own = logged(new TaskItem(), "own");
        TaskItem elsewhere = new TaskItem();
        elsewhere.start();
        Task parent = new Task();
        logged(parent, "parent");
        parent.add(own);
        // Added with true and null, a task that is already running is linked: the parent still
        // waits for it before finishing, as the next assertions show.
        parent.add(elsewhere, true, null);
        parent.start();
        assertTrue(own.isRunning());
        own.done();
        // The parent stays open after its own child finishes, until the linked task is done as
        // well.
        assertFalse(parent.isFinished());
        elsewhere.done();
        assertTrue(parent.isSuccess());
        assertEquals(List.of("parent start", "own start", "own callback", "own finish true", "parent callback", "parent finish true"), log);

        // Cancelling a parent cancels its own children, not the linked task
        TaskItem child = new TaskItem();
        TaskItem linked = new TaskItem();
        linked.start();
        Task other = new Task();
        other.add(child);
        other.add(linked, true, null);
        other.start();
        other.cancel();
        assertTrue(child.isCancelled());
        assertTrue(linked.isRunning());
    }

    @Test
    public void mainThreadControllerPostsAndQueues() {
        ThreadController controller = Platform.getInstance().mainThreadController;
        // The test runs on the main looper, so the main controller is the current one.
        assertSame(controller, ThreadController.getCurrent());
        assertTrue(controller.isMainThread());
        controller.post(() -> {
            log.add("posted");
            return null;
        });
        controller.queue(() -> log.add("queued"));
        controller.execute(() -> {
            log.add("executed");
            return null;
        });
        // Only execute ran at once on the main thread; post and queue wait for the looper, and
        // idle runs them in the order they were submitted.
        assertEquals(List.of("executed"), log);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("executed", "posted", "queued"), log);

        Thread other = new Thread(() -> {
            log.add(ThreadController.getCurrent() == null ? "no controller" : "controller");
            try {
                // checkThread throws IllegalStateException on a thread other than the
                // controller's, and the log records it.
                controller.checkThread();
            } catch (IllegalStateException e) {
                log.add("wrong thread");
            }
        });
        other.start();
        try {
            other.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        assertEquals(List.of("executed", "posted", "queued", "no controller", "wrong thread"), log);
    }

    @Test
    public void delayTimerTicksItsRepeatCount() {
        // A 1000 ms delay with two repeats; the tick listener logs isRunning, which is already
        // false on the last tick.
        DelayTimer timer = new DelayTimer(1000, 2);
        timer.getOnTick().add(e -> log.add("tick " + timer.isRunning()));
        timer.start();
        // 999 ms is just short of the first delay, so nothing has ticked yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(log.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // 5000 more ms is enough for both ticks, and no third tick comes.
        assertEquals(List.of("tick true", "tick false"), log);
        assertFalse(timer.isRunning());

        timer.setRepeatCount(1);
        timer.setDelay(10);
        timer.start();
        // reset right after start leaves the timer stopped: 100 ms later, despite the 10 ms delay,
        // nothing has ticked.
        timer.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, log.size());
        // Started again with one repeat, the single tick is already the last one, so it logs
        // false.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("tick false", log.get(2));
    }
}
