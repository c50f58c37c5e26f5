/*
 * Stop callback that only logs the finishing thread's name and leaves the queue's task cache
 * untouched.
 */
package org.dorridex.callback.impl;

import org.dorridex.callback.StopCallable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultStopCallable implements StopCallable {
	Logger log = LoggerFactory.getLogger(getClass());
	@Override
	public void clearTaskCache(String queueName) {

	}

	@Override
	public void run() {
		// RunnableTask calls this on the stopping worker thread itself, so the current thread name
		// is the worker's.
		log.info(Thread.currentThread().getName() + " was stop ");
	}

}
