/*
 * Each tick posts the next one first, unless repeatCount is reached, and dispatches onTick last;
 * stop() drops the pending tick and keeps the count, which reset() zeroes.
 */
package rs.lib.l.g;

import android.os.Handler;
import android.os.Looper;

import rs.lib.g.Signal;
import rs.lib.l.b.Event;

/**
 * Ticks every delay ms through the Handler of the thread that created it, repeatCount times (0
 * means without end). It is no longer running when its last tick is dispatched.
 */
public class DelayTimer {
    /**
     * Bound to the creating thread's looper, so every tick runs on that thread.
     */
    private final Handler myHandler = new Handler(Looper.myLooper());
    private final Signal<Event> myOnTick = new Signal<>();
    private long myDelay;
    private int myRepeatCount;
    private int myTickCount;
    private boolean myIsRunning;
    private final Runnable myTick = this::tick;

    public DelayTimer(long delay, int repeatCount) {
        myDelay = delay;
        myRepeatCount = repeatCount;
    }

    public Signal<Event> getOnTick() {
        return myOnTick;
    }

    public void setDelay(long value) {
        myDelay = value;
    }

    public void setRepeatCount(int value) {
        myRepeatCount = value;
    }

    public void start() {
        // Ignored while running, so at most one tick is pending.
        if (myIsRunning) return;
        myIsRunning = true;
        myHandler.postDelayed(myTick, myDelay);
    }

    public void stop() {
        myIsRunning = false;
        myHandler.removeCallbacks(myTick);
    }

    public void reset() {
        stop();
        myTickCount = 0;
    }

    public boolean isRunning() {
        return myIsRunning;
    }

    public void dispose() {
        stop();
    }

    private void tick() {
        myTickCount++;
        // Example: repeatCount 3 reposts after ticks 1 and 2; tick 3 ends the run and zeroes the
        // count, ready for the next start().
        if (myRepeatCount != 0 && myTickCount >= myRepeatCount) {
            myIsRunning = false;
            myTickCount = 0;
        } else {
            myHandler.postDelayed(myTick, myDelay);
        }
        // Last, so a listener calling start() or stop() acts on the timer's new state.
        myOnTick.dispatch(new Event("tick"));
    }
}
