/*
 * Event reporting a channel lifecycle change, giving the affected context, which of three kinds
 * occurred, and a slot for a throwable.
 */
package de.zenvano.network.session.events;

import io.netty.channel.ChannelHandlerContext;

public class SessionContextEvent extends SessionEvent {

    public static enum ContextEventType {
        ChannelActiveEvent,
        ChannelInactiveEvent,
        ChannelExceptionCaughtEvent
    }

    public ChannelHandlerContext ctx;
    public ContextEventType contextEventType;
    public Throwable cause;

    public SessionContextEvent() {
        super(EventType.ContextEvent);
    }
}
