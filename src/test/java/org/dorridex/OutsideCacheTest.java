/*
 * Tests queues that use an outside cache. Items pushed with HandClient reach a connection's
 * sendDataList in batches no larger than the pipeline size. A task's own processor runs on its
 * receive threads. A send to a queue nobody registered lands on the SystemManager's public
 * connection.
 */
package org.dorridex;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.dorridex.callback.ExternalProcessor;
import org.dorridex.datasource.DataConnection;
import org.dorridex.datasource.impl.DefaultLinkedBlockQueue;
import org.dorridex.hand.HandClient;
import org.dorridex.pojo.FlowTask;
import org.dorridex.pojo.Task;
import org.dorridex.systemhandler.SystemManager;
import org.junit.Test;

public class OutsideCacheTest {

    /** an outside connection that fails twice (an error, then false), records each batch it takes, and is slow to take one */
    static class RecordingConnection extends DefaultLinkedBlockQueue {
        final List<Integer> batches = Collections.synchronizedList(new ArrayList<Integer>());
        /**
         * Counts down once per call: 2 throws, 1 returns false, and 0 or below records and
         * forwards the batch. The first real batch therefore arrives after two retries.
         */
        final AtomicInteger failures = new AtomicInteger(2);

        @Override
        public boolean sendDataList(List<Object> dataList) {
            int failure = failures.getAndDecrement();
            if (failure == 2) {
                throw new IllegalStateException("connection lost");
            } else if (failure == 1) {
                return false;
            }
            batches.add(dataList.size());
            try {
                // The 100 ms pause on each accepted batch lets further pushes pile up in the local
                // cache, so later batches can fill to the pipeline size of 3.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return super.sendDataList(dataList);
        }
    }

    @Test
    public void pushedItemsReachTheConnectionInPipelines() throws Exception {
        // Runs twice, giving the connection once through the task's map and once through the
        // manager's map, so that both places are read.
        for (String from : new String[]{"task", "manager"}) {
            String queue = "oc-" + from;
            RecordingConnection connection = new RecordingConnection();
            Map<String, Object> map = Collections.singletonMap("dataConnection", connection);
            Task task = RecordingTask.task(queue, 1);
            task.setUseOtherCache(true);
            task.setPipelineSize(3);
            if (from.equals("task")) {
                task.setMapzz(map);
                SystemManagerTest.start(null, task);
            } else {
                SystemManagerTest.start(new HashMap<Object, Object>(map), task);
            }
            Set<Object> sent = new HashSet<>();
            for (int i = 0; i < 10; i++) {
                HandClient.ts(queue).sendData(i);
                sent.add(i);
            }
            Set<Object> received = new HashSet<>();
            // Order is not checked, only that each of the ten items came back once, hence sets.
            for (int i = 0; i < 10; i++) {
                received.add(RecordingTask.next(queue).getData());
            }
            assertEquals(sent, received);
            int total = 0;
            for (int size : connection.batches) {
                assertTrue(connection.batches.toString(), size <= 3);
                total += size;
            }
            // Ten items in batches of at most 3 must add up to 10, and at least one full batch of
            // 3 is expected.
            assertEquals(10, total);
            assertTrue(connection.batches.toString(), connection.batches.contains(3));
        }
    }

    @Test
    public void ownProcessorRunsOnReceiveThreads() throws Exception {
        final Set<Thread> threads = Collections.synchronizedSet(new HashSet<Thread>());
        final CountDownLatch ran = new CountDownLatch(3);
        // The task has zero worker threads; the three runnables are expected to come from
        // setReceiveThreadSize(3), each on its own thread.
        Task task = RecordingTask.task("oc-processor", 0);
        task.setUseOtherCache(true);
        task.setReceiveThreadSize(3);
        task.setProcessor(new ExternalProcessor() {
            // execute receives the task's queue name. The runnable it returns is what each receive
            // thread runs.
            public Runnable execute(String queueName, DataConnection dataConnection) {
                assertEquals("oc-processor", queueName);
                return () -> {
                    threads.add(Thread.currentThread());
                    ran.countDown();
                };
            }
        });
        SystemManagerTest.start(null, task);
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        assertEquals(3, threads.size());
    }

    @Test
    public void unregisteredQueueGoesToPublicConnection() throws Exception {
        DefaultLinkedBlockQueue publicConnection = new DefaultLinkedBlockQueue();
        // The public connection is set through an instance setter but read as a static field. The
        // finally block resets it so other tests don't see it.
        new SystemManager().setPublicConnection(publicConnection);
        try {
            HandClient.ts("oc-nobody").sendData("stray");
            // The stray item is expected wrapped in a FlowTask that carries the queue name.
            FlowTask flowTask = (FlowTask) publicConnection.getData("oc-nobody");
            assertEquals("stray", flowTask.getData());
            assertEquals("oc-nobody", flowTask.getQueueName());
            assertTrue(HandClient.blockPointCas("oc-nobody", 1, 1000));
        } finally {
            SystemManager.publicConnection = null;
        }
    }
}
