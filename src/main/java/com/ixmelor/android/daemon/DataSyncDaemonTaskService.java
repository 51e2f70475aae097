/*
 * Runs a bound background service that schedules three kinds of work for each LocalDataMeta: a
 * full data sync, a sync of one data id, and the download of one attachment of one data id. Public
 * post, listen and cancel calls only check their arguments and hand a message to
 * dispatcherHandler. handleTaskDispatcherMessage then routes each message to the doAdd or doCancel
 * helpers, which keep one DataSyncTaskMeta per key in the three task maps and start a
 * DbDataCacheAsyncTask for a new key. Results flow back through a shared DbDataCacheSyncHelper
 * whose listener feeds onDataSyncProgressUpdate. That method forwards them as Messages to the
 * task's Messengers and to global listeners, and drops the task entry on a final result.
 */
package com.ixmelor.android.daemon;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ixmelor.android.agents.AgentSecurityException;
import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.DataAttachmentMeta;
import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.db.LocalMetaDataManager;
import com.ixmelor.android.utils.Assert;
import com.ixmelor.android.utils.LogUtils;
import com.ixmelor.android.utils.ObjectUtils;
import com.ixmelor.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service implements all three provider interfaces itself, so an in-process client reaches
 * every operation through the one LocalBinder.
 */
public class DataSyncDaemonTaskService extends AbstractDaemonTaskService implements AttachDownloadProvider,DataSyncProvider,DataDaemonTaskListenProvider{
  /**
   * Message codes for dispatcherHandler; handleTaskDispatcherMessage acts on DISPATCHER_ARRIVED
   * and DISPATCHER_CANCEL and only debug-logs any other code.
   */
  public static final int DISPATCHER_ARRIVED=2;
  public static final int DISPATCHER_CANCEL=3;
  public static final int DISPATCHER_USERLOGGED=4;
  
  
  /**
   * Every onBind call returns this same binder, so all bound clients share it and reach the same
   * service instance.
   */
  private LocalBinder mBinder= new LocalBinder();
  /**
   * Passed to every DbDataCacheSyncHelper built in resolveDataSynchronizeHelper; it routes each
   * helper result into onDataSyncProgressUpdate.
   */
  private final DataDaemonTaskListener defaultDataListener = new DataDaemonTaskListenerProxy();
  /**
   * Both managers are set in onCreate, so no task method may run before the service has been
   * created.
   */
  protected ContextLogonManager logonManager;
  protected LocalMetaDataManager metaDataManager;

  /**
   * Global listeners added by listenTasks; each receives every progress result it was not already
   * sent as a listener of the task itself. Iteration must hold the set's own lock, as
   * onDataSyncProgressUpdate does.
   */
  protected Set<Messenger> taskListeners= Collections.synchronizedSet(new LinkedHashSet<Messenger>());
  /**
   * One cached sync helper per LocalDataMeta, shared by all tasks for that meta; it is filled by
   * resolveDataSynchronizeHelper and emptied by removeSyncHelper.
   */
  protected ConcurrentHashMap<LocalDataMeta,DbDataCacheSyncHelper> synchHelpers= new ConcurrentHashMap<LocalDataMeta,DbDataCacheSyncHelper>(3);

  /**
   * Running full syncs, keyed by the meta returned from restoreMetaData. An entry lives from
   * doAddDataSyncTask until a final result, or until a cancel with no reply handler.
   */
  protected Map<LocalDataMeta,DataSyncTaskMeta> dataSyncTasks= Collections.synchronizedMap(new LinkedHashMap<LocalDataMeta,DataSyncTaskMeta>());
  /**
   * Running attachment downloads, keyed by getAttachmentMetaData(dataId, attName). Compound steps
   * such as check-then-create synchronize on the map itself, which is the lock synchronizedMap
   * uses for its own calls.
   */
  protected Map<DataAttachmentMeta,DataSyncTaskMeta> attachDownloadTasks= Collections.synchronizedMap(new LinkedHashMap<DataAttachmentMeta,DataSyncTaskMeta>());
  /**
   * Running single-id syncs, keyed by getAttachmentMetaData(dataId, "__any_data_atts__"), so that
   * one data id maps to one entry.
   */
  protected Map<DataAttachmentMeta,DataSyncTaskMeta> dataSyncWithIdTasks= Collections.synchronizedMap(new LinkedHashMap<DataAttachmentMeta,DataSyncTaskMeta>());
  
