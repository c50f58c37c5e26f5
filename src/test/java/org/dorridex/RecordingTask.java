/*
 * Worker for the tests. Each executed FlowTask is stored under its queue name for next to return.
 * The executing instance is kept per queue so tests can read its AutoBond fields, and exceptions
 * passed to tryException are stored the same way. The task factory builds a Task that names this
 * class as its worker.
 */
package org.dorridex;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dorridex.annotate.AutoBond;
import org.dorridex.handler.RunnableTask;
import org.dorridex.pojo.FlowTask;
import org.dorridex.pojo.Task;

/**
 * Test worker: records what each queue's workers executed, and the errors that reached tryException.
 */
public class RecordingTask extends RunnableTask {
    /**
     * Per-queue records shared by all tests and workers. They are concurrent maps because several
     * worker threads write at once.
     */
    public static final Map<String, BlockingQueue<FlowTask>> RECEIVED = new ConcurrentHashMap<>();
    public static final Map<String, BlockingQueue<Exception>> FAILED = new ConcurrentHashMap<>();
    public static final Map<String, RecordingTask> WORKERS = new ConcurrentHashMap<>();

    /**
     * label defaults to "none" and weight to 7, while region has no default. Tests expect these to
     * be filled from the task, group or manager maps.
     */
    @AutoBond(defaultString = "none")
    public String label;
    @AutoBond(defaultInt = 7)
    public int weight;
    @AutoBond
    public String region;

    public static class Pojo implements Serializable {
        public String id;
        public int amount;
    }

    @Override
    protected FlowTask execute(FlowTask flowTask) throws Exception {
        // The data "boom" makes execute throw, and tests expect that exception to reach
        // tryException.
        if ("boom".equals(flowTask.getData())) {
            throw new IllegalStateException("boom");
        }
        // Stored before the FlowTask is queued, so once next returns an item, the worker for that
        // queue is already visible.
        WORKERS.put(flowTask.getQueueName(), this);
        queue(RECEIVED, flowTask.getQueueName()).add(flowTask);
        return flowTask;
    }

    @Override
    protected void tryException(Exception e, FlowTask flowTask) {
        queue(FAILED, flowTask.getQueueName()).add(e);
    }

    public static <T> BlockingQueue<T> queue(Map<String, BlockingQueue<T>> map, String queueName) {
        // computeIfAbsent creates each queue once, even when a worker and a test ask for it at the
        // same time.
        return map.computeIfAbsent(queueName, k -> new LinkedBlockingQueue<>());
    }

    /** the next item a worker of this queue executed, or null after 10 seconds */
    public static FlowTask next(String queueName) throws InterruptedException {
        return queue(RECEIVED, queueName).poll(10, TimeUnit.SECONDS);
    }

    public static Task task(String queueName, int threadSize) {
        Task task = new Task();
        task.setQueueName(queueName);
        task.setExecuteTask(RecordingTask.class.getName());
        task.setThreadSize(threadSize);
        return task;
    }
}
