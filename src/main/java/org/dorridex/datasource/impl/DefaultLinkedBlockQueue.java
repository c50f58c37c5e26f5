/*
 * In-memory DataConnection backed by one LinkedBlockingQueue. Every queueName argument is ignored,
 * so one instance serves a single queue.
 */
package org.dorridex.datasource.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.dorridex.datasource.DataConnection;

/***
 * jdk default queue with memory
 * 
 * 
 */
public class DefaultLinkedBlockQueue implements DataConnection {
	private LinkedBlockingQueue<Object> linkedBlockingQueue;

	/**
	 * A null size makes the queue unbounded; with a size, put blocks while the queue is full.
	 */
	public DefaultLinkedBlockQueue(Integer queSize) {
		if (queSize != null) {
			linkedBlockingQueue = new LinkedBlockingQueue<Object>(queSize);
		} else {
			linkedBlockingQueue = new LinkedBlockingQueue<Object>();
		}
	}

	public DefaultLinkedBlockQueue() {
		this(null);
	}

	@Override
	public boolean sendData(Object data) throws Exception {
		linkedBlockingQueue.put(data);
		return true;
	}

	@Override
	public Object getData(String queueName) throws Exception {
		// poll does not wait; null means the queue is empty.
		return linkedBlockingQueue.poll();
	}

	@Override
	public List<Object> getDataList(String queueName, int maxSize) throws Exception {
		List<Object> resultList = new ArrayList<Object>();
		// drainTo moves at most maxSize items without waiting, and an empty drain is reported as
		// null rather than an empty list.
		if (linkedBlockingQueue.drainTo(resultList, maxSize) == 0) {
			return null;
		}
		return resultList;
	}

	@Override
	public Long size(String queueName) {
		return (long) linkedBlockingQueue.size();
	}

	@Override
	public String getDataSourceType() {
		// Yields "LinkedBlockingQueue".
		return linkedBlockingQueue.getClass().getSimpleName();
	}

	@Override
	public boolean sendDataList(List<Object> dataList) {
		// addAll throws IllegalStateException if capacity runs out partway, and elements added
		// before that point stay in the queue.
		return linkedBlockingQueue.addAll(dataList);
	}

}
