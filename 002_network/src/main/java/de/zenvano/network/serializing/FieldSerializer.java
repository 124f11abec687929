/*
 * Serializes objects by reflection, walking their public instance fields and handing each one to
 * the serializer registered for its type. initialize caches that field list once per class;
 * readObject, writeObject and clone all walk the cached list in the same order, so the class must
 * have been initialized through registration first, or the lookup returns null.
 */
package de.zenvano.network.serializing;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

public class FieldSerializer extends Serializer
{
    private static final ConcurrentHashMap<Class, MessageField[]> messageFieldMap = new ConcurrentHashMap<Class, MessageField[]>();
    
    private final class MessageField
    {
        public Field field;
        public Serializer serializer;
        
        public MessageField(Field field, Serializer serializer)
        {
            this.field = field;
            this.serializer = serializer;
        }
    }
    
    protected void initialize(Class c)
    {
        if (!messageFieldMap.containsKey(c))
        {
            // getFields returns only public fields, including inherited ones, so protected state
            // such as Message.isDefault is not sent; DisconnectMessage gets it back from its
            // no-arg constructor instead.
            Field[] fields = c.getFields();
            MessageField[] messageFields = new MessageField[fields.length];
            
            int f = 0;
            for (int i = 0; i < fields.length; i++)
            {
                Field field = fields[i];
                
                int mod = field.getModifiers();
                if (Modifier.isTransient(mod) || Modifier.isStatic(mod) || Modifier.isFinal(mod)) continue;
                
                Class<?> type = field.getType();
                Serializer serializer = getSerializer(type);
                // Every field type needs a registered serializer, so field types must be
                // registered before the class that uses them; otherwise registration fails here.
                if (serializer == null) throw new NullPointerException("No serializer found for " + type.getName());
                MessageField mf = new MessageField(field, serializer);
                messageFields[f++] = mf;
            }
            
            // Skipped fields leave null slots at the end, which are cut off so the loops below
            // never see a null entry.
            if (f < fields.length)
            {
                MessageField[] newMessageFields = new MessageField[f];
                System.arraycopy(messageFields, 0, newMessageFields, 0, f);
                messageFieldMap.put(c, newMessageFields);
            }
            else
            {
                messageFieldMap.put(c, messageFields);
            }
            
        }
    }
    
    public <T> T readObject(ByteBuffer data, Class<T> c) throws IOException
    {
        try
        {
            // Requires an accessible no-arg constructor; any failure while creating or filling the
            // object is printed and turns into a null result.
            T message = c.newInstance();
            for (MessageField field : messageFieldMap.get(c))
            {
                field.field.set(message, field.serializer.readObject(data, field.field.getType()));
            }
            return message;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    public void writeObject(ByteBuffer buffer, Object object) throws IOException
    {
        for (MessageField field : messageFieldMap.get(object.getClass()))
        {
            try
            {
                field.serializer.writeObject(buffer, field.field.get(object));
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    public <T> T clone(Object object)
    {
        if (object == null) return null;
        try
        {
            // Each field gets its serializer's clone of the source value rather than the same
            // reference.
            T clone = (T) object.getClass().newInstance();
            
            for (MessageField field : messageFieldMap.get(object.getClass()))
            {
                try
                {
                    field.field.set(clone, field.serializer.clone(field.field.get(object)));
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
            }
            
            return clone;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
