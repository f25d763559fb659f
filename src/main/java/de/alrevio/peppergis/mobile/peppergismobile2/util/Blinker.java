/*
 * Repeats a cyclic state change on the thread whose Looper backs the Handler made in the
 * constructor, so a Blinker must be built on such a thread. start posts a runnable that calls
 * doBlink with states 0, 1, …, states-1, 0, … and reposts itself every interval milliseconds. stop
 * removes the runnable and clears the state, so the next start begins again at 0. A second start
 * while running does nothing.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

import android.os.Handler;

public abstract class Blinker {

    private long interval = 0;

    private int states = 2;

    private Handler handler;

    private BlinkerRunnable currentRunnable;

    private Integer currentState;

    public Blinker(long interval, int states) {
        handler = new Handler();
        this.interval = interval;
        this.states = states;
    }

    public Blinker(long interval) {
        this(interval, 2);
    }

    public synchronized void start() {
        if (currentRunnable == null) {
            currentRunnable = new BlinkerRunnable();
            handler.post(currentRunnable);
        }
    }

    public synchronized void stop() {
        if (currentRunnable != null) {
            handler.removeCallbacks(currentRunnable);
        }
        currentRunnable = null;
        currentState = null;
    }

    private synchronized void executeBlink() {
        // A run already taken off the queue can still arrive after stop; it exits here instead of
        // blinking and reposting.
        if (currentRunnable == null) {
            return;
        }
        if (currentState == null) {
            currentState = 0;
        }
        else {
            // With states = 3 the sequence is null → 0 → 1 → 2 → 0.
            currentState++;
            if (currentState >= states) {
                currentState = 0;
            }
        }
        doBlink(currentState);
        handler.postDelayed(currentRunnable, interval);
    }

    protected abstract void doBlink(int state);

    private class BlinkerRunnable implements Runnable {

        @Override
        public void run() {
            executeBlink();
        }

    }

}
