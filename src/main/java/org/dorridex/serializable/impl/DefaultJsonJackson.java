/*
 * JsonSerializable implementation that forwards both conversions to static HandClient methods and
 * holds no state of its own.
 */
package org.dorridex.serializable.impl;

import java.io.Serializable;

import org.dorridex.hand.HandClient;
import org.dorridex.serializable.JsonSerializable;

/**
 * 默认json转换器 使用HandClient的jackson
 */
public class DefaultJsonJackson implements JsonSerializable, Serializable {

    @Override
    public <T> T jsonToPojo(String json, Class<T> tClass) {
        // The target type comes only from tClass.
        return HandClient.jsonToPojo(json, tClass);
    }

    @Override
    public String objectToJson(Object object) {
        // Output format is whatever HandClient produces.
        return HandClient.objectToJson(object);
    }
}
