/*
 * Six named constants that tell why a flush was started.
 */
package app.events;

public enum FlushReason {
    EXPLICIT,
    TIMER,
    SESSION_CHANGE,
    PERSISTED_EVENTS,
    EVENT_THRESHOLD,
    EAGER_FLUSHING_EVENT;

    FlushReason() {
    }

}
