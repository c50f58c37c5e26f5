/*
 * Creates fixed-size thread pools and holds a small timing demo.
 */
package org.dorridex.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolUtils {

    public ThreadPoolExecutor getDefaultThreadPool(int coreSize) {
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows,
        // and DiscardOldestPolicy comes into play only once the executor has shut down.
        return new ThreadPoolExecutor(
                coreSize,
                coreSize,
                3L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                new ThreadPoolExecutor.DiscardOldestPolicy()
        );
    }

    public static void main(String[] args) throws InterruptedException {
        long start = System.currentTimeMillis();
        Thread.sleep(2000);
        long end = System.currentTimeMillis();
        System.out.println((start - end) / 100 > 1200);
    }
}
