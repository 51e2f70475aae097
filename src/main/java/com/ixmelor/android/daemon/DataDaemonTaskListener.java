package com.ixmelor.android.daemon;

/**
 * Receives the results of daemon data tasks.
 */
public interface DataDaemonTaskListener {

	/**
	 * @param result one stage of a task, told by {@link DataDaemonTaskResult#getResultCode()}
	 */
	public void onResult(DataDaemonTaskResult result);

}
