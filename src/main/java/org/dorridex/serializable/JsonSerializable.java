package org.dorridex.serializable;

/**
 * Stored per queue by SystemManager; FlowTask.getData uses jsonToPojo on String payloads.
 */
public interface JsonSerializable {
    /**
     * json 转pojo
     *
     * @param json
     * @param tClass
     * @param <T>
     * @return
     */
    <T> T jsonToPojo(String json, Class<T> tClass);

    /**
     * object 转json
     * @param object
     * @return
     */
    String objectToJson(Object object);
}
