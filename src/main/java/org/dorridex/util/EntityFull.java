/*
 * Builds a FlowTask for a queue, pairing the body with the JSON serializer registered under that
 * queue name in FieldFactory.
 */
package org.dorridex.util;

import org.dorridex.pojo.FlowTask;
import org.dorridex.serializable.JsonSerializable;

public class EntityFull {

    /**
     * 创建Task
     *
     * @param queueName 队列名称
     * @param body      执行体
     * @return Task
     */
    public static FlowTask taskFull(String queueName, Object body) {
        // Plain HashMap lookup, so an unregistered queue name leaves the task's serializer null.
        JsonSerializable jsonSerializable = FieldFactory.jsonSerialized.get(queueName);
        FlowTask flowTask = new FlowTask();
        flowTask.setQueueName(queueName);
        flowTask.setJsonSerializable(jsonSerializable);
        flowTask.setTaskObj(body);
        return flowTask;
    }
}
