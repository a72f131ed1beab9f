/*
 * Process-wide singleton holding one thread from newSingleThreadExecutor. Tasks wait in an
 * unbounded queue, and the class offers no shutdown.
 */
package com.zl.bulogame.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 单个后台线程, 任务按提交顺序逐个执行.
 */
public class SingleExecutor {
	private static final SingleExecutor instance = new SingleExecutor();
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static SingleExecutor getInstance() {
		return instance;
	}

	public void execute(Runnable task) {
		executor.execute(task);
	}
}
