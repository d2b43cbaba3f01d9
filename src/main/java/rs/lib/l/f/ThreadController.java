package rs.lib.l.f;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.l.Job;

/**
 * Runs work on the thread of one Looper. Each controller is registered under its thread, so that
 * getCurrent() finds the calling thread's controller.
 */
public class ThreadController {
    private static final Map<Thread, ThreadController> ourControllers = new ConcurrentHashMap<>();

    public final Handler handler;
    private final Thread myThread;

    public ThreadController(Looper looper) {
        handler = new Handler(looper);
        myThread = looper.getThread();
        ourControllers.put(myThread, this);
    }

    public static ThreadController getCurrent() {
        return ourControllers.get(Thread.currentThread());
    }

    public void checkThread() {
        if (Thread.currentThread() != myThread) {
            throw new IllegalStateException("Wrong thread, expected " + myThread.getName() + ", current " + Thread.currentThread().getName());
        }
    }

    /**
     * Tells whether this controller runs on the main thread.
     */
    public boolean isMainThread() {
        return myThread == Looper.getMainLooper().getThread();
    }

    /**
     * Runs fn later, on this controller's thread.
     */
    public void post(Function0<Unit> fn) {
        handler.post(fn::invoke);
    }

    /**
     * Runs the job later, on this controller's thread.
     */
    public void queue(Job job) {
        handler.post(job::run);
    }

    /**
     * Runs fn now when called on this controller's thread, else posts it.
     */
    public void execute(Function0<Unit> fn) {
        if (Thread.currentThread() == myThread) {
            fn.invoke();
            return;
        }
        post(fn);
    }
}
