/*
 * Queues runnables on the creating thread's looper; they run in posting order.
 */
package com.zallato.tongqu.util;

import android.os.Handler;

/**
 * 在创建它的线程上，按提交顺序逐个执行任务
 */
public class DeferedHandler {
	private final Handler mHandler = new Handler();

	public void post(Runnable runnable) {
		mHandler.post(runnable);
	}
}
