package com.elrovan.weatherwhiskers;

import android.os.AsyncTask;

public class AndroidUtils {

	/**
	 * Runs the task on the thread pool, so it does not wait behind other tasks on the serial executor.
	 */
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
