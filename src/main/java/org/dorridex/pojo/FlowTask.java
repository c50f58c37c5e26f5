/*
 * Holds one unit of work as it moves between named queues: an id, a payload, a list of flow steps
 * as maps, a status, the current and next queue names, and the JSON converter used to read the
 * payload. The converter is carried with the task so that getData can turn a JSON string payload
 * into a typed object. getData parses only when three things hold: a target class is given, the
 * payload is a String, and a converter is set. In every other case it hands back the stored
 * payload unchanged, cast to the caller's type.
 */
package org.dorridex.pojo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.dorridex.serializable.JsonSerializable;

/**
 * 任务流pojo 流任务
 */
public class FlowTask implements Serializable {
    /**
     * 任务id
     */
    private String taskId;
    /**
     * 任务数据
     */
    private Object taskObj;
    /**
     * 任务流数据
     */
    private List<Map<String, Object>> flowList;
    /**
     * json转换器
     */
    private JsonSerializable jsonSerializable;
    /**
     * 任务状态
     */
    private String status;
    /**
     * 当前执行队列名称
     */
    private String queueName;
    /**
     * 下一个执行队列名称
     */
    private String nextQueue;
    private String NvType;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public Object getTaskObj() {
        return taskObj;
    }

    public void setTaskObj(Object taskObj) {
        this.taskObj = taskObj;
    }

    public List<Map<String, Object>> getFlowList() {
        return flowList;
    }

    public void setFlowList(List<Map<String, Object>> flowList) {
        this.flowList = flowList;
    }

    public JsonSerializable getJsonSerializable() {
        return jsonSerializable;
    }

    public void setJsonSerializable(JsonSerializable jsonSerializable) {
        this.jsonSerializable = jsonSerializable;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getNextQueue() {
        return nextQueue;
    }

    public void setNextQueue(String nextQueue) {
        this.nextQueue = nextQueue;
    }

    public String getNvType() {
        return NvType;
    }

    public void setNvType(String nvType) {
        NvType = nvType;
    }

    /**
     * Returns the payload as T, parsing it only when it is a String and a converter is present.
     * For example, taskObj "{\"id\":1}" with a Foo class becomes a parsed Foo. A payload that is
     * already a Foo object is returned as it is.
     */
    public <T> T getData(Class<T> tClass) {
        Object taskObj = this.getTaskObj();
        // A null class means the caller wants the raw payload. Because of erasure the unchecked
        // cast does not check the type here, so a wrong type fails only where the caller assigns
        // the result.
        if (tClass == null) {
            return (T) taskObj;
        }
        if (taskObj instanceof String) {
            // With no converter set, a String payload falls through and is returned as the String
            // itself, cast to T.
            if (jsonSerializable != null) {
                return jsonSerializable.jsonToPojo((String) taskObj, tClass);
            }
        }
        return (T) taskObj;
    }

    public <T> T getData() {
        // Passing null skips parsing, so this always returns the stored payload as is.
        return this.getData(null);
    }

    @Override
    public String toString() {
        // Includes the converter's own toString and prints the whole payload and flow list, so the
        // output grows with the task data.
        return "FlowTask{" +
                "taskId='" + taskId + '\'' +
                ", taskObj=" + taskObj +
                ", flowList=" + flowList +
                ", jsonSerializable=" + jsonSerializable +
                ", status='" + status + '\'' +
                ", queueName='" + queueName + '\'' +
                ", nextQueue='" + nextQueue + '\'' +
                ", NvType='" + NvType + '\'' +
                '}';
    }
}
