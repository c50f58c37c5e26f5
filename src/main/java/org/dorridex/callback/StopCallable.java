/*
 * Callback that a worker thread runs after its loop ends, followed by cleanup of the queue's task
 * cache.
 */
package org.dorridex.callback;

/**
 * 停顿任务的回调
 * 
 */
public interface StopCallable {

	public void run();

	public void clearTaskCache(String queueName);

}
