/*
 * Serializes message classes field by field through reflection. initialize caches, per class, the
 * public instance fields that are neither transient nor final, each paired with the serializer for
 * its type. readObject, writeObject and clone then walk that cached array in the same order, so
 * each field is handled by the matching Serializer subclass. initialize must have run for a class
 * first, because the other methods only read the cache.
 */
package de.zenvano.network.core.codec.serializing;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.ConcurrentHashMap;

public class FieldSerializer extends Serializer {
	
	/**
	 * Keyed by message class; each value lists only the fields that are sent, in send order.
	 */
	private static final ConcurrentHashMap<Class, MessageField[]> messageFieldMap = new ConcurrentHashMap<Class, MessageField[]>();
			
	@Override
	protected void initialize(Class c) {
		// Runs once per class; later calls find the entry and return at once.
		if (!messageFieldMap.containsKey(c)) {
			// getFields yields public fields only, including inherited ones, so protected or
			// private state such as Message's is never sent.
			Field[] fields = c.getFields();
			MessageField messageFields[] = new MessageField[fields.length];
			int f = 0;
			for (int i=0; i<fields.length; i++) {
				Field field = fields[i];
				int mod = field.getModifiers();
				// Example: given public int a, public transient int b and public static int c,
				// only a is kept, and the three-slot array is trimmed to one.
				if (Modifier.isTransient(mod)) continue;
				if (Modifier.isStatic(mod)) continue;
				if (Modifier.isFinal(mod)) continue;
				Class<?> type = field.getType();
				Serializer serializer = Serializer.getSerializer(type);
				// A single field whose type has no serializer fails the whole class.
				if (serializer == null) throw new NullPointerException("No serializer found for " + type.getName());
				MessageField mf = new MessageField(field, serializer);
				messageFields[f++] = mf;
			}
			if (f < fields.length) {
				MessageField[] new_messageFields = new MessageField[f];
				System.arraycopy(messageFields, 0, new_messageFields, 0, f);
				messageFieldMap.put(c, new_messageFields);
			} else {
				messageFieldMap.put(c, messageFields);
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T readObject(ByteBuf data, Class<T> c) throws IOException {
		try {
			// Needs an accessible no-argument constructor. Any failure here or while reading a
			// field is printed and rethrown as IOException.
			T message = c.newInstance();
			MessageField[] messageFields = messageFieldMap.get(c);
			for (MessageField field : messageFields)
				field.field.set(message, field.serializer.readObject(data, field.field.getType()));
			return message;
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}	
	}

	@Override
	public void writeObject(ByteBuf buffer, Object object) throws IOException {
		// Looks up the exact runtime class, so initialize must have been called with that class.
		MessageField[] fields = messageFieldMap.get(object.getClass());
		for (MessageField field : fields) {
			try {
				field.serializer.writeObject(buffer, field.field.get(object));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
    @SuppressWarnings("unchecked")
	public <T> T clone(Object object) {
		if (object == null) return null;
		try {
			T clone = (T)object.getClass().newInstance();
			// Each value goes through its own serializer's clone: primitive arrays are copied and
			// boxed values shared. A failure to create the copy yields null.
			for (MessageField field : messageFieldMap.get(object.getClass())) {
				try {
					field.field.set(clone, field.serializer.clone(field.field.get(object)));
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			return clone;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}	
	}
	
	private final class MessageField {
		
		public Field field;
		public Serializer serializer;
		
		public MessageField(Field field, Serializer fieldSerializer) {
			this.field = field;
			this.serializer = fieldSerializer;
		}
		
	}

}
