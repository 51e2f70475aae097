package com.ixmelor.smartfront.newCms.datasService;

/**
 * Receives the results of DetailsServiceHelper tasks, always on the main thread.
 */
public interface TaskListener {
	public void onRsult(TaskResult result);
}
