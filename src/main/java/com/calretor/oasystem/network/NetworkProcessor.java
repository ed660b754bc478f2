/*
 * Runs callbacks on a fixed pool of IMAGE_NUM_TO_PROCESS (5) threads. submitNewTask queues a task
 * that hands a Msg to that Msg's own NetgCallback, and tasks beyond five wait in the pool's queue.
 * The single instance is built lazily, and shutdown discards it so the next getImageProcessor call
 * builds a new pool.
 */
package com.calretor.oasystem.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络任务处理器,通过一个线程池来限制同时执行的任务个数
 */
public class NetworkProcessor {
	/**
	 * 同时执行的任务个数（线程数）
	 */
	public static final int IMAGE_NUM_TO_PROCESS = 5;
	private static NetworkProcessor mImageProcessor = null;
	private ExecutorService mExecutorService = null;

	private NetworkProcessor(int numToProcess) {
		mExecutorService = Executors.newFixedThreadPool(numToProcess);
	}

	public static NetworkProcessor getImageProcessor() {
		if (mImageProcessor == null) {
			mImageProcessor = new NetworkProcessor(IMAGE_NUM_TO_PROCESS);
		}
		return mImageProcessor;
	}

	public void submitNewTask(final Msg msg) {
		mExecutorService.submit(new Runnable() {

			@Override
			public void run() {
				// Runs on a pool thread, not the caller's. An exception thrown here stays inside
				// the Future that submit returns, which is not kept.
				msg.getNetgCallback().onMsg(msg);

			}
		});
	}

	/**
	 * 停止线程池的工作
	 */
	public void shutdown() {
		mExecutorService.shutdown();
		mImageProcessor = null;
	}
}
