/*
 * Tests how SystemManager starts and changes queues: tasks set directly and through groups, the
 * maps that fill worker fields, HandClient's send forms, adding and removing tasks while running,
 * and workers that run without input. The start helper is shared by the other test classes to
 * build a manager and call systemInit.
 */
package org.dorridex;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.dorridex.callback.StopCallable;
import org.dorridex.hand.HandClient;
import org.dorridex.handler.RunnableTaskAuto;
import org.dorridex.pojo.FlowTask;
import org.dorridex.pojo.Task;
import org.dorridex.pojo.TaskGroup;
import org.dorridex.systemhandler.SystemManager;
import org.dorridex.util.FieldFactory;
import org.junit.Test;

public class SystemManagerTest {

    static SystemManager start(Map<Object, Object> mapzz, Task... tasks) {
        SystemManager manager = new SystemManager();
        manager.setMapzz(mapzz);
        // The tasks are copied into an ArrayList so the manager gets a list it can modify; mapzz
        // is passed through as given, null included.
        manager.setTask(new ArrayList<>(Arrays.asList(tasks)));
        manager.systemInit();
        return manager;
    }

    @Test
    public void startAndSend() throws Exception {
        // label is set in the task, group and manager maps; the tests expect the task's value to
        // beat the group's, and the group's to beat the manager's.
        Task single = RecordingTask.task("sm-single", 1);
        single.setMapzz(new HashMap<>(Collections.singletonMap("label", "task")));
        Task grouped = RecordingTask.task("sm-grouped", 1);
        grouped.setMapzz(new HashMap<>(Collections.singletonMap("label", "grouped")));
        TaskGroup group = new TaskGroup();
        group.setTasks(Collections.singletonList(grouped));
        Map<String, Object> groupMap = new HashMap<>();
        groupMap.put("weight", 3);
        groupMap.put("label", "group");
        group.setMapzz(groupMap);
        // A group with no map of its own, so its task gets only its own values and the manager's.
        TaskGroup bare = new TaskGroup();
        Task inBare = RecordingTask.task("sm-bare", 1);
        inBare.setMapzz(new HashMap<>(Collections.singletonMap("label", "bare")));
        bare.setTasks(Collections.singletonList(inBare));
        Map<Object, Object> managerMap = new HashMap<>();
        managerMap.put("label", "manager");
        managerMap.put("region", "east");
        SystemManager manager = new SystemManager();
        manager.setMapzz(managerMap);
        manager.setTask(Collections.singletonList(single));
        manager.setTaskGroups(Arrays.asList(group, bare));
        manager.systemInit();

        HandClient client = HandClient.ts("sm-single");
        client.sendData("plain");
        FlowTask flowTask = new FlowTask();
        flowTask.setTaskObj("flow");
        // A FlowTask sent as is is expected to come back as the same object, with its queue name
        // filled in.
        client.sendData(flowTask);
        client.sendDataBatch(Arrays.asList("b1", "b2"));
        ArrayList<String> original = new ArrayList<>(Arrays.asList("copy"));
        // sendCopyData is expected to deliver an equal but distinct copy.
        client.sendCopyData(original);
        // A JSON string is read back as a Pojo through getData(Class).
        client.sendData("{\"id\":\"a1\",\"amount\":5}");
        client.sendData("boom");

        assertEquals("plain", RecordingTask.next("sm-single").getData());
        FlowTask received = RecordingTask.next("sm-single");
        assertSame(flowTask, received);
        assertEquals("sm-single", received.getQueueName());
        assertEquals("b1", RecordingTask.next("sm-single").getData());
        assertEquals("b2", RecordingTask.next("sm-single").getData());
        Object copy = RecordingTask.next("sm-single").getData();
        assertEquals(original, copy);
        assertNotSame(original, copy);
        RecordingTask.Pojo pojo = RecordingTask.next("sm-single").getData(RecordingTask.Pojo.class);
        assertEquals("a1", pojo.id);
        assertEquals(5, pojo.amount);
        Exception error = RecordingTask.queue(RecordingTask.FAILED, "sm-single").poll(10, TimeUnit.SECONDS);
        assertEquals("boom", error.getMessage());

        RecordingTask worker = RecordingTask.WORKERS.get("sm-single");
        // "task" from the task's own map beats "manager". region comes only from the manager, and
        // weight falls back to the default 7.
        assertEquals("task", worker.label);
        assertEquals("east", worker.region);
        assertEquals(7, worker.weight);

        // a FlowTask taken from a queue is passed on as a copy
        HandClient.ts("sm-grouped").sendCopyData(received);
        FlowTask passedOn = RecordingTask.next("sm-grouped");
        assertEquals("flow", passedOn.getData());
        assertEquals("sm-grouped", passedOn.getQueueName());
        worker = RecordingTask.WORKERS.get("sm-grouped");
        assertEquals("grouped", worker.label);
        // weight 3 comes from the group map. The task's label "grouped" beats the group's "group".
        assertEquals(3, worker.weight);
        assertEquals("east", worker.region);

        try {
            // A plain Object is not Serializable, so copying it is expected to fail with the
            // message below.
            client.sendCopyData(new Object());
            fail("an object that can't be serialized was copied");
        } catch (RuntimeException e) {
            assertEquals("类复制异常！", e.getMessage());
        }
    }

