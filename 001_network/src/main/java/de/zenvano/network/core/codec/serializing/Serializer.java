/*
 * Keeps a process-wide registry that gives each registered class a short wire id and the
 * Serializer that reads, writes and clones it. The static block fills the registry when the class
 * loads: primitives, primitive arrays, wrappers, String and then the message classes. Each of
 * these takes the next id from a shared counter. getMessageId maps a class to its id, and getClass
 * and getSerializer(short) turn a received id back into a class and its serializer. Because ids
 * follow registration order, both peers must register the same classes in the same order.
 */
package de.zenvano.network.core.codec.serializing;

import de.zenvano.network.core.codec.Message;
import de.zenvano.network.core.message.DisconnectMessage;
import de.zenvano.network.core.message.KeepaliveMessage;
import de.zenvano.network.core.message.ServerInfoMessage;
import de.zenvano.network.core.message.ServerPingMessage;
import de.zenvano.network.session.message.ChannelReconnectMessage;
import de.zenvano.network.session.message.ClientRegisterChannelMessage;
import de.zenvano.network.session.message.ClientRegisterCompletedMessage;
import de.zenvano.network.session.message.ClientRegisterMessage;
import de.zenvano.network.session.message.ClientTcpCompletedMessage;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.HashMap;

public abstract class Serializer {
    
    /**
     * Next id to hand out. It starts at 0x3FFF (16383), so byte gets 16383, boolean 16384 and so
     * on, and each registerClass(Class, ...) call post-increments it.
     */
    private static short classId = 0x3FFF;
    
    /**
     * These three maps are only written together by registerClass(short, Class, Serializer), so a
     * class, its id and its serializer stay in step.
     */
    private static final HashMap<Class, Serializer> serializerMap = new HashMap<>();
    private static final HashMap<Short, Class> idToClassMap = new HashMap<>();
    private static final HashMap<Class, Short> classToIdMap = new HashMap<>();
    
    /**
     * One shared instance for every class registered without its own serializer; its initialize
     * runs once for each such class.
     */
    protected static final FieldSerializer defaultSerializer = new FieldSerializer();
    
    
    static{
        // Any exception in this block, such as a duplicate registration, is caught below and skips
        // every registration after it, while the class itself still loads.
        try{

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
            registerClass(String[].class, new StringArraySerializer());

            // Wrappers reuse the primitive serializer instances, so byte and Byte share one
            // ByteSerializer but get separate ids (16383 and 16398).
            registerClass(Byte.class, serializerMap.get(byte.class));
            registerClass(Boolean.class, serializerMap.get(boolean.class));
            registerClass(Short.class, serializerMap.get(short.class));
            registerClass(Integer.class, serializerMap.get(int.class));
            registerClass(Float.class, serializerMap.get(float.class));
            registerClass(Long.class, serializerMap.get(long.class));
            registerClass(Double.class, serializerMap.get(double.class));
            
            registerClass(String.class, new StringSerializer());
            
            
            // TODO Add message here
            registerClass(DisconnectMessage.class);
            registerClass(ChannelReconnectMessage.class, new ChannelReconnectSerializer());
            registerClass(ClientRegisterMessage.class, new ClientRegisterSerializer());
            registerClass(ClientRegisterCompletedMessage.class, new ClientRegisterCompletedSerializer());
            registerClass(ClientRegisterChannelMessage.class, new ClientRegisterChannelSerializer());
            // ServerInfoMessage declares the nested class Port, so Port is registered right after
            // it, under the next id and with ServerInfoSerializer.
            registerClass(ServerInfoMessage.class, new ServerInfoSerializer());
            registerClass(ServerPingMessage.class, new ServerPingSerializer());
            registerClass(ClientTcpCompletedMessage.class);
            registerClass(KeepaliveMessage.class);
            
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    
    public static void registerClass(Class c){
        registerClass(c, defaultSerializer);
    }
    
    /**
     * Ids are taken in call order. For a Message subclass, each class from getDeclaredClasses
     * takes the next ids with the same serializer, and initialize is called on it too.
     */
    public static void registerClass(Class c, Serializer serializer){
        registerClass(classId++, c, serializer);
        
        // Register internal classes
        if (Message.class.isAssignableFrom(c)) {
            // Check inner classes
            for (Class innerclass : c.getDeclaredClasses()) {
                registerClass(classId++, innerclass, serializer);
            }
        }
    }
    
    public static void registerClass(short id, Class c){
        registerClass(id, c, defaultSerializer);
    }
    
    public static void registerClass(short id, Class c, Serializer serializer){
        // Only the class is checked for duplicates, not the id.
        if(classToIdMap.containsKey(c))
            throw new IllegalStateException("Class " + c.getName() + " already registered to serializer!");
        
        
        idToClassMap.put(id, c);
        classToIdMap.put(c, id);
        serializerMap.put(c, serializer);
        
        // The maps are filled before initialize runs, so if initialize throws, the class stays
        // registered.
        serializer.initialize(c);
    }
    
    
    public static Serializer getSerializer(Class c){
        return serializerMap.get(c);
    }
    
    /**
     * Unboxes the stored Short, so an unregistered class ends in a NullPointerException rather
     * than a return value.
     */
    public static short getMessageId(Class c){
        return classToIdMap.get(c);
    }
    
    /**
     * An unknown id prints a line and throws IllegalStateException instead of returning null.
     */
    public static Serializer getSerializer(short id){
        Class c = idToClassMap.get(id);
        if(c == null){
            System.out.println("SERIALIZER: SERIALIZER NOT FOUND " + id);
            throw new IllegalStateException("Class not found");
        }
        
        Serializer serializer = serializerMap.get(c);
        if(serializer == null)
            throw new IllegalAccessError("No serializer found for class " + c.getName());
        return serializer;
    }
    
    public static Class getClass(short id){
        Class c = idToClassMap.get(id);
        if(c == null){
            System.out.println("SERIALIZER: CLASS NOT FOUND " + id);
            throw new IllegalStateException("Class not found");
        }
        
        return c;
    }
    
    /**
     * Dispatches on the runtime class, and the result is whatever that serializer's clone returns;
     * for ServerInfoMessage and ServerPingMessage that is the same object.
     */
    public static Message getClone(Message message){
        Class c = message.getClass();
        Serializer serializer = serializerMap.get(c);
        if(serializer == null)
            throw new IllegalAccessError("No serializer found for class " + c.getName());
        return (Message) serializer.clone(message);
    }
    
    
    
    
    
    /**
     * Override to gather information about the class to serialize
     * @param c class
     */
    protected void initialize(Class c){
        
    }
    
    /**
     * readObject must consume exactly the bytes writeObject produced, in the same order, or the
     * data after it in the buffer is misread.
     */
    public abstract <T> T readObject(ByteBuf data, Class<T> c) throws IOException;
    public abstract void writeObject(ByteBuf buffer, Object object) throws IOException;
    
    public abstract <T> T clone(Object object);
}
