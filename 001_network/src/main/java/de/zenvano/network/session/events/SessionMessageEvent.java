/*
 * Bundles a decoded message with where it arrived: the server channel, handler context, channel
 * type and port, plus the raw datagram for some events.
 */
package de.zenvano.network.session.events;

import de.zenvano.network.core.Commons;
import de.zenvano.network.core.codec.Message;
import de.zenvano.network.server.core.AbstractServerChannel;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;

public class SessionMessageEvent extends SessionEvent {

    /**
     * All fields are public and mutable, so consumers can change them after construction.
     */
    public Message data;
    public AbstractServerChannel channel;
    public ChannelHandlerContext ctx;
    public Commons.ChannelType channelType;
    public int port;
    /**
     * Stays null when the five-argument constructor is used; only the six-argument constructor
     * stores the raw datagram.
     */
    public DatagramPacket datagramPacket = null;

    public SessionMessageEvent(AbstractServerChannel channel, ChannelHandlerContext ctx, Message data, Commons.ChannelType type, int port) {
        super(EventType.MessageEvent);
        this.data = data;
        this.ctx = ctx;
        this.channelType = type;
        this.port = port;
        this.channel = channel;
    }

    public SessionMessageEvent(AbstractServerChannel channel, ChannelHandlerContext ctx, Message data, Commons.ChannelType type, int port, DatagramPacket datagramPacket) {
        super(EventType.MessageEvent);
        this.data = data;
        this.ctx = ctx;
        this.channelType = type;
        this.port = port;
        this.channel = channel;
        this.datagramPacket = datagramPacket;
    }
}
