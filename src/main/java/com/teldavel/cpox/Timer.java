package com.teldavel.cpox;

/**
 * Counts events and errors and sums their durations, from creation until stop().
 * Shared between threads.
 */
public class Timer {

    protected long eventCount;
    protected long errorCount;
    protected long durationNanos = 0;
    protected final long start = System.nanoTime();
    protected long end = -1;

    public Timer() {
        this(0l, 0l);
    }

    public Timer(final long _eventCount, final long _errorCount) {
        eventCount = _eventCount;
        errorCount = _errorCount;
    }

    /**
     * Stop the clock; later calls change nothing.
     */
    public synchronized void stop() {
        if (end < 0) { end = System.nanoTime(); }
    }

    public synchronized long getEventCount() { return eventCount; }

    public synchronized void setEventCount(final long _count) { eventCount = _count; }

    public synchronized void incrementEventCount() { eventCount++; }

    public synchronized long getErrorCount() { return errorCount; }

    public synchronized void incrementErrorCount() { errorCount++; }

    /**
     * Add one event's duration, in nanoseconds.
     */
    public synchronized void incrementDuration(final long _nanos) { durationNanos += _nanos; }

    /**
     * @return the time from creation to stop(), or to now if not stopped
     */
    public synchronized double getDurationMilliseconds() {
        return ((end < 0 ? System.nanoTime() : end) - start) / 1e6;
    }

    /**
     * @return events per second over the duration
     */
    public synchronized double getEventsPerSecond() {
        final double seconds = getDurationMilliseconds() / 1e3;
        return seconds > 0 ? eventCount / seconds : 0;
    }

    /**
     * @return the summed durations over all events and errors, in milliseconds
     */
    public synchronized double getMeanOverallMilliseconds() {
        final long count = eventCount + errorCount;
        return count > 0 ? durationNanos / 1e6 / count : 0;
    }

}
