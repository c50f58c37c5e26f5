/*
 * Builds the send loop for one queue. The runnable takes pushed items from the queue's local cache
 * and groups them up to the configured pipeline size. It hands each batch to the outside
 * connection and resends the same batch every second until the connection accepts it.
 */
package org.dorridex.datasource.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.dorridex.callback.ExternalProcessor;
import org.dorridex.datasource.DataConnection;
import org.dorridex.util.FieldFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 默认发送线程 把本地缓存的任务按流水线大小批量发送到外部连接
 * 
 */
public class DefaultSendThread extends ExternalProcessor {
	Logger log = LoggerFactory.getLogger(getClass());

	@Override
	public Runnable execute(final String queueName,
			final DataConnection dataConnection) {
		return new Runnable() {
			@Override
			public void run() {
				LinkedBlockingQueue<Object> localCache = FieldFactory.localCachePush
						.get(queueName);
				// Clamped to at least 1 so drainTo gets a non-negative limit. A configured 3 gives
				// one taken item plus up to 2 drained ones.
				int pipelineSize = Math.max(1, FieldFactory.config.get(queueName));
				List<Object> dataList = new ArrayList<Object>();
				while (true) {
					try {
						if (dataList.isEmpty()) {
							dataList.add(localCache.take());
							localCache.drainTo(dataList, pipelineSize - 1);
						} else {
							// 上次发送失败 等待后重发同一批
							Thread.sleep(1000);
						}
						// Only a true result starts a fresh list. A false result or a thrown
						// exception leaves dataList non-empty, so the next pass sleeps and resends
						// that batch.
						if (dataConnection.sendDataList(dataList)) {
							dataList = new ArrayList<Object>();
						}
					} catch (Exception e) {
						log.error("send data to [" + queueName + "] failed", e);
					}
				}
			}
		};
	}
}
