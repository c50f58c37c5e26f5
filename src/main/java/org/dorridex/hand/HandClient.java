/*
 * Client helper bound to one queue name, cached per name by ts. It wraps payloads into FlowTask
 * objects that carry the queue name and the queue's registered serializer. It then hands them to a
 * local push cache, the queue's own DataConnection or the shared public connection. Static helpers
 * add per-thread throttling through FieldFactory.lastExecutorTime, back-pressure checks against
 * queue size, list splitting and Jackson JSON conversion.
 */
package org.dorridex.hand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.JavaType;
import org.dorridex.datasource.DataConnection;
import org.dorridex.pojo.FlowTask;
import org.dorridex.serializable.JsonSerializable;
import org.dorridex.systemhandler.SystemManager;
import org.dorridex.util.CloneUtils;
import org.dorridex.util.EntityFull;
import org.dorridex.util.FieldFactory;

/**
 * 客户端工具类 可完成send，sleep等操作
 * 
 */
public class HandClient {
	/**
	 * One Jackson mapper is shared by all JSON helpers below.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private String queueName;

	public HandClient() {
	}

	public HandClient(String queueName) {
		this.queueName = queueName;
	}

	/**
	 * 获取Hander客户端
	 * 
	 * @param queueName
	 *            队列名称
	 * @return
	 */
	public static HandClient ts(String queueName) {
		// Returns the client cached for this queue name, creating and registering one on the first
		// request.
		HandClient handClient = FieldFactory.handClientMap.get(queueName);
		if (handClient == null) {
			synchronized (HandClient.class) {
				if (handClient == null) {
					handClient = new HandClient(queueName);
					FieldFactory.handClientMap.put(queueName, handClient);
				}
			}
		}
		return handClient;
	}

	/**
	 * 发送数据
	 * 
	 * @param data
	 *            任务数据
	 * @throws Exception
	 */
	public void sendData(Object data) throws Exception {
		// A queue with no dedicated connection falls back to the system-wide public connection.
		DataConnection dataConnection = FieldFactory.queueMap.get(queueName);
		if (dataConnection == null) {
			dataConnection = SystemManager.publicConnection;
		}
		// An existing FlowTask keeps a serializer it already has, and only a missing one is filled
		// from the queue's registration. Its queue name is always set to this client's.
		if (data instanceof FlowTask) {
			if (((FlowTask) data).getJsonSerializable() == null) {
				JsonSerializable jsonSerializable = FieldFactory.jsonSerialized
						.get(queueName);
				if (jsonSerializable != null) {
					((FlowTask) data).setJsonSerializable(jsonSerializable);
				}
			}
			((FlowTask) data).setQueueName(queueName);
		} else {
			FlowTask flowTask = new FlowTask();
			JsonSerializable jsonSerializable = FieldFactory.jsonSerialized
					.get(queueName);
			if (jsonSerializable != null) {
				flowTask.setJsonSerializable(jsonSerializable);
			}
			flowTask.setQueueName(queueName);
			flowTask.setTaskObj(data);
			data = flowTask;
		}
		// If a local push cache is registered for the queue, data goes there instead of to the
		// connection; put waits while that queue is bounded and full.
		LinkedBlockingQueue<Object> localCache = FieldFactory.localCachePush.get(queueName);
		if (localCache != null) {
			localCache.put(data);
		} else {
			dataConnection.sendData(data);
		}
	}

	/**
	 * 批量发送数据
	 * 
	 * @param data
	 * @throws Exception
	 */
	public void sendDataBatch(List<?> data) throws Exception {
		DataConnection dataConnection = FieldFactory.queueMap.get(queueName);
		if (dataConnection == null) {
			dataConnection = SystemManager.publicConnection;
		}
		List<Object> flowTasks = new ArrayList<Object>();
		for (Object object : data) {
			// Unlike sendData, a FlowTask here is always given the queue's serializer, which is
			// null when none is registered.
			if (object instanceof FlowTask) {
				FlowTask flowTask = (FlowTask) object;
				JsonSerializable jsonSerializable = FieldFactory.jsonSerialized
						.get(queueName);
				flowTask.setJsonSerializable(jsonSerializable);
				flowTask.setQueueName(queueName);
				flowTasks.add(flowTask);
			} else {
				// Plain objects are wrapped by EntityFull.taskFull.
				flowTasks.add(EntityFull.taskFull(queueName, object));
			}
		}
		// The whole batch goes straight to the connection, bypassing the local push cache that
		// sendData uses.
		dataConnection.sendDataList(flowTasks);
	}

	/**
	 * 深层复制数据然后发送
	 * 
	 * @param data
	 * @throws Exception
	 */
	public void sendCopyData(Object data) throws Exception {
		Object clone = CloneUtils.clone(data);
		// A null clone result counts as a copy failure, so nothing is sent.
		if (clone == null) {
			throw new RuntimeException("类复制异常！");
		}
		sendData(clone);
	}

