/*
 * Bound service that runs OA tasks on AsyncTask's thread pool and sends results back to the
 * helpers that posted them. postGetWorkItemTask wraps any OATaskMeta in a DISPATCHER_ARRIVED
 * message on dispatcherHandler, together with the caller's Handler as a Messenger.
 * handleTaskDispatcherMessage looks the meta up in dataSyncTasks, starts one OAAsyncTask per
 * distinct key, and adds each caller's Messenger to that key's listeners.
 * OADataDaemonTaskListenerProxy rebuilds the key from each result, sends the result to every
 * listener, and removes the entry when the task completes or fails.
 */
package com.ixmelor.smartfront.deamon;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ixmelor.android.daemon.AbstractDaemonTaskService;
import com.ixmelor.android.utils.LogUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class OASyncDeamonTaskService extends AbstractDaemonTaskService{

	/**
	 * Bundle keys: RESULT carries results to the helpers, and TASKMETA carries the meta into the
	 * dispatcher.
	 */
	public static final String FROM = "oa_from",WORKITEMID = "oa_workItemId",BRANCHID="oa_branchid",
			FLOWINSTANCEID="oa_flowinstanceid",FILEID="oa_fileid",TASKTYPE="oa_tasktype",
			RESULT = "oa_result", TASKMETA = "oa_taskmeta";
	
	
	/**
	 * Message codes. DISPATCHER_ARRIVED starts work, while DISPATCHER_CANCEL is accepted and does
	 * nothing.
	 */
	public static final int DISPATCHER_ARRIVED = 2,
		      DISPATCHER_CANCEL = 3;
	
	public int i=0;
	
	private LocalBinder mBinder = new LocalBinder();
	
	/**
	 * Every OAAsyncTask reports to this proxy, which passes each result on to the Messengers
	 * stored for its task.
	 */
	private OADeamonTaskListener defaultListener = new OADataDaemonTaskListenerProxy();
	public static final int DISPATCHER_USERLOGGED = 4;
	
	/**
	 * Pending tasks keyed by OATaskMeta equality on dataId, dataId2 and taskType. An entry lives
	 * from the first request until a TaskComplete or TaskError result. Compound check-then-put
	 * steps lock the map itself, which is the same lock synchronizedMap uses for single calls.
	 */
	protected Map<OATaskMeta, DataSyncTaskMeta> dataSyncTasks = Collections
	      .synchronizedMap(new LinkedHashMap<OATaskMeta, DataSyncTaskMeta>());
	
	
	
	
	protected class LocalBinder extends Binder {

	    /**
	     * Returns the service instance itself, which a client can use only within the same
	     * process.
	     */
	    OASyncDeamonTaskService getService() {
	      return OASyncDeamonTaskService.this;
	    }
	  }
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		  // START_STICKY asks the system to recreate the service if its process is killed.
		  return Service.START_STICKY;
	}
	
	@Override
	  public void onStart(Intent intent, int startId) {
	    super.onStart(intent, startId);
	  }
	
	@Override
	  public void onDestroy() {
	    super.onDestroy();
	  }
	
	
	/**
	 * Used for every task type, not only work items. Posting a Runnable moves the work onto
	 * dispatcherHandler's thread before the message is built. The Messenger wraps the caller's
	 * Handler so that results reach the caller's thread.
	 */
	public void postGetWorkItemTask(final OATaskMeta taskMeta,
	      final Handler handler) {
	    dispatcherHandler.post(new Runnable() {
	      public void run() {
	        Message msg = dispatcherHandler
	            .obtainMessage(OASyncDeamonTaskService.DISPATCHER_ARRIVED);
	        Bundle outData = new Bundle();
	        outData.putSerializable(OASyncDeamonTaskService.TASKMETA, taskMeta);
	        msg.replyTo = new Messenger(handler);
	        msg.setData(outData);
	        msg.sendToTarget();
	      }
	    });
	  }
	
	/**
	 * Holds one running task and the Messengers waiting on it; all listener access is synchronized
	 * on this object.
	 */
	protected static class DataSyncTaskMeta {
	    OAAsyncTask task;

	    /**
	     * Starts at capacity 1 and keeps one copy of each Messenger, in the order they were added.
	     */
	    Set<Messenger> listeners = new LinkedHashSet<Messenger>(1);

	    /**
	     * A null replyTo is skipped, so a request without a reply target still starts the task but
	     * nobody is told the result.
	     */
	    void addListener(Messenger messenger) {
	      if (null != messenger)
	        synchronized (this) {
	          if (!listeners.contains(messenger))
	            listeners.add(messenger);
	        }
	    }

	    /**
	     * Returns a copy, so the result loop can iterate while other threads add listeners.
	     */
	    Set<Messenger> getListeners() {
	      synchronized (this) {
	        return new HashSet<Messenger>(listeners);
	      }
	    }

	    void removeListener(Messenger messenger) {
	      synchronized (this) {
	        listeners.remove(messenger);
	      }
	    }

	    void clearListeners() {
	      synchronized (this) {
	        listeners.clear();
	      }
	    }
	  }
	
	/**
	 * For an arriving meta, an existing entry means the task is already running, so the caller
	 * only joins its listeners. Otherwise a new entry and OAAsyncTask are created and the task is
	 * started.
	 */
	protected void handleTaskDispatcherMessage(Message msg) {

	    boolean proccessed = false;
	    Messenger mgr = null;
	    switch (msg.what) {
	      case DISPATCHER_ARRIVED:
	        Bundle btData = msg.getData();
	        if (btData != null) {
	          mgr = msg.replyTo;
	          OATaskMeta metaKey = (OATaskMeta) btData
	              .getSerializable(TASKMETA);
	          DataSyncTaskMeta taskMeta = null;
	          // containsKey, get and put must run as one step, so two equal metas arriving
	          // together cannot start two tasks.
	          synchronized (dataSyncTasks) {
	            if (dataSyncTasks.containsKey(metaKey)) {
	              taskMeta = dataSyncTasks.get(metaKey);
	            } else {
	              taskMeta = new DataSyncTaskMeta();
	              dataSyncTasks.put(metaKey,taskMeta);
	              taskMeta.task = new OAAsyncTask(defaultListener, this);
	              
	              int taskType = metaKey.getTaskType();
             // Task arguments always start with the task type, followed by fields in a fixed order
             // for each kind. For example, postGetWorkItem("inbox", "w1", 3) arrives here as (6,
             // "inbox", "w1", "3").
             if(OADeamonTaskResult.TASK_GET_WORKITEM==taskType||
                 OADeamonTaskResult.TASK_GET_PATICIPANT==taskType||
                 OADeamonTaskResult.TASK_GET_NEXTBRACHER==taskType||
                 OADeamonTaskResult.TASK_GET_COLUMNDETAIL ==taskType){
               //from:1    workItemId: 2     branchId 3
               taskMeta.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                   taskType,
                   metaKey.getFrom(),
                   metaKey.getDataId(),
                   metaKey.getDataId2());
             }else if(OADeamonTaskResult.TASK_GET_HISTORY==taskType||
                 OADeamonTaskResult.TASK_GET_SIGNATURE==taskType){
               //from:1    workItemId: 2     
               taskMeta.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                   taskType,
                   metaKey.getFrom(),
                   metaKey.getDataId());
             }else if(OADeamonTaskResult.TASK_GET_FILE==taskType){
                 // File fetches add fileName as a fifth argument.
                 taskMeta.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                     taskType,
                     metaKey.getFrom(),
                     metaKey.getDataId(),
                     metaKey.getDataId2(),
                     metaKey.getFileName());
               
             }else if(OADeamonTaskResult.TASK_CHANGEPASSWORD==taskType||
                 OADeamonTaskResult.TASK_UPDATE_USERINFO==taskType){
            	 // These kinds pass only the params array after the task type.
            	 taskMeta.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                     taskType,
                     metaKey.getParams());
             }else if(OADeamonTaskResult.TASK_GETFAVOURITE_INFO==taskType){
            	 // Favourite info needs only the task type.
            	 taskMeta.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                     taskType);
             }
             else if(OADeamonTaskResult.TASK_UPLOAD_EXCEPTIONLOGS==taskType||
                 OADeamonTaskResult.TASK_GET_USERINFO==taskType){
            	 // Passes one data field after the type: the log text or the user id.
            	 taskMeta.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                     taskType,
                     metaKey.getDataId());
             }



	              
	              
	            }
	            // Runs for both new and existing entries, so a second equal request receives the
	            // same results as the first.
	            taskMeta.addListener(mgr);
	            proccessed = true;

	          }

	        }
	        break;
	      case DISPATCHER_CANCEL:
	        break;
	    }
	    // Reached with proccessed still false for DISPATCHER_CANCEL, unknown codes, and messages
	    // with no data.
	    if (!proccessed && LogUtils.isDebugabled()) {
	      LogUtils.debug("error msg:" + msg.toString());
	    }

	}
	
	
	/**
	 * Routes each task result to its callers by rebuilding the same OATaskMeta key the request
	 * used.
	 */
	protected class OADataDaemonTaskListenerProxy implements
    OADeamonTaskListener {

		@Override
		public void onResult(OADeamonTaskResult result) {
			// Keys are rebuilt from only the fields that equals and hashCode read, so from can be
			// null. A result therefore answers a request only if its id and id2 equal that
			// request's dataId and dataId2.
			int taskType = result.getTaskType();
			OATaskMeta metaKey = null;
			switch (taskType) {
	      	case OADeamonTaskResult.TASK_GET_WORKITEM:
			case OADeamonTaskResult.TASK_GET_PATICIPANT:
			case OADeamonTaskResult.TASK_GET_NEXTBRACHER:
			case OADeamonTaskResult.TASK_GET_COLUMNDETAIL:
			case OADeamonTaskResult.TASK_GET_FILE:
				metaKey = new OATaskMeta(result.getId(), taskType, null,
						result.getId2());
				break;
			case OADeamonTaskResult.TASK_GET_HISTORY:
			case OADeamonTaskResult.TASK_GET_SIGNATURE:
			case OADeamonTaskResult.TASK_GET_USERINFO:
			case OADeamonTaskResult.TASK_UPLOAD_EXCEPTIONLOGS:
				metaKey = new OATaskMeta(result.getId(), taskType);
				break;
			case OADeamonTaskResult.TASK_CHANGEPASSWORD:
			case OADeamonTaskResult.TASK_UPDATE_USERINFO:
			case OADeamonTaskResult.TASK_GETFAVOURITE_INFO:
				// These kinds have no data fields, matching their params-only requests.
				metaKey = new OATaskMeta(taskType);
				break;
			}

			// For a task type not listed above, metaKey stays null and get(null) finds nothing, so
			// the result is dropped.
			DataSyncTaskMeta taskMeta = dataSyncTasks.get(metaKey);
			if (taskMeta != null) {
				Iterator<Messenger> mIter = taskMeta.getListeners().iterator();
				while (mIter.hasNext()) {
					Messenger sended = mIter.next();

					// Each listener needs its own Message, because a Message cannot be sent twice;
					// the same result object goes into each one.
					Message msg = Message.obtain();
					Bundle ccData = new Bundle();
					ccData.putSerializable(OASyncDeamonTaskService.RESULT,
							result);
					msg.setData(ccData);
					// A failed send is logged when debug logging is on, and the loop goes on to
					// the remaining listeners.
					try {
						sended.send(msg);
					} catch (RemoteException e) {
						if (LogUtils.isDebugabled())
							logDebug(e.getMessage(), e);
					}

					// A final result ends the entry, so a later equal request starts a fresh task.
					// The remove repeats for each listener but has no effect after the first, and
					// the loop continues over the copied set.
					if (result.getResultCode() == OADeamonTaskResult.TaskComplete
							|| result.getResultCode() == OADeamonTaskResult.TaskError) {
						dataSyncTasks.remove(metaKey);
					}
				}
			}
		}
	}

}
