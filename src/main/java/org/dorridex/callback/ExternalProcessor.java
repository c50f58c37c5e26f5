package org.dorridex.callback;

import org.dorridex.datasource.DataConnection;

/**
 * 扩展接口 可实现分流
 * 
 */
public abstract class ExternalProcessor {
	/***
	 * @param queueName 队列名称
	 * @param dataConnection 从该队列中取数据
	 * @return 框架中定义好的任务类
	 */
	public abstract Runnable execute(String queueName,
			DataConnection dataConnection);

}
