/*
 * Tests a worker's idle handling. A single worker on an empty queue is expected to move from
 * threadRun into threadStatus once idle, and one send wakes it back into threadRun. A second test
 * gives a queue a connection whose size always throws, and checks that the listener calls it fewer
 * than 1000 times in 2 seconds.
 */
package org.dorridex;

import static org.junit.Assert.*;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.dorridex.datasource.impl.DefaultLinkedBlockQueue;
import org.dorridex.hand.HandClient;
import org.dorridex.pojo.Task;
import org.dorridex.util.FieldFactory;
import org.junit.Test;

public class IdleWakeTest {

    /** takes the code's own 2 minutes of idling */
    @Test
    public void idleWorkerParksAndIsWoken() throws Exception {
        SystemManagerTest.start(null, RecordingTask.task("idle-q", 1));
        Set<Thread> sleeping = FieldFactory.threadStatus.get("idle-q");
        // Polls once a second for up to 180 seconds until the worker appears in the sleeping set.
        long end = System.currentTimeMillis() + 180000;
        while (sleeping.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(1000);
        }
        assertEquals(1, sleeping.size());
        assertTrue(FieldFactory.threadRun.get("idle-q").isEmpty());

        HandClient.ts("idle-q").sendData("wake");
        // The woken worker executes the item, after which it is expected back in threadRun.
        assertEquals("wake", RecordingTask.next("idle-q").getData());
        assertEquals(1, FieldFactory.threadRun.get("idle-q").size());
    }

    @Test
    public void brokenQueueDoesNotSpinTheListener() throws Exception {
        final AtomicInteger sizeCalls = new AtomicInteger();
        Task task = RecordingTask.task("idle-broken", 0);
        task.setDataConnection(new DefaultLinkedBlockQueue() {
            @Override
            public Long size(String queueName) {
                sizeCalls.incrementAndGet();
                throw new IllegalStateException("connection lost");
            }
        });
        SystemManagerTest.start(null, task);
        Thread.sleep(2000);
        FieldFactory.queueMap.remove("idle-broken");
        // The call count is also the assertion message, so a failure shows how often size was
        // called.
        assertTrue(String.valueOf(sizeCalls.get()), sizeCalls.get() < 1000);
    }
}
