/*
 * Worker variant that skips queue polling: run calls execute(null) in an endless loop, passing
 * failures to tryException and pausing through HandClient.defaultSleep.
 */
package org.dorridex.handler;

import org.dorridex.hand.HandClient;
import org.dorridex.pojo.FlowTask;

/**
 * 用于不需要操作定义的任务类worker，不需要进行任务重试退出等复杂操作
 * 
 * 
 */
public abstract class RunnableTaskAuto extends RunnableTask {

	@Override
	public void run() {
		// This loop has no exit condition; it does not read the flag that stop clears.
		while (true) {
			try {
				execute(null);
			} catch (Exception e) {
				tryException(e, null);
				try {
					HandClient.defaultSleep();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * 必须实现真实的执行方法，不需要使用flowtask可传null
	 */
	@Override
	protected abstract FlowTask execute(FlowTask flowTask) throws Exception;

	/**
	 * 异常处理
	 */
	@Override
	protected abstract void tryException(Exception e, FlowTask flowTask);
}