  @Override
  public void onCreate(){
    super.onCreate();
    this.logonManager= ContextLogonManager.get(this);
    this.metaDataManager= LocalMetaDataManager.get(this);
  }
  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
  }
  /**
   * Stops every full sync when the service goes away. Keys are copied under the map lock first
   * because cancelDataSyncTask reads the map again. Each cancel is posted with no reply handler,
   * so doCancelDataSyncTask cancels the task itself rather than only detaching a listener.
   */
  protected void doCancelTasks(){
  ArrayList<LocalDataMeta> metas= new ArrayList<LocalDataMeta>(dataSyncTasks.size());
  synchronized(dataSyncTasks){
  Iterator<LocalDataMeta> metaIter= dataSyncTasks.keySet().iterator();
  while(metaIter.hasNext()){
    metas.add(metaIter.next());
  }
  }
  for(int i=0;i<metas.size();i++){
    this.cancelDataSyncTask(metas.get(i));
  }
}
    @Override
    public void onDestroy(){
      doCancelTasks();
      super.onDestroy();
    }
    @Override
    public IBinder onBind(Intent intent) {
      return mBinder;
    }
    
    
    /**
     * START_STICKY asks the system to recreate the service after it is killed, without
     * redelivering the intent; the intent is not read here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      return START_STICKY;
    }

    
    
    // "__any_data_id__" and "__any_data_atts__" act as wildcards for any data item / any attachment
    @Override
    public Handler listenAttachmentDownloadTask(LocalDataMeta dataMeta,
        final AttachmentDownloadListener listener) {
      return listenAttachmentDownloadTask(dataMeta,"__any_data_id__","__any_data_atts__",listener);
    }
    @Override
    public Handler listenAttachmentDownloadTask(LocalDataMeta dataMeta,
        String dataId, final AttachmentDownloadListener listener) {
      return listenAttachmentDownloadTask(dataMeta,dataId,"__any_data_atts__",listener);
    }
    /**
     * The no-argument Handler binds to the calling thread's Looper. This method must therefore run
     * on a thread that has one, since the Android constructor throws otherwise, and callbacks
     * arrive on that thread. The returned Handler is what the listener is registered under.
     */
    @Override
    public Handler listenAttachmentDownloadTask(LocalDataMeta dataMeta,
        String dataId,
        String attName,final AttachmentDownloadListener listener) {
      Handler result= new Handler(){
        @Override
        public void handleMessage(Message msg) {
          convertAttachmentDownloadMsgToListener(msg,listener);
        }
        
      };
      this.listenAttachmentDownloadTask(dataMeta, dataId, attName, result);
      return result;
    }
    
    
    @Override
    public Handler listenAttachmentDownloadTask(LocalDataMeta dataMeta,
        final DataDaemonTaskListener listener) {
      return listenAttachmentDownloadTask(dataMeta,"__any_data_id__","__any_data_atts__",listener);
    }
    @Override
    public Handler listenAttachmentDownloadTask(LocalDataMeta dataMeta,  String dataId,
        final DataDaemonTaskListener listener) {
      return listenAttachmentDownloadTask(dataMeta,dataId,"__any_data_atts__",listener);
    }
    /**
     * Same as the overload above, but the listener receives the raw DataDaemonTaskResult through
     * onResult instead of per-event callbacks.
     */
    @Override
    public Handler listenAttachmentDownloadTask(LocalDataMeta dataMeta,
        String dataId, String attName,final DataDaemonTaskListener listener) {

      Handler result= new Handler(){
        @Override
        public void handleMessage(Message msg) {
          convertAttachmentDownloadMsgToListener(msg,listener);
        }
        
      };
      this.listenAttachmentDownloadTask(dataMeta, dataId, attName, result);
      return result;
    }

    @Override
    public void listenAttachmentDownloadTask(LocalDataMeta dataMeta,
        String dataId, Handler handler) {
      listenAttachmentDownloadTask(dataMeta,dataId,"__any_data_atts__",handler);
      
    }
    @Override
    public void listenAttachmentDownloadTask(LocalDataMeta dataMeta, Handler handler) {
      listenAttachmentDownloadTask(dataMeta,"__any_data_id__","__any_data_atts__",handler);
      
    }
    /**
     * Attaches handler only to downloads that are already running and never starts one. It replies
     * at once with a TASK_ATTS_DOWN message saying whether the handler was attached. The reply
     * carries dataId and attName exactly as passed, wildcards included.
     */
    @Override
    public void listenAttachmentDownloadTask(LocalDataMeta dataMeta,
        String dataId, String attName, Handler handler) {
      Assert.notNull(dataMeta);
      Assert.hasText(dataId);
      Assert.hasText(attName);
      Assert.notNull(handler);
      // The wildcard strings select three matching modes: every download of dataMeta, downloads
      // of the data item dataId, or one exact data item and attachment.
      final boolean noDataId= ObjectUtils.nullSafeEquals("__any_data_id__", dataId);
      final boolean noAttName= ObjectUtils.nullSafeEquals("__any_data_atts__", attName);
      final Messenger mgr= new Messenger(handler);
      // Example: if dataMeta has two running downloads, the handler joins both listener sets and
      // receives two tasking replies. With none running, this branch sends no reply at all.
      if(noDataId){
        // Matching keys are collected under the map lock and acted on after it is released. The
        // later get returns null if a task finished in between, and that case gets the no-task
        // reply.
        Set<DataAttachmentMeta> listenedTask= new LinkedHashSet<DataAttachmentMeta>();
        Iterator<DataAttachmentMeta> mIter;
        synchronized(attachDownloadTasks){
        mIter= this.attachDownloadTasks.keySet().iterator();
        while(mIter.hasNext()){
          final DataAttachmentMeta downMetaKey= mIter.next();
          if(
              ObjectUtils.nullSafeEquals(downMetaKey.getMetaData(), dataMeta)){
            listenedTask.add(downMetaKey);
          }
        }
        }
        mIter= listenedTask.iterator();
        while(mIter.hasNext()){
          final DataAttachmentMeta metDown= mIter.next();
          DataSyncTaskMeta metaTask= attachDownloadTasks.get(metDown);
          if(metaTask!=null){
            metaTask.addListener(mgr);
            doReplyDownloadProgressMessage(mgr,new DataDaemonTaskResult(dataMeta).setAttachDownloadTasking(dataId,attName));
          }else{
            doReplyDownloadProgressMessage(mgr,new DataDaemonTaskResult(dataMeta).setNoAttachDownTask(dataId,attName));
          }
        }
      }else if(noAttName){
        Set<DataAttachmentMeta> listendDowns= new LinkedHashSet<DataAttachmentMeta>();
        synchronized(attachDownloadTasks){
        Iterator<Map.Entry<DataAttachmentMeta,DataSyncTaskMeta>> mIter= this.attachDownloadTasks.entrySet().iterator();
        while(mIter.hasNext()){
          final Map.Entry<DataAttachmentMeta,DataSyncTaskMeta> metaEntry= mIter.next();
          final DataAttachmentMeta downMetaKey= metaEntry.getKey();
          if( ObjectUtils.nullSafeEquals(downMetaKey.getMetaData(), dataMeta)&&
              ObjectUtils.nullSafeEquals(dataId, downMetaKey.getDataId())){
            listendDowns.add(downMetaKey);
          }
        }
        }
        Iterator<DataAttachmentMeta> mIter1= listendDowns.iterator();
        while(mIter1.hasNext()){
          final DataAttachmentMeta metDown= mIter1.next();
          DataSyncTaskMeta metaTask= attachDownloadTasks.get(metDown);
          if(metaTask!=null){
            metaTask.addListener(mgr);
            doReplyDownloadProgressMessage(mgr,new DataDaemonTaskResult(dataMeta).setAttachDownloadTasking(dataId,attName));
          }else{
            doReplyDownloadProgressMessage(mgr,new DataDaemonTaskResult(dataMeta).setNoAttachDownTask(dataId,attName));
          }
        }
        
      }else{
        // Exact mode builds the same key that doAddDownloadTask uses, so it matches only a
        // download started for this data id and attachment name. Unlike the wildcard modes, it
        // always sends exactly one reply.
        DataAttachmentMeta metaKey= dataMeta.getAttachmentMetaData(dataId,attName);
        
        if(attachDownloadTasks.containsKey(metaKey)){
          DataSyncTaskMeta taskMeta= attachDownloadTasks.get(metaKey);
          taskMeta.addListener(mgr);
          this.doReplyDownloadProgressMessage(mgr, new DataDaemonTaskResult(dataMeta).setAttachDownloadTasking(dataId,attName));
        }else{
          doReplyDownloadProgressMessage(mgr,new DataDaemonTaskResult(dataMeta).setNoAttachDownTask(dataId,attName));
        }
      }
      
      
    }

    @Override
    public Handler listenDataSyncTask(LocalDataMeta dataMeta,final DataDaemonTaskListener listener) {
      Assert.notNull(dataMeta);
      Assert.notNull(listener);
      Handler result=new Handler(){
        @Override
        public void handleMessage(Message msg) {
          convertDataSyncMessageToListener(msg,listener);
        }
      };  
        
      listenDataSyncTask(dataMeta, result);
      return result;
    }

    /**
     * Attaches handler to a running full sync, if there is one, and replies with tasking or
     * no-task. The reply goes through doReplySyncProgressMessage, so it arrives only after
     * dispatcherHandler runs it, not during this call.
     */
    @Override
    public void listenDataSyncTask(LocalDataMeta dataMeta, Handler handler) {
      Assert.notNull(dataMeta);
      Assert.notNull(handler);
      
      
      final Messenger mgr= new Messenger(handler);
      if(dataSyncTasks.containsKey(dataMeta)){
        DataSyncTaskMeta taskMeta= dataSyncTasks.get(dataMeta);
        // A fresh Messenger over the same Handler equals mgr, because Messenger equality follows
        // the handler's binder. The listener set therefore treats repeated listens as one entry.
        taskMeta.addListener(new Messenger(handler));
        doReplySyncProgressMessage(mgr,new DataDaemonTaskResult(dataMeta).setDataSyncTasking(dataMeta));
      }else{
        doReplySyncProgressMessage(mgr,new DataDaemonTaskResult(dataMeta).setNoDataSyncTask());
      }
      
    }
    
    
    /**
     * Decodes only TASK_DATA_SYNC messages that carry "__rlt__". Any other message, including
     * TASK_ATTS_DOWN results sent to the same handler, is ignored without notice.
     */
    private void convertDataSyncMessageToListener(Message msg,DataDaemonTaskListener listener){
      if(msg.what==DataDaemonTaskResult.TASK_DATA_SYNC && msg.getData()!=null){
        if(msg.getData().containsKey("__rlt__")){
          final DataDaemonTaskResult result= (DataDaemonTaskResult)msg.getData().getSerializable("__rlt__");
          listener.onResult(result);
        }
      }
    }
    
    /**
     * Wraps listener in a Handler on the calling thread's Looper and posts the sync with that
     * Handler as the reply target. The returned Handler can later be passed to cancelDataSyncTask
     * to detach the listener.
     */
    @Override
    public Handler postDataSyncTask(LocalDataMeta dataMeta,
        final DataDaemonTaskListener listener) {
      Handler result= new Handler(){
        @Override
        public void handleMessage(Message msg) {
          convertDataSyncMessageToListener(msg,listener);
        }
        
      };  
      this.postDataSyncTask(dataMeta,result);
      return result;
    }

    /**
     * Adds a global listener that receives results for every task. Adding the same Handler twice
     * keeps one entry because the Messengers compare equal.
     */
    @Override
    public void listenTasks(Handler handler) {
      Assert.notNull(handler);
      this.taskListeners.add(new Messenger(handler));
    }
    /**
     * The wrapper decodes only TASK_DATA_SYNC messages. This listener therefore sees full-sync
     * results but not attachment or single-id results, which are sent with TASK_ATTS_DOWN. The
     * returned Handler is the key for unListenTask.
     */
    @Override
    public Object listenTasks(final DataDaemonTaskListener listener){
      Assert.notNull(listener);
      Handler result= new Handler(){
        @Override
        public void handleMessage(Message msg) {
          convertDataSyncMessageToListener(msg,listener);
        }
      };
      this.taskListeners.add(new Messenger(result));
      return result;
    }

    /**
     * Removal works with a new Messenger because Messenger equality follows the Handler's binder.
     * Any key that is not a Handler is rejected before the set is touched.
     */
    @Override
    public void unListenTask(Object listenKey) {
      Assert.notNull(listenKey);
      if(!(listenKey instanceof Handler)){
        throw new IllegalArgumentException("error handler");
      }
      this.taskListeners.remove(new Messenger((Handler)listenKey));
    }
    

    /**
     * With no reply handler the sync still starts, but only global listeners from listenTasks hear
     * about it.
     */
    @Override
    public void postDataSyncTask(final LocalDataMeta dataMeta) {
      this.postDataSyncTask(dataMeta,(Handler)null);
    }
    /**
     * Only checks arguments on the caller's thread; the Runnable builds the DISPATCHER_ARRIVED
     * message on dispatcherHandler. With no "__did__" or "__ats__" in the bundle,
     * handleTaskDispatcherMessage routes the message to doAddDataSyncTask.
     */
    @Override
    public void postDataSyncTask(final LocalDataMeta dataMeta,final Object handler) {
      Assert.notNull(dataMeta);
      if(handler!=null && !(handler instanceof Handler)){
        throw new IllegalArgumentException("error handler");
      }
      dispatcherHandler.post(new Runnable(){

        @Override
        public void run() {
          // obtainMessage sets dispatcherHandler as the target, so sendToTarget queues the message
          // back on the same handler.
          Message msg= dispatcherHandler.obtainMessage();
          msg.what=DISPATCHER_ARRIVED;
          Bundle otData= new Bundle();
          otData.putSerializable("__mta__", dataMeta);
          if(handler!=null){
            msg.replyTo= new Messenger((Handler)handler);
          }
          msg.setData(otData);
          msg.sendToTarget();
        }
        
      });     
    }
          
    /**
     * Decodes TASK_ATTS_DOWN results for a DataDaemonTaskListener; this also covers single-id sync
     * results, which are sent with the same code.
     */
    private void convertAttachmentDownloadMsgToListener(Message msg,final  DataDaemonTaskListener listener){
      if(msg.what==DataDaemonTaskResult.TASK_ATTS_DOWN && msg.getData()!=null){
        if(msg.getData().containsKey("__rlt__")){
          final DataDaemonTaskResult result= (DataDaemonTaskResult) msg.getData().getSerializable("__rlt__");
          listener.onResult(result);
        }
      }
    }
    /**
     * Maps four result codes to the matching callbacks; a result with any other code produces no
     * callback.
     */
    private void convertAttachmentDownloadMsgToListener(Message msg,final  AttachmentDownloadListener listener){
      if(msg.what==DataDaemonTaskResult.TASK_ATTS_DOWN && msg.getData()!=null){
          if(msg.getData().containsKey("__rlt__")){
          final DataDaemonTaskResult result= (DataDaemonTaskResult) msg.getData().getSerializable("__rlt__");
            switch(result.getResultCode()){
            case DataDaemonTaskResult.AttachmentDownloading:
              listener.onStartDownloadAttachment(result.getDataIdentity(), result.getAttachmentName(), result.getCountLength());
              break;
            case DataDaemonTaskResult.ErrorAttachmentDownload:
              listener.onErrorAttachmentDownload(result.getDataIdentity(),result.getAttachmentName(),result.getErrorThrowable());
              break;
            case DataDaemonTaskResult.CompleteAttachmentDownload:
              listener.onCompleteAttachmentDownload(result.getDataIdentity(), result.getAttachmentName(), result.getFinishedLength());
              break;
            case DataDaemonTaskResult.CancelAttachmentDownload:
              listener.onCancelAttachmentDownload(result.getDataIdentity(), result.getAttachmentName(), result.getFinishedLength());
              break;
            }
          }
        }
      }


      @Override
      public Handler postAttachmentDownloadTask(final LocalDataMeta dataMeta,final String dataId,
          String attName,final DataDaemonTaskListener listener) {
        Handler result= new Handler(){
          
          @Override
          public void handleMessage(Message msg) {
            convertAttachmentDownloadMsgToListener(msg,listener);
          }
          
        };
        
        postAttachmentDownloadTask(dataMeta, dataId, attName, result);
        return result;
        
      }
      /**
       * Unlike the DataDaemonTaskListener overload, this one asserts that the listener is non-null
       * before it creates the Handler, which needs a Looper on the calling thread.
       */
      @Override
      public  Handler postAttachmentDownloadTask(final LocalDataMeta dataMeta,final String dataId,
          String attName,final AttachmentDownloadListener listener) {
        Assert.notNull(listener);
        Handler result= new Handler(){
          
          @Override
          public void handleMessage(Message msg) {
            convertAttachmentDownloadMsgToListener(msg,listener);
          }
          
        };
        
        postAttachmentDownloadTask(dataMeta, dataId, attName, result);
        return result;
      }
      /**
       * With no reply handler the download still starts, and only global listeners hear its
       * results.
       */
      @Override
      public void postAttachmentDownloadTask(LocalDataMeta dataMeta,String dataId, String attName) {
        this.postAttachmentDownloadTask(dataMeta, dataId, attName,(Handler)null);
      }

      

      /**
       * Puts all three values in the bundle, so handleTaskDispatcherMessage finds text in both
       * "__did__" and "__ats__" and routes the message to doAddDownloadTask.
       */
      @Override
      public void postAttachmentDownloadTask(final LocalDataMeta dataMeta, final String dataId,
          final String attName, final Handler handler) {
        Assert.notNull(dataMeta);
        Assert.hasText(dataId);
        Assert.hasText(attName);
        dispatcherHandler.post(new Runnable(){
          @Override
          public void run() {
            Message msg= dispatcherHandler.obtainMessage();
            msg.what= DISPATCHER_ARRIVED;
            Bundle otData= new Bundle();
            otData.putSerializable("__mta__", dataMeta);
            otData.putSerializable("__did__", dataId);
            otData.putSerializable("__ats__", attName);
            if(handler!=null)
              msg.replyTo=new Messenger(handler);
            msg.setData(otData);
            msg.sendToTarget();
          }
          
        });     
      }
      /**
       * Leaves "__ats__" out of the bundle, so the dispatcher sees a data id without an attachment
       * name and routes the message to doAddSyncDataWithIdTask. Replies and results arrive on
       * handler as TASK_ATTS_DOWN messages.
       */
      public void postSyncDataWithIdTask(final LocalDataMeta dataMeta,
          final String id,final Handler handler){
        Assert.notNull(dataMeta);
        Assert.notNull(handler);
        Assert.hasText(id);
        dispatcherHandler.post(new Runnable(){
          @Override
          public void run() {
            Message msg= dispatcherHandler.obtainMessage();
            msg.what= DISPATCHER_ARRIVED;
            Bundle otData= new Bundle();
            otData.putSerializable("__mta__", dataMeta);
            otData.putSerializable("__did__", id);
            if(handler!=null)
              msg.replyTo=new Messenger(handler);
            msg.setData(otData);
            msg.sendToTarget();
          }
          
        });      
      }

      @Override
      public void cancelAttachmentDownloadTask(LocalDataMeta dataMeta) {
        cancelAttachmentDownloadTask(dataMeta,"__any_data_id__","__any_data_atts__");
      }
      @Override
      public void cancelAttachmentDownloadTask(LocalDataMeta dataMeta,
          String dataId) {
        cancelAttachmentDownloadTask(dataMeta,dataId,"__any_data_atts__");
      }

      @Override
      public void cancelAttachmentDownloadTask(LocalDataMeta dataMeta,
          String dataId, String attachName) {
        cancelAttachmentDownloadTask(dataMeta,dataId,attachName,(Handler)null);      
      }
      @Override
      public void cancelAttachmentDownloadTask(LocalDataMeta dataMeta,
          String dataId, Handler handler) {
        cancelAttachmentDownloadTask(dataMeta,dataId,"__any_data_atts__",handler);      
        
      }
      @Override
      public void cancelAttachmentDownloadTask(LocalDataMeta dataMeta,
          Handler handler) {
        cancelAttachmentDownloadTask(dataMeta,"__any_data_id__","__any_data_atts__",handler);
      }

      /**
       * A null handler cancels the matching downloads with AsyncTask.cancel(true) and removes
       * them. A non-null handler only detaches that handler and leaves the downloads running. The
       * wildcards count as text, so handleTaskDispatcherMessage always routes this message to
       * doCancelDownloadTask.
       */
      @Override
      public void cancelAttachmentDownloadTask(final LocalDataMeta dataMeta,
          final String dataId, final String attachName, final Handler handler) {
        Assert.notNull(dataMeta);
        Assert.hasText(dataId);
        Assert.hasText(attachName);
        // For wildcard arguments this key serves only the containsKey test; the two wildcard
        // checks after it are what let the request through.
        DataAttachmentMeta key= dataMeta.getAttachmentMetaData(dataId,attachName);
        if(attachDownloadTasks.containsKey(key) || "__any_data_id__".equals(dataId) || "__any_data_atts__".equals(attachName)){
          // Posted at the front of the queue, so the cancel is handled before any arrivals still
          // waiting. The request is dropped unless the exact key is registered when this method is
          // called, or it names a wildcard.
          dispatcherHandler.postAtFrontOfQueue(new Runnable(){

            @Override
            public void run() {
              Message msg= dispatcherHandler.obtainMessage();
              msg.what=DISPATCHER_CANCEL;
              if(handler != null){
                msg.replyTo= new Messenger(handler);
              }
              Bundle otData= new Bundle();
              otData.putSerializable("__mta__", dataMeta);
              otData.putSerializable("__did__", dataId);
              otData.putSerializable("__ats__", attachName);
              msg.setData(otData);
              msg.sendToTarget();
            }
            
          });
          
        }
      }
      

      @Override
      public void cancelDataSyncTask(final LocalDataMeta dataMeta) {
        this.cancelDataSyncTask(dataMeta, (Handler)null);
      }
      /**
       * Posts the cancel only if the meta is a key of dataSyncTasks when this method is called, so
       * a sync still waiting in the queue as an arrival is not cancelled. With no "__did__" or
       * "__ats__" in the bundle, the dispatcher routes the message to doCancelDataSyncTask.
       */
      @Override
      public void cancelDataSyncTask(final LocalDataMeta dataMeta, final Object handler) {
        Assert.notNull(dataMeta);
        if( handler!=null && !(handler instanceof Handler)){
          throw new IllegalArgumentException("error handler");
        }
        if(this.dataSyncTasks.containsKey(dataMeta)){
          dispatcherHandler.postAtFrontOfQueue(new Runnable(){

            @Override
            public void run() {
              Message msg= dispatcherHandler.obtainMessage();
              msg.what=DISPATCHER_CANCEL;
              if(handler != null){
                msg.replyTo= new Messenger((Handler)handler);
              }
              Bundle otData= new Bundle();
              otData.putSerializable("__mta__", dataMeta);
              msg.setData(otData);
              msg.sendToTarget();
            }
            
          });
          
        }
      }
      
      
      
      protected String resolveLoggedUserUid(){
        return logonManager.getLoggedUser().getUid();
      }


      /**
       * Applies a cancel request to downloads using the same three matching modes as
       * listenAttachmentDownloadTask. A non-null sources detaches that Messenger; a null one
       * cancels and removes the task. Example: cancelAttachmentDownloadTask(meta, "a1") with no
       * handler reaches the data-id branch and cancels every running download of data id a1 under
       * meta.
       */
      private void doCancelDownloadTask(LocalDataMeta metaData,
          Messenger sources,
          String dataId,String attName){

        final boolean noDataId= ObjectUtils.nullSafeEquals(dataId, "__any_data_id__");
        final boolean noAttName= ObjectUtils.nullSafeEquals(attName, "__any_data_atts__");
        if(noDataId){
          
          Set<DataAttachmentMeta> removedDowns= new LinkedHashSet<DataAttachmentMeta>();
          Iterator<DataAttachmentMeta> mIter;
          synchronized(attachDownloadTasks){
          mIter= this.attachDownloadTasks.keySet().iterator();
          while(mIter.hasNext()){
            final DataAttachmentMeta downMetaKey= mIter.next();
            if( 
                ObjectUtils.nullSafeEquals(downMetaKey.getMetaData(), metaData) ){
              removedDowns.add(downMetaKey);
            }
          }
          }
          mIter= removedDowns.iterator();
          while(mIter.hasNext()){
            final DataAttachmentMeta metDown= mIter.next();
            DataSyncTaskMeta metaTask= attachDownloadTasks.get(metDown);
            if(metaTask!=null){
              if(sources!=null){
                metaTask.removeListener(sources);
              }else{
                // Once the entry is removed here, any result the task reports afterwards finds no
                // entry in onDataSyncProgressUpdate and reaches only global listeners.
                metaTask.task.cancel(true);
                this.attachDownloadTasks.remove(metDown);            
              }
            }
          }
        }else if(noAttName){
          
          Set<DataAttachmentMeta> removedDowns= new LinkedHashSet<DataAttachmentMeta>();
          synchronized(attachDownloadTasks){
          Iterator<Map.Entry<DataAttachmentMeta,DataSyncTaskMeta>> mIter= this.attachDownloadTasks.entrySet().iterator();
          while(mIter.hasNext()){
            final Map.Entry<DataAttachmentMeta,DataSyncTaskMeta> metaEntry= mIter.next();
            final DataAttachmentMeta downMetaKey= metaEntry.getKey();
            if(ObjectUtils.nullSafeEquals(downMetaKey.getMetaData(), metaData) &&
                ObjectUtils.nullSafeEquals(dataId, downMetaKey.getDataId())){
              removedDowns.add(downMetaKey);
            }
          }
          }
          Iterator<DataAttachmentMeta> mIter1= removedDowns.iterator();
          while(mIter1.hasNext()){
            final DataAttachmentMeta metDown= mIter1.next();
            DataSyncTaskMeta metaTask= attachDownloadTasks.get(metDown);
            if(metaTask!=null){
              if(sources!=null){
                metaTask.removeListener(sources);
              }else{
                metaTask.task.cancel(true);
                attachDownloadTasks.remove(metDown);                            
                }
              }
          }
          
        }else{
          // In exact mode a detach happens only if sources is already a listener; otherwise
          // nothing changes.
          DataAttachmentMeta metaKey= metaData.getAttachmentMetaData(dataId, attName);
          
          DataSyncTaskMeta taskMeta= attachDownloadTasks.get(metaKey);
          if(taskMeta!=null){
            if(sources!=null){
              if(taskMeta.listeners.contains(sources)){
                taskMeta.removeListener(sources);
              }
            }else{
              taskMeta.task.cancel(true);
              attachDownloadTasks.remove(metaKey);
            }
          }
        }
        
      
      }
      /**
       * Same detach-or-cancel rule as doCancelDownloadTask, applied to the one full sync keyed by
       * metaData; it is called only from handleTaskDispatcherMessage.
       */
      private void doCancelDataSyncTask(LocalDataMeta metaData,Messenger sources){
        DataSyncTaskMeta taskMeta= dataSyncTasks.get(metaData);
        if(taskMeta!=null){
          if(sources!=null){
            if(taskMeta.listeners.contains(sources)){
              taskMeta.removeListener(sources);
            }
          }else{
            taskMeta.task.cancel(true);
            dataSyncTasks.remove(metaData);
          }

        }
      }
      /**
       * Without a logged-in user nothing starts, and only the reply handler, if there is one,
       * receives an error result. Otherwise the tasking reply goes out first. A second request for
       * the same key reuses the running task and only adds its Messenger, so at most one download
       * per key runs at a time.
       */
      private void doAddDownloadTask(LocalDataMeta metaData,Messenger sources,String dataId,String attName){
        if(!logonManager.isUserLogged()){
          if(sources!=null){
            doReplyDownloadProgressMessage(sources,
                new DataDaemonTaskResult(metaData)
                .setErrorAttachmentDownload(dataId,attName,new AgentSecurityException("无用户登陆")));            
          }
        }else{
          DataAttachmentMeta metaKey= metaData.getAttachmentMetaData(dataId, attName);
          
          if(sources!=null){
            doReplyDownloadProgressMessage(sources, new DataDaemonTaskResult(metaData)
            .setAttachDownloadTasking(dataId,attName));
          }
          
          DataSyncTaskMeta taskMeta;
          // The map's own lock covers the check, the insert and the start together, so two
          // arrivals for one key cannot start two tasks. A lookup from another thread through this
          // map waits until the listener below has been added.
          synchronized(attachDownloadTasks){
            if(attachDownloadTasks.containsKey(metaKey)){
              taskMeta= attachDownloadTasks.get(metaKey);
            }else{
              taskMeta= new DataSyncTaskMeta();
              attachDownloadTasks.put(metaKey, taskMeta);
              DbDataCacheSyncHelper dsynHelper=resolveDataSynchronizeHelper(metaData);
              taskMeta.task= new DbDataCacheAsyncTask(dsynHelper,DataSyncDaemonTaskService.this);
              // The task receives its job through its parameters: the TASK_ATTS_DOWN code, then
              // dataId and attName.
              taskMeta.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,DataDaemonTaskResult.TASK_ATTS_DOWN,dataId,attName);
            }
            // addListener ignores null, so a request without a reply handler joins no listener
            // set.
            taskMeta.addListener(sources);
          }

        }
      }
      /**
       * Same flow as doAddDownloadTask, but for a single-id sync. Progress and error replies use
       * the download message path, so they arrive with what set to TASK_ATTS_DOWN.
       */
      private void doAddSyncDataWithIdTask(LocalDataMeta metaData,Messenger sources,String dataId){
        if(!logonManager.isUserLogged()){
          if(sources!=null){
            doReplyDownloadProgressMessage(sources,
                new DataDaemonTaskResult(metaData)
                .setErrorSyncDataWithId(dataId,
                    new AgentSecurityException("无用户登陆")));            
          }
        }else{
          DataAttachmentMeta metaKey= metaData.getAttachmentMetaData(dataId, "__any_data_atts__");
          
          if(sources!=null){
            doReplyDownloadProgressMessage(sources, new DataDaemonTaskResult(metaData)
            .setDataSyncWithIdTasking(dataId));
          }
          
          DataSyncTaskMeta taskMeta;
          synchronized(dataSyncWithIdTasks){
            if(dataSyncWithIdTasks.containsKey(metaKey)){
              taskMeta= dataSyncWithIdTasks.get(metaKey);
            }else{
              taskMeta= new DataSyncTaskMeta();
              dataSyncWithIdTasks.put(metaKey, taskMeta);
              DbDataCacheSyncHelper dsynHelper=resolveDataSynchronizeHelper(metaData);
              taskMeta.task= new DbDataCacheAsyncTask(dsynHelper,DataSyncDaemonTaskService.this);
              // Parameters are the TASK_DATA_SYNCWITHID code and the data id. The key's attachment
              // part is the fixed wildcard, so concurrent requests for one id share one task.
              taskMeta.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,DataDaemonTaskResult.TASK_DATA_SYNCWITHID,dataId);
            }
            taskMeta.addListener(sources);
          }

        }
      }
      
      
      /**
       * Same flow for a full sync, except that the key is the meta returned by restoreMetaData
       * rather than the one passed in, and replies go through doReplySyncProgressMessage.
       */
      private void doAddDataSyncTask(LocalDataMeta metaData,Messenger sources){
        
        if(!logonManager.isUserLogged()){
          if(sources!=null){
            doReplySyncProgressMessage(sources, 
                new DataDaemonTaskResult(metaData)
                .setE(new AgentSecurityException("无用户登陆")));
          }
        }else{
          // Later lookups in dataSyncTasks, including the one in onDataSyncProgressUpdate through
          // result.getMetaData, find the entry only with a meta equal to this restored one.
          LocalDataMeta meta= metaDataManager.restoreMetaData(metaData);
          
          
          if(sources!=null){
            doReplySyncProgressMessage(sources,new DataDaemonTaskResult(meta).setDataSyncTasking(meta));
          }
          
          DataSyncTaskMeta taskMeta;
          synchronized(dataSyncTasks){
            
            if(dataSyncTasks.containsKey(meta)){
              taskMeta= dataSyncTasks.get(meta);
            }else{
              taskMeta= new DataSyncTaskMeta();
              dataSyncTasks.put(meta,taskMeta);
              DbDataCacheSyncHelper dsynHelper=resolveDataSynchronizeHelper(meta);
              taskMeta.task= new DbDataCacheAsyncTask(dsynHelper,DataSyncDaemonTaskService.this);
              // Started with no parameters, unlike the download and single-id tasks, which pass a
              // task code first.
              taskMeta.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            taskMeta.addListener(sources);
          }
        }
      }
      
  
      /**
       * Returns the one helper cached for metaData and creates it on first use. putIfAbsent
       * settles a race: if another thread stored a helper first, that helper is returned and the
       * new one is dropped, so all tasks for a meta share one helper.
       */
      protected DbDataCacheSyncHelper resolveDataSynchronizeHelper(LocalDataMeta metaData){
        DbDataCacheSyncHelper helper=synchHelpers.get(metaData);
        if(helper==null){
          helper= new DbDataCacheSyncHelper(DataSyncDaemonTaskService.this,metaData,defaultDataListener);
          
          DbDataCacheSyncHelper oldHelper= synchHelpers.putIfAbsent(metaData,helper);
          if(oldHelper!=null){
            helper= oldHelper;
          }
        }
        return helper;
      }      

      
      /**
       * Drops the cached helpers, so the next task for each meta builds a new one; running tasks
       * keep the helper they were constructed with.
       */
      public void removeSyncHelper(LocalDataMeta[] metaDatas){
        for(LocalDataMeta localDataMeta : metaDatas ){
          synchHelpers.remove(localDataMeta);
        }
      }
      /**
       * Handles one dispatcher message: DISPATCHER_ARRIVED starts or joins a task, and
       * DISPATCHER_CANCEL cancels a task or detaches a listener. On arrival, a data id with an
       * attachment name means a download, a data id alone means a single-id sync, and anything
       * else means a full sync. A message with no bundle, no meta or another code is only
       * debug-logged.
       */
      @Override
      protected  void handleTaskDispatcherMessage(Message msg) {
        boolean proccessed=false;
        switch(msg.what){
        case DISPATCHER_ARRIVED:
        {
          Bundle btData=msg.getData();
          if(btData!=null){
            final Messenger mgr=msg.replyTo;
            LocalDataMeta data= (LocalDataMeta) btData.getSerializable("__mta__");
            if(data!=null){
              String dataId= btData.getString("__did__");
              String attName= btData.getString("__ats__");
              if(StringUtils.hasText(dataId) && !StringUtils.hasText(attName)){
                doAddSyncDataWithIdTask(data,mgr,dataId);
              }else if(StringUtils.hasText(dataId) && StringUtils.hasText(attName)){
                doAddDownloadTask(data, mgr, dataId, attName);
              }else{
                doAddDataSyncTask(data,mgr);
              }
              proccessed=true;
            }
          }
          break;
        }
        case DISPATCHER_CANCEL:
        {
          Bundle ctData=msg.getData();
          if(ctData!=null){
            final Messenger mgr=msg.replyTo;
            LocalDataMeta data= (LocalDataMeta) ctData.getSerializable("__mta__");
            if(data!=null){
              String dataId= ctData.getString("__did__");
              String attName= ctData.getString("__ats__");
              // On cancel, a data id alone falls to the full-sync branch, since only the presence
              // of both values selects doCancelDownloadTask.
              if(StringUtils.hasText(dataId) && StringUtils.hasText(attName)){
                doCancelDownloadTask(data, mgr, dataId, attName);
              }else{
                doCancelDataSyncTask(data, mgr);
              }
              proccessed=true;
            }
          }
          
          break;
        }
        }
        if(!proccessed){
          if(LogUtils.isDebugabled()){
            LogUtils.debug("error msg:"+msg.toString());
          }
        }
      }
      
      
      
      
      /**
       * Sends at once on the calling thread, unlike doReplySyncProgressMessage. A RemoteException
       * is only logged when debugging is on, and the Messenger stays registered.
       */
      private void doReplyDownloadProgressMessage( Messenger mgr,
          DataDaemonTaskResult result){
        Assert.notNull(mgr);
        Assert.notNull(result);
        
        Message msg= Message.obtain();
        msg.what=DataDaemonTaskResult.TASK_ATTS_DOWN;
        Bundle ccData= new Bundle();
        ccData.putSerializable("__rlt__", result);
        msg.setData(ccData);
        try {
          mgr.send(msg);
        } catch (RemoteException e) {
          if(LogUtils.isDebugabled()){
            logDebug(e.getMessage(),e);
          }
        }
      }
      
      /**
       * Queues the send on dispatcherHandler, so the reply arrives after the calling method
       * returns and in the order the sends were posted.
       */
      private void doReplySyncProgressMessage( final Messenger mgr,
          final DataDaemonTaskResult result){
        Assert.notNull(mgr);
        Assert.notNull(result);
        
        dispatcherHandler.post(new Runnable(){

          @Override
          public void run() {
            Message msg= Message.obtain();
            msg.what=DataDaemonTaskResult.TASK_DATA_SYNC;
            Bundle ccData= new Bundle();
            ccData.putSerializable("__rlt__", result);
            msg.setData(ccData);
            try {
              mgr.send(msg);
            } catch (RemoteException e) {
              if(LogUtils.isDebugabled()){
                logDebug(e.getMessage(),e);
              }
            }
          }
          
        });
      }

      /**
       * Synchronized on the service instance, so concurrent keep-alive calls run one at a time;
       * any exception from keepAliveLogged reaches the caller.
       */
      protected   synchronized void doKeepLoggedUserAlive() throws Exception{
        logonManager.keepAliveLogged();
      }
      /**
       * Fans one task result out to its recipients. Each Messenger attached to the task gets it
       * first, taken from a copy of the listener set, and is recorded in sendeds. Then each global
       * listener not in sendeds gets it, so a Messenger registered both ways receives one copy. A
       * final result removes the task entry after those sends.
       */
      protected void onDataSyncProgressUpdate(LocalDataMeta datameta,DataDaemonTaskResult result){
        logDebug("onDataSyncProgressUpdate()");
        Set<Messenger> sendeds= new LinkedHashSet<Messenger>();
        if(result.isDataSyncTaskResult()){
          DataSyncTaskMeta taskMeta= dataSyncTasks.get(datameta);
          if(taskMeta!=null){
            Iterator<Messenger> mIter= taskMeta.getListeners().iterator();
            while(mIter.hasNext()){
              Messenger sended=mIter.next();
              doReplySyncProgressMessage(sended, result);
              sendeds.add(sended);
            }
            // Error, complete and cancel results end a full sync; any other code leaves the entry,
            // so later results still reach its listeners.
            switch(result.getResultCode()){
            case DataDaemonTaskResult.ErrorSynchronization:
            case DataDaemonTaskResult.CompleteSynchronization:
            case DataDaemonTaskResult.CancelSynchronization:
              this.dataSyncTasks.remove(datameta);
              break;  
            }
          }
          // The size check skips the lock when the set is empty; the iteration itself must hold
          // the synchronized set's lock.
          if(taskListeners.size()>0){
            synchronized(taskListeners){
            Iterator<Messenger> mIter= taskListeners.iterator();
            while(mIter.hasNext()){
              Messenger wellSend= mIter.next();
              if(!sendeds.contains(wellSend)){
                doReplySyncProgressMessage(wellSend , result);              
              }
            }
            }
          }

        }else if(result.isAttachDownloadTaskResult()){
          // Rebuilds the download key from the result's data id and attachment name, the same
          // inputs doAddDownloadTask used.
          DataAttachmentMeta metaKey= datameta.getAttachmentMetaData(result.getDataIdentity(),result.getAttachmentName());
          DataSyncTaskMeta taskMeta= this.attachDownloadTasks.get(metaKey);
          if(taskMeta!=null){
            Iterator<Messenger> mIter= taskMeta.getListeners().iterator();
            while(mIter.hasNext()){
              Messenger sended=mIter.next();
              doReplyDownloadProgressMessage(sended,result);
              sendeds.add(sended);
            }
            switch(result.getResultCode()){
            case DataDaemonTaskResult.ErrorAttachmentDownload:
            case DataDaemonTaskResult.CompleteAttachmentDownload:
            case DataDaemonTaskResult.CancelAttachmentDownload:
              this.attachDownloadTasks.remove(metaKey);
              break;
            }
            
          }
          if(taskListeners.size()>0){
            synchronized(taskListeners){
            Iterator<Messenger> mIter= taskListeners.iterator();
            while(mIter.hasNext()){
              Messenger wellSend= mIter.next();
              if(!sendeds.contains(wellSend)){
                doReplyDownloadProgressMessage(wellSend , result);              
              }
            }
            }
          }

          
        }else if(result.isDataSyncWithIdTaskResult()){
          // Rebuilds the single-id key with the wildcard attachment name, matching the key
          // doAddSyncDataWithIdTask stored.
          DataAttachmentMeta metaKey= datameta.getAttachmentMetaData(result.getDataIdentity(),
              "__any_data_atts__");
          DataSyncTaskMeta taskMeta= this.dataSyncWithIdTasks.get(metaKey);
          if(taskMeta!=null){
            Iterator<Messenger> mIter= taskMeta.getListeners().iterator();
            while(mIter.hasNext()){
              Messenger sended=mIter.next();
              // Single-id results go out with TASK_ATTS_DOWN through the direct send path.
              doReplyDownloadProgressMessage(sended,result);
              sendeds.add(sended);
            }
            // Codes 262146 and 262147 remove a sync-with-id entry; any other code leaves it registered.
            switch(result.getResultCode()){
            case DataDaemonTaskResult.ErrorSynchronizationWithId:
            case DataDaemonTaskResult.CompleteSynchronizationWithId:
              this.dataSyncWithIdTasks.remove(metaKey);
              break;
            }
            
          }
          if(taskListeners.size()>0){
            synchronized(taskListeners){
            Iterator<Messenger> mIter= taskListeners.iterator();
            while(mIter.hasNext()){
              Messenger wellSend= mIter.next();
              if(!sendeds.contains(wellSend)){
                doReplyDownloadProgressMessage(wellSend , result);              
              }
            }
            }
          }

        }else{
          // A result of none of the three kinds is logged as an error and sent to no one.
          LogUtils.error("error result:"+result.toString());
        }
      }

  /**
   * Per-key record of one running task and the Messengers listening to it. Listener changes and
   * the copy taken by getListeners lock the record itself, so results can be sent from the copy
   * while listeners are added or removed.
   */
  protected static class DataSyncTaskMeta{
    DbDataCacheAsyncTask task;
    /**
     * Repeats are dropped because Messengers over the same Handler compare equal.
     */
    Set<Messenger> listeners=new LinkedHashSet<Messenger>(1);
    DataSyncTaskMeta(){
      
    }
    
    void addListener(Messenger messenger){
      if(messenger!=null){
        synchronized(this){
          if(!listeners.contains(messenger)){
            listeners.add(messenger);
          }
        }
      }
    }
    /**
     * Returns a HashSet copy, so the caller iterates without the lock and the order is not
     * registration order.
     */
    Set<Messenger> getListeners(){
      synchronized(this){
        return new HashSet<Messenger>(listeners);        
      }
    }
    void removeListener(Messenger messenger){
      synchronized(this){
        listeners.remove(messenger);
      }
    }
    void clearListeners(){
      synchronized(this){
        listeners.clear();
      }
    }
    
  }

  
  /**
   * Lets a client in the same process that binds to the service call its methods directly;
   * getService is package-private, so only classes in this package can unwrap the binder.
   */
  protected class LocalBinder extends Binder{
    DataSyncDaemonTaskService getService(){
      return DataSyncDaemonTaskService.this;
    }
    
  }
  
  /**
   * Bridges helper callbacks into the service: each result goes to onDataSyncProgressUpdate
   * together with the meta it carries.
   */
  protected class DataDaemonTaskListenerProxy implements DataDaemonTaskListener{

    @Override
    public void onResult(DataDaemonTaskResult result) {
      onDataSyncProgressUpdate(result.getMetaData(), result);
    }

  }

}
