/*
 * Holds process-wide static registries, mostly keyed by queue name: data connections, serializers,
 * thread sets, configured thread counts, last-run times, local cache queues, monitor clients and
 * runnable tasks. Callers read and write these public maps directly, so any setup order comes from
 * the calling code, not from this class.
 */
package org.dorridex.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.dorridex.datasource.DataConnection;
import org.dorridex.hand.HandClient;
import org.dorridex.handler.RunnableTask;
import org.dorridex.serializable.JsonSerializable;

public class FieldFactory {

    public static Map<String, DataConnection> queueMap = new HashMap<>(16);

    public static Map<String, Set<Thread>> threadStatus = new HashMap<>(16);

    /**
     * Read by EntityFull.taskFull to attach a serializer to each new task.
     */
    public static Map<String, JsonSerializable> jsonSerialized = new HashMap<>(16);

    /**
     * 配置启动线程数
     */
    public static Map<String, Integer> config = new HashMap<>(16);

    /**
     * 最后执行时间
     */
    public static ConcurrentHashMap<Object, Object> lastExecutorTime = new ConcurrentHashMap<>(16);

    /**
     * 线程总数量
     */
    public static AtomicInteger threadCount = new AtomicInteger(0);

    /**
     * 线程历史数量总数量
     */
    public static Map<String, AtomicInteger> threadSize = new HashMap<>(16);

    /**
     * 当前生成的线程
     */
    public static Map<String, Set<Thread>> threadRun = new HashMap<>(16);

    /**
     * 最后执行时间
     */
    public static ConcurrentHashMap<String, Long> lastRunTime = new ConcurrentHashMap<>(16);

    /**
     * 第二次监控
     */
    public static ConcurrentHashMap<String, Long> secondFlow = new ConcurrentHashMap<>(16);

    /**
     * 本地缓存队列
     */
    public static Map<String, LinkedBlockingQueue<Object>> localCachePush = new HashMap<>();

    /**
     * 监控服务队列
     */
    public static Map<String, HandClient> handClientMap = new HashMap<>(16);

    /**
     * 基本队列信息
     */
    public static ConcurrentHashMap<String, RunnableTask> queueAndRunnable = new ConcurrentHashMap<>();

    /**
     * 程序所有的线程名称
     */
    public final static ConcurrentHashMap<String, Set<Thread>> allThread = new ConcurrentHashMap<>();
}
