package com.meta.mm.monitor;

/**
 * A source of phone events (calls, notifications, calendar, location) that can be started and
 * stopped.
 */
public interface Monitor {
    boolean isStarted();

    void start();

    void stop();
}