	/***
	 * 
	 * @param unique
	 *            任务种类
	 * @param sleepTime
	 *            停留时间 毫秒
	 * @throws InterruptedException
	 */
	public static void sleep(String unique, Long sleepTime)
			throws InterruptedException {
		// Pairs calls per thread. The first call records unique and returns. The next call sleeps
		// only if it passes the same unique, then clears the record. E.g. sleep("a", 5) twice
		// sleeps 5 ms on the second call, and a third call starts a new pair.
		long id = Thread.currentThread().getId();
		Object uniqueV = FieldFactory.lastExecutorTime.get(id);
		if (uniqueV == null) {
			FieldFactory.lastExecutorTime.put(id, unique);
			return;
		}
		if (unique == uniqueV || uniqueV.equals(unique)) {
			Thread.sleep(sleepTime);
		}
		FieldFactory.lastExecutorTime.remove(id);
	}

	/**
	 * 
	 * @param splitSize
	 *            等待之前运行数目
	 * @param sleepTime
	 *            等待的时间 毫秒
	 * @throws InterruptedException
	 */
	public static void sleep(int splitSize, Long sleepTime)
			throws InterruptedException {
		// Per-thread call counter keyed by "ST" plus the thread id. The first call stores 0. Later
		// calls increment the count until it exceeds splitSize, then sleep and reset to 0. With
		// splitSize 10 the count climbs from 0 to 11 over eleven calls, and the twelfth call
		// sleeps.
		String st = "ST" + Thread.currentThread().getId();
		Object orderCount = FieldFactory.lastExecutorTime.get(st);
		if (orderCount == null) {
			FieldFactory.lastExecutorTime.put(st, 0l);
			return;
		}
		Long nowSize = Long.valueOf(String.valueOf(orderCount));
		if (nowSize > splitSize) {
			nowSize = 0l;
			Thread.sleep(sleepTime);
		} else {
			nowSize++;
		}
		FieldFactory.lastExecutorTime.put(st, nowSize);
	}

	/**
	 * 默认调用次数超过1000次后sleep 1毫秒
	 * 
	 * @throws InterruptedException
	 */
	public static void defaultSleep() throws InterruptedException {
		// By the counting above, this sleeps 1 ms about once every 1002 calls on the same thread.
		sleep(1000, 1l);
	}

	/**
	 * 队列中的任务是否大于permits个
	 * 
	 * @param permits
	 * @return 大于返回false 否则返回true
	 */
	public boolean overSize(Integer permits) {
		// A null limit counts as never exceeded.
		if (permits == null) {
			return true;
		}
		DataConnection dataConnection = FieldFactory.queueMap.get(queueName);
		if (dataConnection == null) {
			dataConnection = SystemManager.publicConnection;
		}
		if (dataConnection != null) {
			Long size = dataConnection.size(queueName);
			// True while the queue holds fewer than permits items; with no connection at all, the
			// result is false.
			return size < permits;
		}
		return false;
	}

	/**
	 * Inverse of overSize: true when the queue has reached permits items or no connection exists,
	 * meaning the caller should wait.
	 */
	public static boolean blockPoint(String queue, int permits) {
		boolean block = ts(queue).overSize(permits);
		if (block) {
			return false;
		}
		return true;
	}

	/**
	 * Waits while blockPoint reports the queue full, pausing briefly through the per-thread
	 * counter in sleep(int, Long). Returns true once there is room, or false once a positive
	 * timeOut in milliseconds has passed; timeOut 0 waits with no limit.
	 */
	public static boolean blockPointCas(String queue, int permits, int timeOut) {
		long nowTime = System.currentTimeMillis();
		while (blockPoint(queue, permits)) {
			try {
				if (timeOut > 0) {
					long c = System.currentTimeMillis() - nowTime;
					if (c > timeOut) {
						return false;
					}
				}
				sleep(10, 1l);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	public static boolean blockPointCas(String queue, int permits) {
		return blockPointCas(queue, permits, 0);
	}

	/**
	 * 集合拆分
	 * 
	 * @param source
	 *            集合元数据,不能为空
	 * @param size
	 *            待拆分的集合元素个数
	 * @return 拆分后的集合
	 */
	public static <T> List<List<T>> splitList(List<T> source, int size) {
		if (source == null || source.isEmpty() || size < 1) {
			return Collections.emptyList();
		}
		List<List<T>> result = new ArrayList<List<T>>();
		int sourceSize = source.size();
		// Ceiling division: 10 items with size 3 gives 4 chunks, [0,3), [3,6), [6,9) and [9,10).
		int quotient = (sourceSize + size - 1) / size;
		for (int i = 0; i < quotient; i++) {
			// Chunks are subList views backed by source, so later structural changes to source
			// invalidate them.
			List<T> currentList = source.subList(i * size,
					(i + 1) * size > sourceSize ? sourceSize : size * (i + 1));
			result.add(currentList);
		}
		return result;
	}

	public static <T> T jsonToPojo(String jsonData, Class<T> beanType) {
		try {
			return MAPPER.readValue(jsonData, beanType);
		} catch (Exception e) {
			// Checked Jackson errors are rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	public static String objectToJson(Object data) {
		try {
			return MAPPER.writeValueAsString(data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static <T> List<T> jsonToList(String jsonData, Class<T> clz) {
		// Builds List<clz> as the target type, so elements are bound to clz instead of to generic
		// maps.
		JavaType javaType = MAPPER.getTypeFactory().constructParametricType(
				List.class, clz);
		try {
			return MAPPER.readValue(jsonData, javaType);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
