package com.belrolia.taskbarw8.util.setting;

import android.os.AsyncTask;
import android.os.Build;

/**
 * Base task whose executeParalel runs on the shared thread pool from Honeycomb on, and through
 * plain execute on older releases.
 */
public abstract class AsyncTaskCompat extends AsyncTask {
	public final AsyncTask executeParalel(Object ... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
		} else {
			return execute(params);
		}
	}
}
