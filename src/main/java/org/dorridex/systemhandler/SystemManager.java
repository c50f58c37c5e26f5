/*
 * Starts and tracks worker threads for each queue, keeping its state in static FieldFactory maps
 * keyed by queue name. systemInit stores this instance statically, merges each TaskGroup's
 * properties into its tasks, and then registers the group tasks and the loose submitTasks through
 * created and taskAdd. taskAdd chooses a data connection and a JSON converter, may start receive
 * threads, and then creates worker instances with their @AutoBond fields filled. It submits each
 * runnable to the shared pool, enlarging the pool by one each time. The static addTask and
 * removeTask go through the instance saved by systemInit, so systemInit must run first.
 */
package org.dorridex.systemhandler;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.dorridex.annotate.AutoBond;
import org.dorridex.callback.ExternalProcessor;
import org.dorridex.callback.StopCallable;
import org.dorridex.callback.impl.DefaultStopCallable;
import org.dorridex.datasource.DataConnection;
import org.dorridex.datasource.impl.DefaultLinkedBlockQueue;
import org.dorridex.handler.RunnableTask;
import org.dorridex.listener.ChildListenerThread;
import org.dorridex.listener.httpclient.HttpHandlerShow;
import org.dorridex.pojo.Task;
import org.dorridex.pojo.TaskGroup;
import org.dorridex.serializable.JsonSerializable;
import org.dorridex.serializable.impl.DefaultJsonJackson;
import org.dorridex.util.FieldFactory;
import org.dorridex.util.ThreadPoolUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * feature manager impl
 */
public class SystemManager {
    Logger logger = LoggerFactory.getLogger(SystemManager.class);
    /**
     * project name
     */
    public static String projectName;

    /**
     * task
     */
    private List<Task> submitTasks;

    /**
     * other              public data connection
     */
    public static DataConnection publicConnection;

    /**
     * threadpool pool use for run thread
     */
    private ThreadPoolExecutor threadPoolExecutor;

    /**
     * get system manager
     */
    private static SystemManager systemManager;

    /**
     * task group
     */
    private List<TaskGroup> taskGroups;

    /**
     * other property
     */
    private Map<Object, Object> mapzz;


    public List<TaskGroup> getTaskGroups() {
        return taskGroups;
    }

    public void setTaskGroups(List<TaskGroup> taskGroups) {
        this.taskGroups = taskGroups;
    }

    public List<Task> getTask() {
        return submitTasks;
    }

    public void setTask(List<Task> submitTasks) {
        this.submitTasks = submitTasks;
    }

    public ThreadPoolExecutor getThreadPoolExecutor() {
        return threadPoolExecutor;
    }

    public void setThreadPoolExecutor(ThreadPoolExecutor threadPoolExecutor) {
        this.threadPoolExecutor = threadPoolExecutor;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        // Writes a static field, so the value is shared by every SystemManager instance.
        SystemManager.projectName = projectName;
    }

    public Map<Object, Object> getMapzz() {
        return mapzz;
    }

    public void setMapzz(Map<Object, Object> mapzz) {
        this.mapzz = mapzz;
    }

    public DataConnection getPublicConnection() {
        return publicConnection;
    }

    public void setPublicConnection(DataConnection publicConnection) {
        // Also static: setting it on any instance changes it for all of them.
        SystemManager.publicConnection = publicConnection;
    }

