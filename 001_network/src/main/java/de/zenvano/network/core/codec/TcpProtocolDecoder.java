/*
 * Turns inbound TCP bytes into message objects. Each decode call reads a two-byte message id and
 * maps it to a class through Serializer. That class's serializer then reads the body from the same
 * buffer. The result goes to the next handler in the pipeline, and exceptions reaching this
 * handler are only printed.
 */
package de.zenvano.network.core.codec;

import de.zenvano.network.core.codec.serializing.Serializer;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

public class TcpProtocolDecoder extends ByteToMessageDecoder {
	
	private final boolean servermode;
	
	public TcpProtocolDecoder(boolean servermode) {
		this.servermode = servermode;
	}	

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf buffer, List<Object> out) throws Exception {
				
		if (!buffer.isReadable()) return;

		// Read as a signed short, matching the writeShort in TcpProtocolEncoder.
		short id = buffer.readShort();		
		Class c = Serializer.getClass(id);
		Serializer serializer = Serializer.getSerializer(c);
		out.add(serializer.readObject(buffer, c));
		
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		cause.printStackTrace();
	}	

}
