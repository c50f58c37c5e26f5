package org.dorridex;

import static org.junit.Assert.*;

import java.util.Set;

import org.dorridex.hand.HandClient;
import org.dorridex.util.FieldFactory;
import org.junit.Test;

public class IdleWakeTest {

    /** takes the code's own 2 minutes of idling */
    @Test
    public void idleWorkerParksAndIsWoken() throws Exception {
        SystemManagerTest.start(null, RecordingTask.task("idle-q", 1));
        Set<Thread> sleeping = FieldFactory.threadStatus.get("idle-q");
        long end = System.currentTimeMillis() + 180000;
        while (sleeping.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(1000);
        }
        assertEquals(1, sleeping.size());
        assertTrue(FieldFactory.threadRun.get("idle-q").isEmpty());

        HandClient.ts("idle-q").sendData("wake");
        assertEquals("wake", RecordingTask.next("idle-q").getData());
        assertEquals(1, FieldFactory.threadRun.get("idle-q").size());
    }
}
