package com.altavel.adsdk.net;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The worker threads for requests and reports. Urgent tasks go to the head of the queue, others
 * to its tail. Tasks never run on the caller's thread.
 */
public class TaskThreadPool {

	private static final int POOL_SIZE = 4;

	private final LinkedBlockingDeque<Runnable> queue = new LinkedBlockingDeque<Runnable>();
	private final ThreadPoolExecutor executor;

	private TaskThreadPool() {
		final AtomicInteger count = new AtomicInteger();
		executor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 0L, TimeUnit.MILLISECONDS, queue, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "adsdk-task-" + count.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		});
		// The workers take from the queue, so a task put straight at its head is picked up.
		executor.prestartAllCoreThreads();
	}

	private static class SingletonHolder {
		private static TaskThreadPool instance = new TaskThreadPool();
	}

	public static TaskThreadPool getInstance() {
		return SingletonHolder.instance;
	}

	public void executeUrgent(Runnable task) {
		queue.offerFirst(task);
	}

	public void execute(Runnable task) {
		executor.execute(task);
	}
}
