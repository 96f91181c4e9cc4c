package com.google.android.gms.common.api;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Stand-in for Google Play services' PendingResult. The work starts at once on a background
 * thread; await() blocks for it (call it off the main thread), a ResultCallback gets it on the
 * main thread. The work itself turns its failures into a failed Status.
 */
public class PendingResult<R extends Result> {
	private final FutureTask<R> task;
	private ResultCallback<? super R> callback;

	/**
	 * A public constructor taking the work; the library's PendingResult is abstract and comes from
	 * API calls, not from callers.
	 */
	public PendingResult(Callable<R> work) {
		task = new FutureTask<R>(work) {
			@Override
			protected void done() {
				deliver();
			}
		};
		AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
	}

	public R await() {
		try {
			return task.get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public synchronized void setResultCallback(ResultCallback<? super R> callback) {
		this.callback = callback;
		if (task.isDone()) deliver();
	}

	private synchronized void deliver() {
		if (callback == null) return;
		final ResultCallback<? super R> c = callback;
		final R result = await();
		callback = null;
		new Handler(Looper.getMainLooper()).post(() -> c.onResult(result));
	}
}
