/*
 * Pairs a decoded message with the datagram it arrived in, so handlers can still reach the packet,
 * such as its sender.
 */
package de.zenvano.network.core.codec;

import io.netty.channel.socket.DatagramPacket;

public class UdpMessage {
	
	public Message message;
	public DatagramPacket datagramPacket;
	
	public UdpMessage(Message message, DatagramPacket datagram) {
		this.message = message;
		this.datagramPacket = datagram;
	}

}