    /**
     * system init
     */
    public void systemInit() {
        logger.info("Start ThreadManager System ===========");
        // Saved before any task is added, so the static addTask has an instance as soon as the
        // first worker starts running.
        systemManager = this;
        if (taskGroups != null) {
            for (TaskGroup taskGroup : taskGroups) {
                Map<String, Object> mapzz = taskGroup.getMapzz();
                List<Task> tasks = taskGroup.getTasks();
                for (Task task : tasks) {
                    Map<String, Object> prvMapzz = task.getMapzz();
                    // For example, a group map {a:1,b:2} and a task map {a:9} leave the task with
                    // {a:9,b:2}, because putIfAbsent keeps the task's own values.
                    if (prvMapzz == null) {
                        task.setMapzz(mapzz);
                    } else if (mapzz != null) {
                        for (Map.Entry<String, Object> entry : mapzz.entrySet()) {
                            prvMapzz.putIfAbsent(entry.getKey(), entry.getValue());
                        }
                    }
                }
                // Group tasks are registered before the loose submitTasks list.
                created(tasks);
            }
        }
        //判断是否存在task
        this.created(submitTasks);
        logger.info("listener append the pool ");
        //添加监听线程
        threadPoolExecutor.execute(new ChildListenerThread());
        // Converted through String.valueOf, so an Integer or a String both work. A non-numeric
        // value throws NumberFormatException from parseInt.
        Object httpPort = mapzz == null ? null : mapzz.get("httpPort");
        if (httpPort != null) {
            try {
                // A backlog of 0 lets the system choose its default.
                HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(String.valueOf(httpPort))), 0);
                server.createContext("/", new HttpHandlerShow());
                server.start();
                logger.info("monitor page on port " + httpPort);
            } catch (IOException e) {
                // Workers have already been submitted at this point, so a failure to bind the port
                // stops initialisation after those threads are running.
                throw new Error(e);
            }
        }

        logger.info("load all task is success ===========");
    }


    /**
     * 创建执行规则
     *
     * @param submitTasks
     */
    protected void created(List<Task> submitTasks) {
        // The default pool of 2 is used only if no pool was set before the first call.
        if (threadPoolExecutor == null || "".equals(threadPoolExecutor)) {
            //创建一个默认的线程池
            threadPoolExecutor = new ThreadPoolUtils().getDefaultThreadPool(2);
        }
        if (submitTasks != null) {
            for (Task ts : submitTasks) {
                // The first task that fails raises an Error, and any tasks after it in the list
                // are not added.
                try {
                    //添加监听
                    taskAdd(ts);
                } catch (Exception e) {
                    // 当出现异常时 kthread退出
                    throw new Error(e);
                }

            }
        }
    }

    private void bindAutoBond(Class clazz, Object obj, Map<String, Object> prvMap) {
        Field[] fields = clazz.getDeclaredFields();//通过反射获得所有字段
        if (fields == null || fields.length == 0) {
            return;
        }
        for (Field field : fields) {
            try {
                if (field.isAnnotationPresent(AutoBond.class)) {
                    Object object = null;
                    if (prvMap != null && prvMap.size() != 0) {
                        // 从自身的属性获取
                        object = prvMap.get(field.getName());
                    }
                    if (object == null && mapzz != null && mapzz.size() != 0) {
                        // The manager map is keyed by Object, so only a String key equal to the
                        // field name matches here.
                        object = mapzz.get(field.getName());
                    }
                    // Defaults cover String and all eight primitives. A field of any other type
                    // with no map value is set to null.
                    if (object == null) {
                        AutoBond annotation = field.getAnnotation(AutoBond.class);
                        if (String.class.isAssignableFrom(field.getType())) {
                            object = annotation.defaultString();
                        } else if (int.class.isAssignableFrom(field.getType())) {
                            object = annotation.defaultInt();
                        } else if (boolean.class.isAssignableFrom(field.getType())) {
                            object = annotation.defaultBoolean();
                        } else if (float.class.isAssignableFrom(field.getType())) {
                            object = annotation.defaultFloat();
                        } else if (double.class.isAssignableFrom(field.getType())) {
                            object = annotation.defaultDouble();
                        } else if (long.class.isAssignableFrom(field.getType())) {
                            object = annotation.defaultLong();
                        } else if (byte.class.isAssignableFrom(field.getType())) {
                            object = annotation.defaultByte();
                        } else if (short.class.isAssignableFrom(field.getType())) {
                            object = annotation.defaultShort();
                        } else if (char.class.isAssignableFrom(field.getType())) {
                            object = annotation.defaultChar();
                        }
                    }
                    // Needed so private fields can be written. A map value of the wrong type makes
                    // set throw, and that error is printed below and the field is skipped.
                    field.setAccessible(true);
                    field.set(obj, object);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * add session need to append
     *
     * @param ts
     * @return
     * @throws Exception
     */
    private synchronized boolean taskAdd(Task ts) throws Exception {
        // The connection is registered and the optional receive threads are started before any
        // worker is created. If a queue name is added again, its connection and converter are
        // replaced, but its thread sets are kept and its counters grow further.
        String executeTask = ts.getExecuteTask();
        String queueName = ts.getQueueName();
        //添加连接
        DataConnection dataConnection = getDataConnection(ts);
        //添加至连接池
        FieldFactory.queueMap.put(queueName, dataConnection);
        //添加流水线
        openPipedLine(ts, queueName, dataConnection);
        //默认json 序列号对象
        JsonSerializable jsonSerializable = jsonSerializable();
        FieldFactory.jsonSerialized.put(queueName, jsonSerializable);

        Class<?> aClass = Class.forName(executeTask);
        // The thread sets are created only when absent, so re-adding a queue keeps the sets it
        // already has.
        Set<Thread> threads = FieldFactory.threadStatus.get(queueName);
        if (threads == null) {
            FieldFactory.threadStatus.put(queueName, Collections.synchronizedSet(new HashSet<>()));
        }
        int threadSize = ts.getThreadSize();
        logger.info("Task add the pool for [" + ts.getQueueName() + "],[runnable:" + ts.getExecuteTask() + "],[count:" + threadSize + "]");
        synchronized (this) {
            Set<Thread> runThread = FieldFactory.threadRun.get(queueName);
            if (runThread == null) {
                FieldFactory.threadRun.put(queueName, Collections.synchronizedSet(new HashSet<>()));
            }
        }
        //添加执行线程
        addThreadToThePool(threadSize,aClass,ts.getMapzz(),queueName);
        //添加总数的计数
        FieldFactory.threadCount.addAndGet(threadSize);
        // Reuses the queue's existing counter. For example, 3 threads already counted plus a
        // threadSize of 2 gives 5.
        AtomicInteger queueRunSize = FieldFactory.threadSize.get(queueName);
        if (queueRunSize == null) {
            queueRunSize = new AtomicInteger(0);
        }
        queueRunSize.addAndGet(threadSize);
        FieldFactory.threadSize.put(queueName, queueRunSize);
        return true;
    }

    /**
     * init json pojo
     *
     * @return
     */
    private JsonSerializable jsonSerializable() {
        // Uses the manager map's "serialized" entry when present, and otherwise creates a new
        // DefaultJsonJackson on each call. That entry must implement JsonSerializable or the cast
        // fails.
        Object serialized = null;
        if (mapzz != null) {
            serialized = mapzz.get("serialized");
        }
        if (serialized == null) {
            serialized = new DefaultJsonJackson();
        }
        return (JsonSerializable) serialized;
    }

    /**
     * get data connection
     *
     * @param ts
     * @return
     */
    private DataConnection getDataConnection(Task ts) {
        // A connection set on the task wins. With useOtherCache on, the task map and then the
        // manager map are checked for "dataConnection". Otherwise, or if neither has one, a new
        // DefaultLinkedBlockQueue of queueSize is created.
        DataConnection dataConnection = ts.getDataConnection();
        if (dataConnection == null) {
            Object defaultCon = null;
            Map<String, Object> prvMapzz = ts.getMapzz();
            if (ts.isUseOtherCache()) {
                if (prvMapzz != null) {
                    defaultCon = prvMapzz.get("dataConnection");
                }
                if (defaultCon == null && mapzz != null) {
                    defaultCon = mapzz.get("dataConnection");
                }
            }
            if (defaultCon == null) {
                Integer queueSize = ts.getQueueSize();
                defaultCon = new DefaultLinkedBlockQueue(queueSize);
            }
            dataConnection = (DataConnection) defaultCon;
        }
        return dataConnection;
    }

    /**
     * run a pipelineline for open
     *
     * @param ts
     * @param queueName
     * @param dataConnection
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    private void openPipedLine(Task ts, String queueName, DataConnection dataConnection) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        if (ts.isUseOtherCache()) {
            FieldFactory.config.put(queueName, ts.getPipelineSize());
            // Each such queue gets its own local push queue, bounded at 10000 entries.
            FieldFactory.localCachePush.put(queueName, new LinkedBlockingQueue<>(10000));
            ExternalProcessor processor = ts.getProcessor();
            if (processor == null) {
                //默认发送线程
                processor = (ExternalProcessor) Class.forName("org.dorridex.datasource.impl.DefaultSendThread").newInstance();
            }
            // One Runnable is produced and the same instance is submitted receiveSize times, so
            // that one object runs on several threads at once.
            Runnable execute = processor.execute(queueName, dataConnection);
            int receiveSize = ts.getReceiveThreadSize();
            // Only 0 is replaced by 2; a negative value makes the loop below run zero times.
            if (receiveSize == 0) {
                receiveSize = 2;
            }
            for (int i = 0; i < receiveSize; i++) {
                addThreadToThePool(execute);
            }
        }
    }

    private void addThreadToThePool(int threadSize, Class clazz, Map<String, Object> mapzz, String queueName) throws Exception {
        for (int i = 0; i < threadSize; i++) {
            // Each worker is a separate new instance, bound and named before it is submitted.
            RunnableTask task = (RunnableTask) clazz.newInstance();
            bindAutoBond(clazz, task, mapzz);
            task.setQueueName(queueName);
            addThreadToThePool(task);
        }
    }

    private void addThreadToThePool(Runnable runnable){
        int corePoolSize = threadPoolExecutor.getCorePoolSize();
        int maximumPoolSize = threadPoolExecutor.getMaximumPoolSize();
        // The maximum is raised before the core size so that core never exceeds the maximum while
        // they change. For example, core 2 and max 2 become max 3 and then core 3, so execute can
        // start a new core thread for this runnable.
        threadPoolExecutor.setMaximumPoolSize(maximumPoolSize + 1);
        threadPoolExecutor.setCorePoolSize(corePoolSize + 1);
        threadPoolExecutor.execute(runnable);
    }

    /**
     * add session in kthread
     *
     * @param task
     * @return
     * @throws Exception
     */
    public static boolean addTask(Task task) throws Exception {
        try {
            // Any exception is printed and turned into false. This includes the case where
            // systemInit has not run and the instance is null.
            return systemManager.taskAdd(task);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * remove runnable
     *
     * @param queueName
     * @return
     */
    public static synchronized boolean removeTaskCallable(String queueName, StopCallable stopCallable) {
        // Stops at most one thread per call, taking only the first thread from the queue's set in
        // FieldFactory.allThread. If that thread's name has no runnable in queueAndRunnable, the
        // call returns false without trying the others.
        Set<Thread> threads = FieldFactory.allThread.get(queueName);
        if (threads == null || threads.size() == 0) {
            return false;
        }
        Iterator<Thread> iterator = threads.iterator();
        if (iterator.hasNext()) {
            Thread next = iterator.next();
            RunnableTask runnableTask = FieldFactory.queueAndRunnable.get(next.getName());
            if (runnableTask != null) {
                runnableTask.stop(next, stopCallable);
                FieldFactory.queueAndRunnable.remove(next.getName());
                threads.remove(next);
                return true;
            }
        }
        return false;
    }

    public static boolean removeTask(String queueName) {
        // Stops one thread of the queue using a new DefaultStopCallable.
        return removeTaskCallable(queueName, new DefaultStopCallable());
    }
}
