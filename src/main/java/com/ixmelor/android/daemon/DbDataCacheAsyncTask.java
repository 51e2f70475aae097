/*
 * Runs one data cache operation per instance off the main thread, choosing among full sync, sync
 * of one identity, item fetch, existence test, meta lookups and attachment download from the first
 * execute parameter. The static post... factories build a task, either around a new
 * DbDataCacheSyncHelper or around a given one, and start it at once on the shared thread pool.
 * While the task runs, the helper's listener is replaced by a proxy that publishes each
 * DataDaemonTaskResult as progress. The original listener therefore receives results on the main
 * thread through onProgressUpdate, and it is put back when the work ends.
 */
package com.ixmelor.android.daemon;

import android.content.Context;
import android.os.AsyncTask;

import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.utils.Assert;

public class DbDataCacheAsyncTask extends AsyncTask<Object, DataDaemonTaskResult, DataDaemonTaskResult> 
implements TaskStatusPoller{ 

	
	/**
	 * Passes no parameters, so doInBackground falls back to a full sync. THREAD_POOL_EXECUTOR lets
	 * several tasks run at once instead of one after another, and each call builds a new task
	 * because an AsyncTask can execute only once.
	 */
	public static DbDataCacheAsyncTask postDataSyncTask(Context context, LocalDataMeta meta, DataDaemonTaskListener lis){
		DbDataCacheAsyncTask dbDataSyncTask1 = new DbDataCacheAsyncTask(context, meta, lis);
		dbDataSyncTask1.executeOnExecutor(AsyncTask. THREAD_POOL_EXECUTOR);
		return dbDataSyncTask1;

	}

	public static DbDataCacheAsyncTask postDataSyncTask(DbDataCacheSyncHelper connection, Context context){
		DbDataCacheAsyncTask dbDataSyncTask1 = new DbDataCacheAsyncTask(connection, context);
		dbDataSyncTask1.executeOnExecutor(AsyncTask. THREAD_POOL_EXECUTOR);
		return dbDataSyncTask1;

	}

	/**
	 * Parameters are the task type bit followed by its arguments, here TASK_DATA_EXISTED (4096)
	 * and the item identity.
	 */
	public static DbDataCacheAsyncTask postDataExisted(Context context, LocalDataMeta meta, DataDaemonTaskListener lis, String dataIdentity){
		DbDataCacheAsyncTask dbDataSyncTask1 = new DbDataCacheAsyncTask(context, meta, lis);
		dbDataSyncTask1.executeOnExecutor(AsyncTask. THREAD_POOL_EXECUTOR, DataDaemonTaskResult. TASK_DATA_EXISTED , dataIdentity);
		return dbDataSyncTask1;

	}

	public static DbDataCacheAsyncTask postDataExisted(DbDataCacheSyncHelper connection, String dataIdentity, Context context){
		DbDataCacheAsyncTask dbDataSyncTask1 = new DbDataCacheAsyncTask(connection, context);
		dbDataSyncTask1.executeOnExecutor(AsyncTask. THREAD_POOL_EXECUTOR, DataDaemonTaskResult. TASK_DATA_EXISTED , dataIdentity);
		return dbDataSyncTask1;

	}


	/**
	 * TASK_DATA_IDGET (1024) routes to identityUpdateData with the given identity.
	 */
	public static DbDataCacheAsyncTask postGetData(Context context, LocalDataMeta meta, DataDaemonTaskListener lis, String dataIdentity){
		DbDataCacheAsyncTask dbDataSyncTask1 = new DbDataCacheAsyncTask(context, meta, lis);
		dbDataSyncTask1.executeOnExecutor(AsyncTask. THREAD_POOL_EXECUTOR, DataDaemonTaskResult. TASK_DATA_IDGET , dataIdentity);
		return dbDataSyncTask1;

	}

	public static DbDataCacheAsyncTask postGetData(DbDataCacheSyncHelper connection, String dataIdentity, Context context){
		DbDataCacheAsyncTask dbDataSyncTask1 = new DbDataCacheAsyncTask(connection, context);
		dbDataSyncTask1.executeOnExecutor(AsyncTask. THREAD_POOL_EXECUTOR, DataDaemonTaskResult. TASK_DATA_IDGET , dataIdentity);
		return dbDataSyncTask1;

	}

	public static DbDataCacheAsyncTask postGetLastMetaData(Context context, LocalDataMeta meta, DataDaemonTaskListener lis){

		DbDataCacheAsyncTask dbDataSyncTask1 = new DbDataCacheAsyncTask(context, meta, lis);
		dbDataSyncTask1.executeOnExecutor(AsyncTask. THREAD_POOL_EXECUTOR, DataDaemonTaskResult. TASK_META_LAST );
		return dbDataSyncTask1;

	}


	public static DbDataCacheAsyncTask postGetLastMetaData(DbDataCacheSyncHelper connection, Context context){

		DbDataCacheAsyncTask dbDataSyncTask1 = new DbDataCacheAsyncTask(connection, context);
		dbDataSyncTask1.executeOnExecutor(AsyncTask. THREAD_POOL_EXECUTOR, DataDaemonTaskResult. TASK_META_LAST );
		return dbDataSyncTask1;

	}


	/**
	 * The version is boxed as an Integer and parsed back from its string form in doInBackground.
	 */
	public static DbDataCacheAsyncTask postGetVersionMetaData(Context context, LocalDataMeta meta, DataDaemonTaskListener lis, int releatedVersion){

		DbDataCacheAsyncTask dbDataSyncTask1 = new DbDataCacheAsyncTask(context, meta, lis);
		dbDataSyncTask1.executeOnExecutor(AsyncTask. THREAD_POOL_EXECUTOR, DataDaemonTaskResult. TASK_META_VERSION , releatedVersion);
		return dbDataSyncTask1;

	}

	public static DbDataCacheAsyncTask postGetVersionMetaData(DbDataCacheSyncHelper connection, int releatedVersion, Context context){

		DbDataCacheAsyncTask dbDataSyncTask1 = new DbDataCacheAsyncTask(connection, context);
		dbDataSyncTask1.executeOnExecutor(AsyncTask. THREAD_POOL_EXECUTOR, DataDaemonTaskResult. TASK_META_VERSION , releatedVersion);
		return dbDataSyncTask1;

	}


	public static DbDataCacheAsyncTask postDownloadAttachment(Context context, LocalDataMeta meta, DataDaemonTaskListener lis, String dataIdentity, String attachmentName){

		DbDataCacheAsyncTask dbDataSyncTask1 = new DbDataCacheAsyncTask(context, meta, lis);
		// The identity and the attachment name arrive in params[1] and params[2].
		dbDataSyncTask1.executeOnExecutor(AsyncTask. THREAD_POOL_EXECUTOR, DataDaemonTaskResult. TASK_ATTS_DOWN , dataIdentity,attachmentName);
		return dbDataSyncTask1;

	}

	public static DbDataCacheAsyncTask postDownloadAttachment(DbDataCacheSyncHelper connection, String dataIdentity, String attachmentName, Context context){

		DbDataCacheAsyncTask dbDataSyncTask1 = new DbDataCacheAsyncTask(connection, context);
		dbDataSyncTask1.executeOnExecutor(AsyncTask. THREAD_POOL_EXECUTOR, DataDaemonTaskResult. TASK_ATTS_DOWN , dataIdentity,attachmentName);
		return dbDataSyncTask1;

	}

	/**
	 * TASK_DATA_SYNCWITHID leads to syncDatas(dataId), a sync limited to one identity.
	 */
	public static DbDataCacheAsyncTask postGetChannelData(Context context, LocalDataMeta archive, DataDaemonTaskListener lis, String dataIdentity){
		DbDataCacheAsyncTask dbDataSyncTask1 = new DbDataCacheAsyncTask(context, archive, lis);
		dbDataSyncTask1.executeOnExecutor(AsyncTask. THREAD_POOL_EXECUTOR, DataDaemonTaskResult. TASK_DATA_SYNCWITHID , dataIdentity);
		return dbDataSyncTask1;

	}

	
	public LocalDataMeta getMetaData(){
		return synchHelper.getLocalDataMeta();
	}
	
	/**
	 * Every other constructor and factory ends up here; a null helper fails the Assert.
	 */
	public DbDataCacheAsyncTask(DbDataCacheSyncHelper connection, Context context) {
		super();
		this.synchHelper = connection;
		Assert.notNull(connection);
		this.mContext = context;
	}
	
	public DbDataCacheAsyncTask(Context context, LocalDataMeta meta, DataDaemonTaskListener lis) {
		this(new DbDataCacheSyncHelper(context, meta, lis), context);
	}


	protected Context mContext;
	/**
	 * Used by this task for its whole run; doInBackground changes its listener and its status
	 * poller.
	 */
	protected final DbDataCacheSyncHelper synchHelper;
	/**
	 * The listener the helper had before the run, saved so that results can be forwarded to it and
	 * the helper restored afterwards.
	 */
	protected DataDaemonTaskListener sourceDataListener;

	@Override
	protected DataDaemonTaskResult doInBackground(Object... params) {


		// Registered before any work starts, so the helper can query this task during the run.
		synchHelper.setStatusPoller(this);

		sourceDataListener = synchHelper.getDataListener();
		// The proxy is installed only when a listener exists, so results are published only when
		// there is a receiver for them.
		if(sourceDataListener != null)
		{
			synchHelper.setDataListener(new DataDaemonTaskListenerProxy());
		}

		Integer synchType = DataDaemonTaskResult.TASK_DATA_SYNC;
		if(params != null && params.length > 0)
		{
			// toString followed by parseInt accepts both Integer constants and numeric strings.
			synchType = Integer.parseInt(params[0].toString());
		}

		try{

			onInBackgroundStart();

			switch (synchType) {
			case DataDaemonTaskResult. TASK_META_LAST :
				synchHelper.getRemoteLastMetaData();
				break;
			case DataDaemonTaskResult. TASK_META_VERSION :
				int baseversion = 0;
				// A missing or non-numeric version leaves baseversion at 0.
				if(params.length > 1 )
				{
					try{
						baseversion = Integer.parseInt(params[1].toString());
					}
					catch(NumberFormatException e)
					{
					}
				}
				synchHelper.getRemoteMetaDataUpdate(baseversion);
				break;
			case DataDaemonTaskResult. TASK_DATA_EXISTED: 
				String dataId = null;
				if(params.length > 1 )
				{
					dataId = params[1].toString();
				}
				synchHelper.testRemoteDataExisted(dataId);
				break;
			case DataDaemonTaskResult. TASK_ATTS_DOWN: 

				dataId = null;
				if(params.length > 1 )
				{
					dataId = params[1].toString();
				}
				String attName = null;
				if(params.length > 2 )
				{
					attName = params[2].toString();
				}
				//任务为下载附件
				synchHelper.downloadAttachment(dataId, attName);
				break;
			case DataDaemonTaskResult.TASK_DATA_SYNCWITHID:
				dataId = null;
				if(params.length > 1 )
				{
					dataId = params[1].toString();
				}
				synchHelper.syncDatas(dataId);
				break;
			case DataDaemonTaskResult. TASK_DATA_IDGET :
				dataId = null;
				if(params.length > 1 )
				{
					dataId = params[1].toString();
				}
				synchHelper.identityUpdateData(dataId);
				break;
			// Any unmatched type, including the TASK_DATA_SYNC default, runs a full sync.
			default:
				//任务为数据同步
				synchHelper.syncDatas();
				break;
			}
		}
		finally
		{
			// Runs even when the helper throws, so the helper never keeps the proxy after this
			// task ends.
			synchHelper.setDataListener(sourceDataListener);
			onInBackgroundEnd();
		}
		// Always null: results go out only as progress, and onPostExecute does nothing.
		return null;
	}
	/**
	 * Hooks for subclasses, run on the background thread; onInBackgroundEnd runs inside finally,
	 * after the listener has been restored.
	 */
	protected void onInBackgroundStart(){

	}
	protected void onInBackgroundEnd(){

	}
	@Override
	protected final void onPostExecute(DataDaemonTaskResult result) {
	}

	/**
	 * Runs on the main thread. Within this class only the proxy publishes progress, and the proxy
	 * exists only when a listener was present, so sourceDataListener is set here.
	 */
	@Override
	protected final void onProgressUpdate(DataDaemonTaskResult... values) {
		if (values != null) {
			for (DataDaemonTaskResult lis : values) {
				sourceDataListener.onResult(lis);
			}
		}
	}

	// 将后台线程中的结果转发到主线程
	class DataDaemonTaskListenerProxy implements DataDaemonTaskListener{

		@Override
		public void onResult(DataDaemonTaskResult progress) {
			// Called from the background thread during doInBackground; publishProgress queues the
			// result for onProgressUpdate on the main thread.
			publishProgress(progress);
		}

	}

}
