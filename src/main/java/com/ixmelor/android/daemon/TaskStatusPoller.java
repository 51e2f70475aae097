package com.ixmelor.android.daemon;

/**
 * Polled by long running work (sync pages, downloads) to stop when its task is cancelled. An
 * AsyncTask implements it as it is.
 */
public interface TaskStatusPoller {

	public boolean isCancelled();

}
