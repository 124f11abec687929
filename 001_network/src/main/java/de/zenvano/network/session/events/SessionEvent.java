/*
 * Base for session events; the final type field tags which of three kinds was built.
 */
package de.zenvano.network.session.events;

public abstract class SessionEvent {

    public final EventType type;

    public SessionEvent(EventType type) {
        this.type = type;
    }

    public static enum EventType {
        MessageEvent,
        ContextEvent,
        WakeUpEvent
    }
}
