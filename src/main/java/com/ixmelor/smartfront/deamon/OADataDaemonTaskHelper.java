/*
 * Gives callers one call per task kind, and each call packs its arguments into an OATaskMeta and
 * passes it to postTask. postTask hands the meta to the bound OASyncDeamonTaskService when one is
 * held. Otherwise it queues the meta in an insertion-ordered set and sets lazyFlag, and when the
 * service arrives, doLazyStartGetWorkItemTask replays the queue and clears it. Results come back
 * as Messages on resultHandler, which unpacks each OADeamonTaskResult and passes it to the single
 * listener given at construction. Where both locks are taken, this is locked before
 * lazyPostAttachmentsDownloadsLock.
 */
package com.ixmelor.smartfront.deamon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.ixmelor.android.utils.LogUtils;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

final public class OADataDaemonTaskHelper {

  /**
   * Binding progress, changed only while holding this.
   */
  private int serviceConnectStatus = SERVICE_CONNECT_UNCONNECTED;
  private static final int SERVICE_CONNECT_CONNECTING = 1,
      SERVICE_CONNECT_CONNECTED = 2, SERVICE_CONNECT_UNCONNECTED = 3;

  /**
   * Tasks posted while no service is held, or null when none are pending. The LinkedHashSet keeps
   * post order and keeps only the first of any metas equal under OATaskMeta.equals. For example,
   * two postGetHistory calls for the same flow instance from different callers queue once.
   */
  private Set<OATaskMeta> lazyPostGetWorkItem;
  private Object lazyListenAttachmentsDownloadsLock = new Object();

  private Object lazyPostAttachmentsDownloadsLock = new Object();

  private OADeamonTaskListener mListener;

  protected final Context context;
  protected Handler resultHandler;

  private static final int ATTS_DOWN_LAZY = 2;
  /**
   * Stays 0 until postTask queues a task, then becomes ATTS_DOWN_LAZY, which tells the connect
   * callbacks to flush the queue.
   */
  private int lazyFlag = 0;
  private ServiceConnectHelp mConnectHelp;
  
  private OASyncDeamonTaskService dataSyncProvider;

  /**
   * On disconnect, drops the provider and resets lazyFlag so later posts queue again. On connect,
   * stores the service and flushes the queue if tasks were queued in the meantime.
   */
  private ServiceConnection mConnection = new ServiceConnection() {

    public void onServiceDisconnected(ComponentName name) {
      synchronized (OADataDaemonTaskHelper.this) {
        dataSyncProvider = null;
        serviceConnectStatus = SERVICE_CONNECT_UNCONNECTED;
        lazyFlag = 0;
      }
    }

    public void onServiceConnected(ComponentName className, IBinder service) {
      dataSyncProvider = ((OASyncDeamonTaskService.LocalBinder) service)
          .getService();
      synchronized (OADataDaemonTaskHelper.this) {
        serviceConnectStatus = SERVICE_CONNECT_CONNECTED;
        if (lazyFlag == ATTS_DOWN_LAZY)
          doLazyStartGetWorkItemTask();
      }
    }
  };

  /**
   * Replays every queued meta to the service in post order with the shared resultHandler, then
   * drops the queue. It relies on dataSyncProvider having just been set by a connect callback.
   */
  protected void doLazyStartGetWorkItemTask() {
    synchronized (lazyPostAttachmentsDownloadsLock) {
      if (lazyPostGetWorkItem != null) {
        Iterator<OATaskMeta> mIter = lazyPostGetWorkItem.iterator();
        while (mIter.hasNext()) {
          OATaskMeta metaDown = mIter.next();
            dataSyncProvider.postGetWorkItemTask(metaDown, resultHandler);
        }
      }
      lazyPostGetWorkItem = null;
    }
  }

  /**
   * Runs on resultHandler's thread and reads the result the service stored under RESULT. The
   * listener is called with no null check, so the constructor needs a non-null one.
   */
  protected void convertMsgToTaskResultListener(Message msg) {
   
    OADeamonTaskResult result = (OADeamonTaskResult) msg.getData()
        .getSerializable(OASyncDeamonTaskService.RESULT);
    mListener.onResult(result);
  }

