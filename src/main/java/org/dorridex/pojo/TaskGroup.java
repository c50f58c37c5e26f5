/*
 * Serializable holder pairing a list of Task objects with one property map that the whole group
 * shares.
 */
package org.dorridex.pojo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 任务组 组内任务共用一份属性
 */
public class TaskGroup implements Serializable {
    /**
     * 组内任务
     */
    private List<Task> tasks;
    /**
     * 组属性
     */
    private Map<String, Object> mapzz;

    public List<Task> getTasks() {
        return tasks;
    }

    public void setTasks(List<Task> tasks) {
        // Stores the caller's list itself, so later changes to that list show through getTasks.
        this.tasks = tasks;
    }

    public Map<String, Object> getMapzz() {
        return mapzz;
    }

    public void setMapzz(Map<String, Object> mapzz) {
        this.mapzz = mapzz;
    }
}
