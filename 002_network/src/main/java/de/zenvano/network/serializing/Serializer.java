/*
 * Keeps the static registry that maps classes to short wire ids and to the serializer that encodes
 * them, and frames every message as that 2-byte id followed by the serializer's payload.
 * Registration fills three maps together and lets the serializer prepare itself; read looks up the
 * class from the leading id, write puts the id of the message's class before its payload, and
 * getClone hands the copy to the same serializer. Ids are handed out in call order, so both peers
 * must register the same classes in the same order.
 */
package de.zenvano.network.serializing;

import de.zenvano.network.message.ChannelReconnectMessage;
import de.zenvano.network.message.ClientRegisterChannelMessage;
import de.zenvano.network.message.ClientRegisterCompletedMessage;
import de.zenvano.network.message.ClientRegisterMessage;
import de.zenvano.network.message.DisconnectMessage;
import de.zenvano.network.message.Message;
import de.zenvano.network.message.ServerInfoMessage;
import de.zenvano.network.message.ServerPingMessage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

public abstract class Serializer
{
    /**
     * Next auto-assigned id, starting at 0x3FFF and rising by one per registration.
     */
    private static short classId = 0x3FFF;
    private static final HashMap<Class, Serializer> serializerMap = new HashMap<Class, Serializer>();
    private static final HashMap<Short, Class> idToClassMap = new HashMap<Short, Class>();
    private static final HashMap<Class, Short> classToIdMap = new HashMap<Class, Short>();
    protected static final FieldSerializer defaultSerializer = new FieldSerializer();
    
    /**
     * Order matters for the ids: the seven primitives take 0x3FFF to 0x4005, their arrays 0x4006
     * to 0x400C, the wrappers 0x400D to 0x4013, String 0x4014 and DisconnectMessage 0x4015. Field
     * types come first because FieldSerializer.initialize needs their serializers.
     */
    static
    {
        registerClass(byte.class, new ByteSerializer());
        registerClass(boolean.class, new BooleanSerializer());
        registerClass(short.class, new ShortSerializer());
        registerClass(int.class, new IntSerializer());
        registerClass(float.class, new FloatSerializer());
        registerClass(long.class, new LongSerializer());
        registerClass(double.class, new DoubleSerializer());
        
        registerClass(byte[].class, new ByteArraySerializer());
        registerClass(boolean[].class, new BooleanArraySerializer());
        registerClass(short[].class, new ShortArraySerializer());
        registerClass(int[].class, new IntArraySerializer());
        registerClass(float[].class, new FloatArraySerializer());
        registerClass(long[].class, new LongArraySerializer());
        registerClass(double[].class, new DoubleArraySerializer());
        
        // Wrapper types reuse the primitive serializer instances but still get ids of their own.
        registerClass(Byte.class, serializerMap.get(byte.class));
        registerClass(Boolean.class, serializerMap.get(boolean.class));
        registerClass(Short.class, serializerMap.get(short.class));
        registerClass(Integer.class, serializerMap.get(int.class));
        registerClass(Float.class, serializerMap.get(float.class));
        registerClass(Long.class, serializerMap.get(long.class));
        registerClass(Double.class, serializerMap.get(double.class));
        registerClass(String.class, new StringSerializer());
        
        registerClass(DisconnectMessage.class);
        registerClass(ChannelReconnectMessage.class, new ChannelReconnectSerializer());
        registerClass(ClientRegisterMessage.class, new ClientRegisterSerializer());
        registerClass(ClientRegisterCompletedMessage.class, new ClientRegisterCompletedSerializer());
        registerClass(ClientRegisterChannelMessage.class, new ClientRegisterChannelSerializer());
        registerClass(ServerInfoMessage.class, new ServerInfoSerializer());
        registerClass(ServerPingMessage.class, new ServerPingSerializer());
    }
    
    public static void registerClass(Class c)
    {
        registerClass(c, defaultSerializer);
    }
    
    /**
     * register a class under the next free id; inner classes of messages are registered too
     */
    public static void registerClass(Class c, Serializer serializer)
    {
        registerClass(classId++, c, serializer);
        // Each class declared inside a message class gets the next id and the same serializer, so
        // adding or removing such a class shifts every later id.
        if (Message.class.isAssignableFrom(c))
        {
            for (Class innerclass : c.getDeclaredClasses())
            {
                registerClass(classId++, innerclass, serializer);
            }
        }
    }
    
    public static void registerClass(short id, Class c)
    {
        registerClass(id, c, defaultSerializer);
    }
    
    public static void registerClass(short id, Class c, Serializer serializer)
    {
        // Only the class is checked for duplicates; an id passed twice replaces the earlier
        // id-to-class entry.
        if (classToIdMap.containsKey(c))
        {
            throw new IllegalStateException("Class " + c.getName() + " already registered to serializer!");
        }
        idToClassMap.put(id, c);
        classToIdMap.put(c, id);
        serializerMap.put(c, serializer);
        // Lets the serializer prepare per-class data, as FieldSerializer does by caching the
        // class's fields; an exception here leaves the three map entries already in place.
        serializer.initialize(c);
    }
    
    public static Serializer getSerializer(Class c)
    {
        return serializerMap.get(c);
    }
    
    public static Message read(ByteBuffer buffer) throws IOException, IllegalStateException
    {
        // Consumes the 2-byte id first; an unknown id throws, while a failure inside the
        // serializer is printed and the method returns null instead.
        short id = buffer.getShort();
        Class c = idToClassMap.get(id);
        if (c == null) throw new IllegalStateException("Class not found (" + id + ")");
        Serializer serializer = serializerMap.get(c);
        if (serializer == null)
            throw new IllegalStateException("No serializer found for class " + c.getName() + " (" + id + ")");
        try
        {
            return (Message) serializer.readObject(buffer, c);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("SERIALIZER READ EXCEPTION: " + c.getName() + "  " + buffer.capacity());
        }
        
        return null;
    }
    
    public static void write(ByteBuffer buffer, Message message) throws IOException, IllegalStateException
    {
        Class c = message.getClass();
        Serializer serializer = serializerMap.get(c);
        if (serializer == null) throw new IllegalStateException("No serializer found for class " + c.getName());
        // The id goes before the payload so read can pick the class; the buffer must have room for
        // both or the ByteBuffer put throws.
        buffer.putShort(classToIdMap.get(c));
        serializer.writeObject(buffer, message);
    }
    
    public static Message getClone(Message message)
    {
        Class c = message.getClass();
        Serializer serializer = serializerMap.get(c);
        if (serializer == null) throw new IllegalStateException("No serializer found for class " + c.getName());
        return (Message) serializer.clone(message);
    }
    
    /**
     * No-op by default; serializers that need per-class setup override it.
     */
    protected void initialize(Class c)
    {
    }
    
    public abstract <T> T readObject(ByteBuffer data, Class<T> c) throws IOException;
    
    public abstract void writeObject(ByteBuffer buffer, Object object) throws IOException;
    
    public abstract <T> T clone(Object object);
}
