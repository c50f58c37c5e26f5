/*
 * Tests HandClient's static helpers and TimeWatch: back-pressure checks on a queue without workers
 * and on one with a worker, pacing by key and by count through HandClient.sleep, list splitting,
 * JSON round trips, and the watch's start and stop rules. Queues are started through
 * SystemManagerTest.start with RecordingTask workers.
 */
package org.dorridex;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dorridex.hand.HandClient;
import org.dorridex.util.FieldFactory;
import org.dorridex.util.TimeWatch;
import org.junit.Test;

public class HandClientTest {

    interface Call {
        void run() throws Exception;
    }

    /**
     * Wall-clock milliseconds one call takes. The tests use it to tell a paced call (at least the
     * 300 ms pause) from a free one (under 150 ms).
     */
    static long timed(Call call) throws Exception {
        long start = System.currentTimeMillis();
        call.run();
        return System.currentTimeMillis() - start;
    }

    @Test
    public void backPressure() throws Exception {
        // "hc-full" has zero worker threads, so sent items stay queued; "hc-drain" has one worker
        // that empties its queue.
        SystemManagerTest.start(null, RecordingTask.task("hc-full", 0), RecordingTask.task("hc-drain", 1));
        HandClient full = HandClient.ts("hc-full");
        // The assertions expect overSize(n) to hold while fewer than n items are queued: 0 < 1 and
        // 3 < 4 hold, but 3 < 3 does not.
        assertTrue(full.overSize(1));
        assertFalse(HandClient.blockPoint("hc-full", 1));
        for (int i = 0; i < 3; i++) {
            full.sendData(i);
        }
        assertFalse(full.overSize(3));
        assertTrue(full.overSize(4));
        assertTrue(HandClient.blockPoint("hc-full", 3));
        long waited = System.currentTimeMillis();
        // With no worker draining "hc-full", blockPointCas with a 200 ms limit is expected to give
        // up with false after at least that long.
        assertFalse(HandClient.blockPointCas("hc-full", 3, 200));
        assertTrue(System.currentTimeMillis() - waited >= 200);

        for (int i = 0; i < 50; i++) {
            HandClient.ts("hc-drain").sendData(i);
        }
        // The single worker takes all 50 items, so the wait returns true and the connection's size
        // reads 0.
        assertTrue(HandClient.blockPointCas("hc-drain", 1));
        assertEquals(0L, FieldFactory.queueMap.get("hc-drain").size("hc-drain").longValue());
    }

    @Test
    public void pacing() throws Exception {
        // Expected for the key "same": the first call is free, an immediate repeat waits the full
        // 300 ms, and the call after it is free again. A call with the key "other" in between
        // leaves the next "same" call free.
        Call unique = () -> HandClient.sleep("same", 300L);
        assertTrue(timed(unique) < 150);
        assertTrue(timed(unique) >= 300);
        assertTrue(timed(unique) < 150);
        HandClient.sleep("other", 300L);
        assertTrue(timed(unique) < 150);

        // Clears this thread's counted-pacing entry, keyed "ST" plus the thread id, so the count
        // starts from zero whatever ran earlier on this thread.
        FieldFactory.lastExecutorTime.remove("ST" + Thread.currentThread().getId());
        // With a count of 2 and 300 ms, the test expects four free calls, then a fifth that waits,
        // then a free sixth.
        Call counted = () -> HandClient.sleep(2, 300L);
        for (int i = 0; i < 4; i++) {
            assertTrue(timed(counted) < 150);
        }
        assertTrue(timed(counted) >= 300);
        assertTrue(timed(counted) < 150);
    }

    @Test
    public void helpers() {
        // Splitting 5 items by 2 gives [1,2], [3,4], [5]. An empty list or a chunk size of 0
        // yields an empty result.
        assertEquals(Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3, 4), Collections.singletonList(5)),
                HandClient.splitList(Arrays.asList(1, 2, 3, 4, 5), 2));
        assertTrue(HandClient.splitList(Collections.emptyList(), 2).isEmpty());
        assertTrue(HandClient.splitList(Arrays.asList(1, 2), 0).isEmpty());

        List<RecordingTask.Pojo> pojos = HandClient.jsonToList(
                "[{\"id\":\"a\",\"amount\":1},{\"id\":\"b\",\"amount\":2}]", RecordingTask.Pojo.class);
        assertEquals("b", pojos.get(1).id);
        assertEquals(2, pojos.get(1).amount);
        assertEquals("a", HandClient.jsonToPojo(HandClient.objectToJson(pojos.get(0)), RecordingTask.Pojo.class).id);

        // A new watch reads 0. Stopping before a start, or starting a running watch, throws
        // IllegalStateException.
        TimeWatch watch = new TimeWatch();
        assertEquals(0, watch.getRunnerTimeMillis());
        try {
            watch.stop();
            fail("stopped a watch that was not running");
        } catch (IllegalStateException expected) {
        }
        watch.start();
        try {
            watch.start();
            fail("started a running watch");
        } catch (IllegalStateException expected) {
        }
        watch.stop();
        assertTrue(watch.getRunnerTimeMillis() < 1000);
    }
}
