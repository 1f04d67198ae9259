/*
 * Contract for an event-driven state machine whose states and events are ints, with a typed
 * parameter object passed alongside each processed event.
 */
package com.meta.mm.core;

/**
 * Finite-state machine interface
 */
interface Fsm<T> {

    static final int EVENT_NONE = 0xFD;
    static final int EVENT_SUCCESS = 0xFE;
    static final int EVENT_FAILURE = 0xFF;

    void setState(int state);

    int getState();

    void setEvent(int event);

    int getEvent();

    void processEvent(int event, T params);

    String getStateName(int state);

    String getEventName(int event);
}
