package com.ixmelor.android.daemon;

import android.os.Handler;

import com.ixmelor.android.agents.LocalDataMeta;

/**
 * Entry points for posting, listening to and cancelling sync tasks for one LocalDataMeta. As
 * interface fields, the two key constants are implicitly public, static and final.
 */
public interface DataSyncProvider {
	static final String LISTENER_META = "__mta__";
	static final String LISTENER_RESULT = "__rlt__";
	/**
	 * 监听数据同步任务，结果回调到监听器中
	 * @param archive 同步项目元信息
	 * @param listener 任务进度监听器
	 */
	public Object listenDataSyncTask(LocalDataMeta archive,DataDaemonTaskListener listener);

	/**
	 * 监听数据同步任务，结果发送到Handler中
	 * @param archive 同步项目元信息
	 * @param handler 消息处理器
	 */
	public void listenDataSyncTask(LocalDataMeta archive, Handler handler);


	/**
	 * 发起数据同步任务
	 * @param archive 同步项目元信息
	 * @param listener 监听器
	 */
	Object postDataSyncTask(LocalDataMeta archive,DataDaemonTaskListener listener);


	/**
	 * 取消指定的数据同步任务
	 * @param archive 同步项目元信息
	 */
	public void cancelDataSyncTask(LocalDataMeta archive);

	/**
	 * Cancel overload that also takes a tag object, matching the tagged post overload.
	 */
	public void cancelDataSyncTask(LocalDataMeta archive, Object tag);
	
	/**
	 * 发起数据同步任务
	 * @param archive 同步项目元信息
	 */
	void postDataSyncTask(LocalDataMeta archive);

	/**
	 * 发起数据同步任务
	 * @param archive 同步项目元信息
	 * @param tag 任务标记
	 */
	void postDataSyncTask(LocalDataMeta archive, Object tag);
}
