package com.ixmelor.android.daemon;

import android.os.Handler;

/**
 * Listening to the results of every daemon task.
 */
public interface DataDaemonTaskListenProvider {

	/**
	 * 监听所有任务，结果发送到Handler中
	 */
	public void listenTasks(Handler handler);

	/**
	 * 监听所有任务，结果回调到监听器中
	 * 
	 * @return the key to pass to {@link #unListenTask(Object)}
	 */
	public Object listenTasks(DataDaemonTaskListener listener);

	/**
	 * 取消监听
	 * 
	 * @param listenKey the Handler passed to or returned by listenTasks
	 */
	public void unListenTask(Object listenKey);

}
