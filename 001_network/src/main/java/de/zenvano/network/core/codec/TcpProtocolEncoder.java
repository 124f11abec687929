package de.zenvano.network.core.codec;

import de.zenvano.network.core.codec.serializing.Serializer;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class TcpProtocolEncoder extends MessageToByteEncoder<Message> {
	
	public final boolean servermode;
	
	public TcpProtocolEncoder(boolean servermode) {
		this.servermode = servermode;
	}

	@Override
	protected void encode(ChannelHandlerContext ctx, Message msg, ByteBuf out) throws Exception {
		try {
			Class c = msg.getClass();
			Serializer serializer = Serializer.getSerializer(c);
			short id = Serializer.getMessageId(c);	
			out.writeShort(id);
			serializer.writeObject(out, msg);
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown, so the encoder drops what was written and fails the write instead of
			// sending a partial frame.
			throw e;
		}		    	
	}

}
