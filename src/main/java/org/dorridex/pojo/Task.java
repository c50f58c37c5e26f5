/*
 * Describes one queue that SystemManager sets up, including the worker class to instantiate, how
 * many copies to run, and how its data connection is chosen. When useOtherCache is set, it also
 * controls the pipeline size, the external processor and the receive threads. The property map is
 * merged with its group's map at startup and is then used to fill @AutoBond fields on each worker.
 */
package org.dorridex.pojo;

import java.io.Serializable;
import java.util.Map;

import org.dorridex.callback.ExternalProcessor;
import org.dorridex.datasource.DataConnection;

/**
 * 提交任务
 */
public class Task implements Serializable {
    /**
     * 队列名称
     */
    private String queueName;
    /**
     * 当前任务名称
     */
    private String executeTask;
    /**
     * 执行的线程数量
     */
    private int threadSize;

    /* 接收线程数量 */
    private int receiveThreadSize;
    /**
     * 队列大小
     */
    private Integer queueSize;
    /**
     * 提供给其他连接的对象
     */
    private DataConnection dataConnection;
    /**
     * 是否启用自定义对象作为缓存
     */
    private boolean useOtherCache;
    /**
     * 流水线大小
     */
    private int pipelineSize;
    /**
     * 使用处理器回调 用户可以自定义处理数据
     */
    private ExternalProcessor processor;
    /**
     * 属性
     */
    private Map<String, Object> mapzz;

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    /**
     * A fully qualified class name. SystemManager loads it with Class.forName, creates it with
     * newInstance and casts it to RunnableTask, so the class needs a public no-arg constructor.
     */
    public String getExecuteTask() {
        return executeTask;
    }

    public void setExecuteTask(String executeTask) {
        this.executeTask = executeTask;
    }

    /**
     * SystemManager creates this many worker instances for the queue and adds the same number to
     * the global and per-queue thread counters.
     */
    public int getThreadSize() {
        return threadSize;
    }

    public void setThreadSize(int threadSize) {
        this.threadSize = threadSize;
    }

    /**
     * Used only when useOtherCache is true. A value of 0 is treated as 2 receive threads.
     */
    public int getReceiveThreadSize() {
        return receiveThreadSize;
    }

    public void setReceiveThreadSize(int receiveThreadSize) {
        this.receiveThreadSize = receiveThreadSize;
    }

    /**
     * Passed straight to DefaultLinkedBlockQueue when no data connection is supplied or found, so
     * it may be null here.
     */
    public Integer getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(Integer queueSize) {
        this.queueSize = queueSize;
    }

    public DataConnection getDataConnection() {
        return dataConnection;
    }

    public void setDataConnection(DataConnection dataConnection) {
        this.dataConnection = dataConnection;
    }

    /**
     * When true, SystemManager looks for a "dataConnection" entry in the task map and then in the
     * manager map, and it starts the processor's receive threads. When false, both of these are
     * skipped.
     */
    public boolean isUseOtherCache() {
        return useOtherCache;
    }

    public void setUseOtherCache(boolean useOtherCache) {
        this.useOtherCache = useOtherCache;
    }

    public int getPipelineSize() {
        return pipelineSize;
    }

    /**
     * Read only when useOtherCache is true, where it is stored per queue name in
     * FieldFactory.config.
     */
    public void setPipelineSize(int pipelineSize) {
        this.pipelineSize = pipelineSize;
    }

    /**
     * If null while useOtherCache is true, a DefaultSendThread is created by reflection instead.
     */
    public ExternalProcessor getProcessor() {
        return processor;
    }

    public void setProcessor(ExternalProcessor processor) {
        this.processor = processor;
    }

    public Map<String, Object> getMapzz() {
        return mapzz;
    }

    /**
     * At startup, a task with a null map gets its group's map instance, which it then shares with
     * the other tasks of that group. A task that has a map gets the group entries added for keys
     * it lacks, so that map must be mutable.
     */
    public void setMapzz(Map<String, Object> mapzz) {
        this.mapzz = mapzz;
    }
}
