/*
 * Polls every queue in FieldFactory.queueMap once a second and wakes at most one thread per queue
 * from that queue's set in FieldFactory.threadStatus. A queue gets a wake-up when it holds more
 * than 100 items, or when it holds any items and the set's size equals that queue's worker count
 * in FieldFactory.threadSize. The chosen thread is unparked and then removed from the set, so the
 * set only lists threads that have not yet been woken.
 */
package org.dorridex.listener;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.dorridex.datasource.DataConnection;
import org.dorridex.util.FieldFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChildListenerThread implements Runnable {

    Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public void run() {
        // The loop never exits. The outer catch logs the error and goes on, so a failure,
        // including an interrupt during the sleep, does not end the thread.
        while (true) {
            try {
                //遍历队列
                Set<Map.Entry<String, DataConnection>> entries = FieldFactory.queueMap.entrySet();
                for (Map.Entry<String, DataConnection> entry : entries) {
                    // Each queue has its own try, so a failing size lookup on one queue does not
                    // skip the rest of this pass.
                    try {
                        String key = entry.getKey();
                        DataConnection value = entry.getValue();
                        Long size = value.size(key);
                        //获取睡眠阻塞的线程
                        Set<Thread> threads = FieldFactory.threadStatus.get(key);
                        AtomicInteger threadSize = FieldFactory.threadSize.get(key);

                        // Queues without a worker counter are skipped before the comparison below,
                        // which reads threadSize.get().
                        if (threadSize == null) {
                            continue;
                        }
                        //队列消息>100 , 队列消息大于0并且线程全部睡眠 唤醒一个
                        if (size > 100 || (threads.size() == threadSize.get() && size > 0)) {
                            Iterator<Thread> iterator = threads.iterator();
                            Thread thread = null;
                            if (iterator.hasNext()) {
                                thread = iterator.next();
                                //唤醒处于阻塞状态的线程
                                LockSupport.unpark(thread);
                                logger.info("唤醒线程：" + thread.getName());
                            }
                            //删除队列睡眠
                            if (thread != null) {
                                FieldFactory.threadStatus.get(key).remove(thread);
                            }
                        }
                    } catch (Exception e) {
                        logger.error("检查队列失败：" + entry.getKey(), e);
                    }
                }
                Thread.sleep(1000);
            } catch (Exception e) {
                logger.error("监听线程异常", e);
            }
        }
    }
}
