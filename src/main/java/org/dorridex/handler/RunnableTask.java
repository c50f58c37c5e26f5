/*
 * Worker loop for one queue. Each pool thread registers itself in the shared FieldFactory maps,
 * then repeatedly drains up to 500 items from the queue's DataConnection. It runs execute on each
 * item as a FlowTask and routes failures to tryException. It records per-thread throughput and
 * parks itself after a long idle stretch. On stop it deregisters, lowers the thread counts and
 * runs the stop callback; setQueueName must be called before run.
 */
package org.dorridex.handler;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.dorridex.callback.StopCallable;
import org.dorridex.datasource.DataConnection;
import org.dorridex.hand.HandClient;
import org.dorridex.pojo.FlowTask;
import org.dorridex.util.EntityFull;
import org.dorridex.util.FieldFactory;
import org.dorridex.util.TimeWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户执行任务类，用户只需覆盖execute方法和tryException方法 任务类也可以使用框架提供的 client来实现链式
 * 
 */
public abstract class RunnableTask implements Runnable {
	Logger log = LoggerFactory.getLogger(getClass());
	// 计数器
	private static AtomicInteger atom = new AtomicInteger(1);
	/**
	 * Loop flag cleared by stop. It is checked once per iteration, so a batch in progress finishes
	 * first.
	 */
	private boolean isRun = true;
	private String queueName;
	private StopCallable stopCallable;

	// this queue name of Task
	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	@Override
	public void run() {
		Thread thread = Thread.currentThread();
		// The static counter is shared by every task instance, so the numbers are unique across
		// all queues, e.g. pool-orders-1, then pool-mail-2.
		thread.setName("pool-" + queueName + "-" + atom.getAndIncrement());
		// threadRun must already hold a collection for this queue, or this line throws.
		FieldFactory.threadRun.get(queueName).add(thread);

		// Locking the map makes the get-or-create of the per-queue thread set atomic when workers
		// start together.
		synchronized (FieldFactory.allThread) {
			Set<Thread> allThread = FieldFactory.allThread.get(queueName);
			if (allThread == null) {
				allThread = Collections.synchronizedSet(new HashSet<Thread>());
			}
			allThread.add(thread);
			FieldFactory.allThread.put(queueName, allThread);
			FieldFactory.queueAndRunnable.put(thread.getName(), this);
		}
		DataConnection dataConnection = FieldFactory.queueMap.get(queueName);
		FlowTask flowTask = null;
		TimeWatch timeWatch = new TimeWatch();
		FieldFactory.lastRunTime.put(thread.getName(),
				System.currentTimeMillis());
		int nullCount = 0;
		long handledCount = 0;
		while (isRun) {
			try {
				if (!timeWatch.isRunning()) {
					timeWatch.start();
				}
				// A null result, not an empty list, marks an idle poll.
				List<Object> data = dataConnection.getDataList(queueName, 500);
				if (data == null) {
					FieldFactory.secondFlow.put(thread.getName(), 0l);
					// nullCount is capped at 101, just past the idle threshold of 100 consecutive
					// empty polls.
					if (nullCount < 101) {
						nullCount++;
					}
					HandClient.defaultSleep();
					// Parks only once the stopwatch shows at least 120 s and there have been more
					// than 100 consecutive empty polls.
					if (timeWatch.getRunnerTimeSeconds() >= 120
							&& nullCount > 100) {
						timeWatch.stop();
						boolean succ = true;
						// Repeats the add until it does not throw.
						do {
							try {
								FieldFactory.threadStatus.get(queueName).add(
										thread);
								succ = false;
							} catch (Exception e) {
								e.printStackTrace();
							}
						} while (succ);
						log.info("no data over 2 minute this thread was sleep :["
								+ thread + "],[" + queueName + "],[" + getClass() + "]");
						FieldFactory.threadRun.get(queueName).remove(thread);
						FieldFactory.lastRunTime.remove(thread.getName());
						// Blocks until stop or another caller unparks this thread. Afterwards the
						// thread registers as running again and the loop re-checks isRun.
						LockSupport.park();
						FieldFactory.threadRun.get(queueName).add(thread);
						FieldFactory.lastRunTime.put(thread.getName(),
								System.currentTimeMillis());
						nullCount = 0;
					}
					continue;
				} else {
					nullCount = 0;
				}
				for (Object item : data) {
					try {
						// Raw items are wrapped so that execute always receives a FlowTask.
						if (item instanceof FlowTask) {
							flowTask = (FlowTask) item;
						} else {
							flowTask = EntityFull.taskFull(queueName, item);
						}
						execute(flowTask);
					} catch (Exception e) {
						try {
							// Errors from tryException are only printed, so the rest of the batch
							// still runs.
							tryException(e, flowTask);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
				handledCount += data.size();
				long totalTimeMillis = timeWatch.getRunnerTimeMillis();
				if (totalTimeMillis > 5000) {
					// Items per second over the measured window: 12000 items in 6000 ms gives
					// 2000. The stopwatch then restarts on the next iteration.
					long average = handledCount * 1000 / totalTimeMillis;
					FieldFactory.secondFlow.put(thread.getName(), average);
					timeWatch.stop();
					handledCount = 0;
				}
			} catch (Exception e) {
				try {
					// flowTask may be null here, or the last item of an earlier batch, because
					// failures of getDataList are also caught here.
					tryException(e, flowTask);
					HandClient.defaultSleep();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		FieldFactory.threadRun.get(queueName).remove(thread);
		// The last worker of a queue removes that queue's threadSize entry.
		if (FieldFactory.threadSize.get(queueName).decrementAndGet() == 0) {
			FieldFactory.threadSize.remove(queueName);
		}
		FieldFactory.threadCount.decrementAndGet();
		// The callback runs on this worker thread after it has deregistered.
		if (stopCallable != null) {
			stopCallable.run();
			stopCallable.clearTaskCache(queueName);
		}
	}

	/**
	 * 需要实现的任务类
	 * 
	 * @param flowTask
	 * @return
	 * @throws Exception
	 */
	protected abstract FlowTask execute(FlowTask flowTask) throws Exception;

	/**
	 * 异常处理
	 * 
	 * @param e
	 * @param flowTask
	 */
	protected abstract void tryException(Exception e, FlowTask flowTask);

	/**
	 * 线程停止
	 * 
	 * @param thread
	 * @param stopCallable
	 * @return
	 */
	public boolean stop(Thread thread, final StopCallable stopCallable) {
		// The flag is set before unparking, so a parked worker wakes, passes the park and then
		// leaves the loop.
		isRun = false;
		this.stopCallable = stopCallable;
		LockSupport.unpark(thread);
		log.info(thread.getName() + " was stopping now!!!");
		return true;
	}
}
