/*
 * Keeps pending timeouts in a static list sorted by ascending nanoTime deadline, with at most one
 * entry per id, and arms a single posted runnable for the head deadline. schedule and cancel edit
 * the list and then call rescheduleTimer to re-arm. When the runnable runs, fireExpired removes
 * every entry due now plus a 0.9 ms slack and sends each through PttSmHandler.sendEvent as a
 * TIMEOUT event, with the entry's id as the channel and its stored state. Re-arming reads
 * PttSmHandler.timeoutQueue, so a PttSmHandler must be constructed before anything is scheduled.
 */
package com.welviro.slnkptt;

import android.os.Handler;
import android.os.Looper;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

public class TimeoutQueue extends Handler {
    // Event timeout queue
    private final static List<TimeoutEntry> pendingTimeouts = new ArrayList<>(50);
    /**
     * One runnable instance, so removeCallbacks can find and drop an earlier posting of it.
     */
    private final Runnable timeoutRunnable = this::fireExpired;
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    public TimeoutQueue(Looper looper) {
        super(looper);
    }

    private synchronized TimeoutEntry pollExpired(long currentTime) {
        TimeoutEntry rc = null;
        if (pendingTimeouts.size() != 0) {
            // Only the head is tested; because the list is sorted, if the head is not due no later
            // entry is either.
            if (pendingTimeouts.get(0).deadline <= currentTime) {
                rc = pendingTimeouts.remove(0);
                // Re-arms for the new head after each removal; once the list is empty nothing is
                // posted.
                rescheduleTimer();
            } else {
                rescheduleTimer();
            }
        }
        return rc;
    }

    private void fireExpired() {
        TimeoutEntry entry;
        // Entries due within the next 0.9 ms are treated as expired
        long currentTime = System.nanoTime() + 900000L;
        while ((entry = pollExpired(currentTime)) != null) {
            PttSmHandler.sendEvent(ChannelEventType.PTT_CHAN_EVENT_TIMEOUT, entry.id, 0, null, entry.state);
        }
    }

    private void rescheduleTimer() {
        if (pendingTimeouts.size() != 0) {
            long headTimeout = pendingTimeouts.get(0).deadline;
            long currentTime = System.nanoTime();

            headTimeout -= currentTime;
            // Nanoseconds to milliseconds, truncating: a head due 2,500,000 ns ahead gives 2 ms; a
            // head already past gives zero or a negative value.
            headTimeout /= 1000000L;
            int delayMs = (int) headTimeout;
            // Overdue and sub-millisecond deadlines become a 1 ms delay.
            if (delayMs <= 0) {
                delayMs = 1;
            }
            // Removing before posting keeps at most one pending posting of the runnable.
            removeCallbacks(PttSmHandler.timeoutQueue.timeoutRunnable);
            postDelayed(PttSmHandler.timeoutQueue.timeoutRunnable, delayMs);
        }
    }

    /**
     * An unknown id leaves the list unchanged; if the list ends up empty the already-posted
     * runnable stays and finds nothing when it fires.
     */
    public synchronized void cancel(int id) {
        TimeoutEntry entry;
        int i;
        for (i = 0; i < pendingTimeouts.size(); i++) {
            entry = pendingTimeouts.get(i);
            if (entry.id == id) {
                pendingTimeouts.remove(i);
                break;
            }
        }
        rescheduleTimer();
    }

    public synchronized void schedule(TimeoutEntry dest, int timeoutMilliSec) {
        // The long cast comes before the multiply so large values do not overflow int: 3000 ms
        // gives 3,000,000,000 ns, beyond int range.
        dest.deadline = System.nanoTime() + (long) timeoutMilliSec * 1000000L;
        for (int i = 0; i < pendingTimeouts.size(); i++) {
            TimeoutEntry cur = pendingTimeouts.get(i);
            // An existing entry with the same id is dropped first, so rescheduling an id moves its
            // deadline instead of adding a second entry.
            if (cur.id == dest.id) {
                pendingTimeouts.remove(i);
                break;
            }
        }

        int i;
        for (i = 0; i < pendingTimeouts.size(); i++) {
            TimeoutEntry cur = pendingTimeouts.get(i);
            // Strict greater-than places a new entry after any entries with an equal deadline, so
            // equal deadlines fire in scheduling order.
            if (cur.deadline > dest.deadline) {
                pendingTimeouts.add(i, dest);
                break;
            }
        }
        // Reached with i equal to size only when no later deadline was found; example: deadlines
        // 10 and 20 with a new 30 leave i at 2, so it is appended.
        if (i >= pendingTimeouts.size()) {
            pendingTimeouts.add(dest);
        }
        rescheduleTimer();
    }
}