    @Test
    public void addTaskWhileRunning() throws Exception {
        start(null);
        assertTrue(SystemManager.addTask(RecordingTask.task("sm-added", 1)));
        Task unknown = RecordingTask.task("sm-unknown", 1);
        // A class name that can't be found makes addTask return false.
        unknown.setExecuteTask("org.dorridex.NoSuchTask");
        assertFalse(SystemManager.addTask(unknown));
        HandClient.ts("sm-added").sendData("late");
        assertEquals("late", RecordingTask.next("sm-added").getData());
    }

    @Test
    public void removeTaskStopsOneWorkerAtATime() throws Exception {
        start(null, RecordingTask.task("sm-remove", 2));
        // Waits until both workers are registered in allThread, so threadCount includes both.
        while (FieldFactory.allThread.get("sm-remove") == null || FieldFactory.allThread.get("sm-remove").size() < 2) {
            Thread.sleep(10);
        }
        int before = FieldFactory.threadCount.get();
        final CountDownLatch stopped = new CountDownLatch(1);
        final List<String> cleared = Collections.synchronizedList(new ArrayList<String>());
        assertTrue(SystemManager.removeTaskCallable("sm-remove", new StopCallable() {
            public void run() {
                stopped.countDown();
            }

            public void clearTaskCache(String queueName) {
                cleared.add(queueName);
            }
        }));
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        while (cleared.isEmpty()) {
            Thread.sleep(10);
        }
        assertEquals(Collections.singletonList("sm-remove"), cleared);
        // One of two workers has stopped, so threadSize for the queue drops from 2 to 1 and the
        // global threadCount drops by one.
        assertEquals(1, FieldFactory.threadSize.get("sm-remove").get());
        assertEquals(before - 1, FieldFactory.threadCount.get());

        assertTrue(SystemManager.removeTask("sm-remove"));
        // A second removeTask for the same queue returns false.
        assertFalse(SystemManager.removeTask("sm-remove"));
    }

    public static class CountingAuto extends RunnableTaskAuto {
        static final AtomicInteger CALLS = new AtomicInteger();

        @Override
        protected FlowTask execute(FlowTask flowTask) throws Exception {
            // An auto worker is expected to be called with a null FlowTask, since it runs without
            // queue input.
            assertNull(flowTask);
            CALLS.incrementAndGet();
            // The 5 ms pause keeps the loop from spinning; five calls within 10 seconds show that
            // it repeats.
            Thread.sleep(5);
            return null;
        }

        @Override
        protected void tryException(Exception e, FlowTask flowTask) {
        }
    }

    @Test
    public void autoWorkerKeepsExecuting() throws Exception {
        Task task = RecordingTask.task("sm-auto", 1);
        task.setExecuteTask(CountingAuto.class.getName());
        start(null, task);
        long end = System.currentTimeMillis() + 10000;
        while (CountingAuto.CALLS.get() < 5 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(CountingAuto.CALLS.get() >= 5);
    }
}
