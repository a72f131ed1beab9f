/*
 * Eagerly created singleton wrapping a fixed pool of four threads. Tasks beyond four wait in an
 * unbounded queue and may finish in any order.
 */
package com.zl.bulogame.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 应用共用的后台线程池 (数据库, 文件等耗时工作).
 */
public class ThreadPool {
	private static final ThreadPool instance = new ThreadPool();
	private final ExecutorService executor = Executors.newFixedThreadPool(4);

	public static ThreadPool getInstance() {
		return instance;
	}

	public void execute(Runnable task) {
		executor.execute(task);
	}
}
