/*
 * Event that wakes a session with an immutable state, either Close or UDPCheck.
 */
package de.zenvano.network.session.events;

public class SessionWakeUpEvent extends SessionEvent {

    public static enum WakeUpState {
        Close,
        UDPCheck
    }

    public final WakeUpState state;

    public SessionWakeUpEvent(WakeUpState state) {
        super(EventType.WakeUpEvent);
        this.state = state;
    }
}