  public OADataDaemonTaskHelper(Context context, OADeamonTaskListener listener) {
    super();
    // Keeps the application context, so the helper holds no reference to a shorter-lived caller
    // context.
    this.context = context.getApplicationContext();
    this.mListener = listener;
    // Handler() binds to the Looper of the constructing thread. The helper must therefore be built
    // on a thread with a Looper, and listener callbacks run on that thread.
    resultHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         OADataDaemonTaskHelper.this.convertMsgToTaskResultListener(msg);
      }
    };
    // Once the service connects, stores it and flushes any tasks queued while it was missing.
    mConnectHelp = new ServiceConnectHelp(this.context) {
      @Override
      protected void onServiceConnect() {
        dataSyncProvider = mConnectHelp.getService();
        if (lazyFlag == ATTS_DOWN_LAZY)
          doLazyStartGetWorkItemTask();
      }
    };
    // This may already yield a service. If it returns null, posts are queued until
    // onServiceConnect runs.
    dataSyncProvider = mConnectHelp.getService();
  }

  @SuppressWarnings("unused")
  private void initDeamonTaskReactor() {
    Intent intent = new Intent(this.context, OASyncDeamonTaskService.class);
    boolean result = this.context
        .bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    if (!result) {
      String msg = "数据后台同步服务未能启动，程序可能出现异常。";
      Toast.makeText(this.context, msg, Toast.LENGTH_LONG).show();
      LogUtils.error(msg,
          new IllegalStateException(msg));
    } else {
      synchronized (this) {
        serviceConnectStatus = SERVICE_CONNECT_CONNECTING;
      }
    }
  }
  
  /**
   * position becomes dataId2 as a string, so 3 becomes "3". The same work item at two positions
   * therefore counts as two distinct tasks.
   */
  public void postGetWorkItem(String from, String workItemId,int position) {
    OATaskMeta taskMeta = new OATaskMeta(workItemId,
        OADeamonTaskResult.TASK_GET_WORKITEM, from,String.valueOf(position));
    postTask(taskMeta);
  }
  
  public void postGetColumnDetails(String from,String flowinstanceId, String columnId) {
    OATaskMeta taskMeta = new OATaskMeta(flowinstanceId,
        OADeamonTaskResult.TASK_GET_COLUMNDETAIL, from,columnId);
    postTask(taskMeta);
  }
  

  public void postGetHistory(String from, String flowInstanceId) {
    OATaskMeta taskMeta = new OATaskMeta(flowInstanceId,
        OADeamonTaskResult.TASK_GET_HISTORY, from);
    postTask(taskMeta);
  }

  public void postGetNextBranch(String from,String workItemId,String branchId) {
    OATaskMeta taskMeta = new OATaskMeta(workItemId,
        OADeamonTaskResult.TASK_GET_NEXTBRACHER, from,branchId);
    postTask(taskMeta);
  }
  
  public void postGetParticipant(String from,String workItemId,String branchId) {
    OATaskMeta taskMeta = new OATaskMeta(workItemId,
        OADeamonTaskResult.TASK_GET_PATICIPANT, from,branchId);
    postTask(taskMeta);
  }
  
  public void postGetFile(String from,String workItemId,String fileId,String name) {
    OATaskMeta taskMeta = new OATaskMeta(workItemId,
        OADeamonTaskResult.TASK_GET_FILE, from,fileId,name);
    postTask(taskMeta);
  }
  
  /**
   * style fills the dataId slot, so signature requests are keyed by style.
   */
  public void postGetSignature(String style,String from) {
    OATaskMeta taskMeta = new OATaskMeta(style,
        OADeamonTaskResult.TASK_GET_SIGNATURE, from);
    postTask(taskMeta);
  }
  
  /**
   * The passwords travel only in params, which OATaskMeta.equals ignores, so every change-password
   * meta equals every other. While one is pending in the service, a second one joins it instead of
   * starting a new task.
   */
  public void postChangePassword(String oldPwd,String newPwd) {
    OATaskMeta taskMeta = new OATaskMeta(OADeamonTaskResult.TASK_CHANGEPASSWORD, new String[]{oldPwd, newPwd});
    postTask(taskMeta);
  }

  public void postGetUserInfo(String userId) {
    OATaskMeta taskMeta = new OATaskMeta(userId, OADeamonTaskResult.TASK_GET_USERINFO);
    postTask(taskMeta);
  }
  
  public void postUpdateUserInfo(String mobile,String telephone,String shortphone,String officeAddress) {
    OATaskMeta taskMeta = new OATaskMeta(OADeamonTaskResult.TASK_UPDATE_USERINFO, new String[]{mobile, telephone,shortphone,officeAddress});
    postTask(taskMeta);
  }
  
  public void postUploadExceptionLogs(String logs) {
    OATaskMeta taskMeta = new OATaskMeta(logs, OADeamonTaskResult.TASK_UPLOAD_EXCEPTIONLOGS);
    postTask(taskMeta);
  }
  
  /**
   * Has no data fields, so all favourite-info requests share one key.
   */
  public void postGetFavouriteInfo() {
    OATaskMeta taskMeta = new OATaskMeta(OADeamonTaskResult.TASK_GETFAVOURITE_INFO);
    postTask(taskMeta);
  }
  
  /**
   * Checks the provider while holding this. With no provider, the meta goes into the lazy queue
   * under the same lock that doLazyStartGetWorkItemTask takes.
   */
  private void postTask(OATaskMeta taskMeta){
    synchronized (this) {

      if (dataSyncProvider != null) {
        dataSyncProvider.postGetWorkItemTask(taskMeta, resultHandler);
      } else {
        // queue the task until the service is available
        synchronized (lazyPostAttachmentsDownloadsLock) {
          if (lazyPostGetWorkItem == null) {
            lazyPostGetWorkItem = new LinkedHashSet<OATaskMeta>();
          }
          lazyPostGetWorkItem.add(taskMeta);
        }
        if (lazyFlag == 0) {
          lazyFlag = ATTS_DOWN_LAZY;
        }
      }
    }
  
  }
}
