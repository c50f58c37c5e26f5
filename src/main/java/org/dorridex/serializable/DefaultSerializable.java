package org.dorridex.serializable;

import java.io.Serializable;

/**
 * Byte conversion pair; deserialize is expected to undo serialize.
 */
public interface DefaultSerializable extends Serializable {
    /**
     * 序列化
     *
     * @param o
     * @return
     */
    byte[] serialize(Object o);

    /**
     * 反序列化
     *
     * @param bytes
     * @return
     */
    Object deserialize(byte[] bytes);
}
