/*
 * Holds one pending timeout: its id, the state to report, and a nanoTime deadline.
 */
package com.welviro.slnkptt;

// Timeout event entry
public class TimeoutEntry {
    public TimeoutEntry() {
    }

    long deadline;
    int id;
    ChannelState state;
}
