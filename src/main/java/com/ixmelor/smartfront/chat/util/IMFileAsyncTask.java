/*
 * Runs file downloads on the shared thread pool, at most one task per URL, and relays each
 * IMFileTaskResult from IMFileManager to a listener on the UI thread. postGetFileTask reuses a
 * running task for the same URL or starts a new one and records it in taskMap until onPostExecute
 * removes it. Inside doInBackground the manager's listener is swapped for a proxy that publishes
 * results as progress, so onProgressUpdate delivers them on the UI thread.
 */
package com.ixmelor.smartfront.chat.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 文件操作异步类
 */
public class IMFileAsyncTask extends
		AsyncTask<Object, IMFileTaskResult, String> {
	/**
	 * Keyed by download URL; an entry lives from task start until onPostExecute, which runs on the
	 * UI thread.
	 */
	private static Map<String, IMFileAsyncTask> taskMap = Collections
			.synchronizedMap(new LinkedHashMap<String, IMFileAsyncTask>());

	private IMFileManager mFileManager;
	private IMFileTaskListener mListener;

	public static IMFileAsyncTask postGetFileTask(String fileName, String url,
			IMFileTaskListener listeners, Context context) {

		IMFileAsyncTask task = taskMap.get(url);
		if (task != null) {
			task.setListener(listeners);
			return task;
		}
		task = new IMFileAsyncTask(listeners, context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Parameters are action code 16, the file name and the URL, in the order
			// doInBackground reads them.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					16, fileName, url);
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					16, fileName, url);
		}
		taskMap.put(url, task);

		return task;
	}

	private IMFileAsyncTask(IMFileTaskListener listener, Context context) {
		mFileManager = new IMFileManager(context);
		mFileManager.setListener(listener);
	}

	public void setListener(IMFileTaskListener listener) {
		mListener = listener;
	}

	@Override
	protected String doInBackground(Object... params) {

		mListener = mFileManager.getListener();
		if (mListener != null) {
			mFileManager.setListener(new OADataDaemonTaskListenerProxy());
		}

		// Any action other than 16 restores the original listener and returns a null task id.
		int action = -1;
		String taskId = null;
		if (params != null && params.length > 0) {
			action = Integer.parseInt(params[0].toString());
		}

		switch (action) {
		case 16:
			String picName = null;
			String picUrl = null;
			if (params.length > 1) {
				picName = (String) params[1];
			}
			if (params.length > 2) {
				picUrl = (String) params[2];
			}
			taskId = picUrl;
			mFileManager.downloadIMFile(picUrl, picName);
			break;
		default:
			mFileManager.setListener(mListener);
			break;
		}
		return taskId;
	}

	@Override
	protected void onPostExecute(String taskId) {
		super.onPostExecute(taskId);
		taskMap.remove(taskId);
	}

	@Override
	protected void onProgressUpdate(IMFileTaskResult... values) {
		if (!isCancelled() && values != null) {
			for (IMFileTaskResult result : values) {
				mListener.onRsult(result);
			}
		}
	}

	protected class OADataDaemonTaskListenerProxy implements
			IMFileTaskListener {
		@Override
		public void onRsult(IMFileTaskResult result) {
			if (!isCancelled()) {
				publishProgress(result);
			}
		}
	}
}
