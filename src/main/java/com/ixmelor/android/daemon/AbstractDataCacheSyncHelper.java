package com.ixmelor.android.daemon;

import android.content.Context;

import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.utils.Assert;

import java.util.concurrent.CancellationException;

/**
 * Base of the helpers that keep one catalog of local data in sync with the agent. It holds the
 * context, the meta and the default listener, and reports results to the listener.
 * <p>
 * One helper may serve several tasks of its meta at once, each on its own thread. The listener and
 * the status poller a task sets are therefore kept per thread: a task's work reports to its own
 * listener and stops on its own cancellation. Without one set, the listener is the one given at
 * construction.
 */
public abstract class AbstractDataCacheSyncHelper {

	protected final Context context;
	private final LocalDataMeta localDataMeta;
	private final DataDaemonTaskListener defaultDataListener;
	private final ThreadLocal<DataDaemonTaskListener> dataListener = new ThreadLocal<DataDaemonTaskListener>();
	private final ThreadLocal<TaskStatusPoller> statusPoller = new ThreadLocal<TaskStatusPoller>();

	protected AbstractDataCacheSyncHelper(Context context, LocalDataMeta meta, DataDaemonTaskListener listener) {
		Assert.notNull(context);
		Assert.notNull(meta);
		this.context = context.getApplicationContext();
		this.localDataMeta = meta;
		this.defaultDataListener = listener;
	}

	public LocalDataMeta getLocalDataMeta() {
		return localDataMeta;
	}

	/**
	 * The listener of the calling thread's task, else the default one.
	 */
	public DataDaemonTaskListener getDataListener() {
		DataDaemonTaskListener listener = dataListener.get();
		return listener != null ? listener : defaultDataListener;
	}

	/**
	 * Sets the listener of the calling thread's task.
	 */
	public void setDataListener(DataDaemonTaskListener listener) {
		dataListener.set(listener);
	}

	/**
	 * Sets the poller of the calling thread's task.
	 */
	public void setStatusPoller(TaskStatusPoller poller) {
		statusPoller.set(poller);
	}

	/**
	 * Whether the calling thread's task is cancelled.
	 */
	protected boolean isTaskCancelled() {
		TaskStatusPoller poller = statusPoller.get();
		return poller != null && poller.isCancelled();
	}

	/**
	 * Throws CancellationException when the calling thread's task is cancelled.
	 */
	protected void checkTaskCancelled() {
		if (isTaskCancelled()) {
			throw new CancellationException(localDataMeta.getDataCode());
		}
	}

	/**
	 * Reports one result to the listener, if any.
	 */
	protected void postResult(DataDaemonTaskResult result) {
		DataDaemonTaskListener listener = getDataListener();
		if (listener != null) {
			listener.onResult(result);
		}
	}

}
