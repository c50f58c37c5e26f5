/*
 * Deep-copies an object by Java-serializing it to a byte array and reading it back.
 */
package org.dorridex.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CloneUtils {

    /**
     * 深层复制 通过java序列化
     *
     * @param obj 需要复制的对象
     * @return 复制后的对象, 无法复制时返回null
     */
    public static Object clone(Object obj) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(obj);
            // Closing flushes buffered stream data before the bytes are taken.
            out.close();
            return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (Exception e) {
            // Any failure, such as a non-serializable member, returns null, just as cloning null
            // does.
            return null;
        }
    }
}
