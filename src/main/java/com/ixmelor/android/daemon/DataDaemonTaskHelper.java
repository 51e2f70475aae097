package com.ixmelor.android.daemon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.utils.Assert;
import com.ixmelor.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-side front for DataSyncDaemonTaskService, for a fixed set of metas. It binds the service
 * and keeps the calls made before the service is connected, to run them once it is. Every result
 * comes back through one Handler as a listener call on the thread that created the helper, which
 * must have a Looper.
 */
final public class DataDaemonTaskHelper {

  private final Context context;
  private final LocalDataMeta[] metas;
  private final DataDaemonTaskListener mListener;
  /**
   * The one Handler of every request, so the service sends each result once.
   */
  protected final Handler resultHandler;

  private DataSyncDaemonTaskService dataSyncProvider;
  /**
   * Calls made before the service is connected, in call order.
   */
  private List<Runnable> lazyCalls = new ArrayList<Runnable>();

  private ServiceConnection mConnection = new ServiceConnection() {

    public void onServiceDisconnected(ComponentName name) {
      synchronized (DataDaemonTaskHelper.this) {
        dataSyncProvider = null;
      }
    }

    public void onServiceConnected(ComponentName className, IBinder service) {
      synchronized (DataDaemonTaskHelper.this) {
        dataSyncProvider = ((DataSyncDaemonTaskService.LocalBinder) service).getService();
        List<Runnable> calls = lazyCalls;
        lazyCalls = new ArrayList<Runnable>();
        for (Runnable call : calls) {
          call.run();
        }
      }
    }
  };

  public DataDaemonTaskHelper(Context context, LocalDataMeta meta, DataDaemonTaskListener listener) {
    this(context, new LocalDataMeta[] { meta }, listener);
  }

  public DataDaemonTaskHelper(Context context, LocalDataMeta[] metas, DataDaemonTaskListener listener) {
    Assert.notNull(context);
    Assert.notNull(metas);
    Assert.notNull(listener);
    // The application context, so the binding does not keep an Activity alive.
    this.context = context.getApplicationContext();
    this.metas = metas;
    this.mListener = listener;
    resultHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        convertMsgToTaskResultListener(msg);
      }
    };
    Intent intent = new Intent(this.context, DataSyncDaemonTaskService.class);
    if (!this.context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
      String msg = "数据后台同步服务未能启动，程序可能出现异常。";
      LogUtils.error(msg, new IllegalStateException(msg));
    }
  }

  /**
   * Sync results come as what 64, downloads and syncs by id as what 256.
   */
  protected void convertMsgToTaskResultListener(Message msg) {
    if ((msg.what == DataDaemonTaskResult.TASK_DATA_SYNC || msg.what == DataDaemonTaskResult.TASK_ATTS_DOWN) && msg.getData() != null
        && msg.getData().containsKey(DataSyncProvider.LISTENER_RESULT)) {
      DataDaemonTaskResult result = (DataDaemonTaskResult) msg.getData()
          .getSerializable(DataSyncProvider.LISTENER_RESULT);
      mListener.onResult(result);
    }
  }

  /**
   * Runs the call now when the service is connected, else once it is.
   */
  private synchronized void call(Runnable call) {
    if (dataSyncProvider != null) {
      call.run();
    } else {
      lazyCalls.add(call);
    }
  }

  /**
   * 发起各数据的同步任务
   */
  public void postDataSyncTask() {
    call(new Runnable() {
      public void run() {
        for (LocalDataMeta meta : metas) {
          dataSyncProvider.postDataSyncTask(meta, resultHandler);
        }
      }
    });
  }

  /**
   * 按数据标识同步数据
   */
  public void postSyncDataWithIdTask(final LocalDataMeta meta, final String id) {
    call(new Runnable() {
      public void run() {
        dataSyncProvider.postSyncDataWithIdTask(meta, id, resultHandler);
      }
    });
  }

  /**
   * 监听各数据正在进行的同步任务
   */
  public void listenDataSyncTask() {
    call(new Runnable() {
      public void run() {
        for (LocalDataMeta meta : metas) {
          dataSyncProvider.listenDataSyncTask(meta, resultHandler);
        }
      }
    });
  }

  /**
   * 取消对各数据同步任务的监听，任务继续进行
   */
  public void unListenDataSyncTask() {
    call(new Runnable() {
      public void run() {
        for (LocalDataMeta meta : metas) {
          dataSyncProvider.cancelDataSyncTask(meta, resultHandler);
        }
      }
    });
  }

  /**
   * 监听所有后台任务
   */
  public void listenDeamonTasks() {
    call(new Runnable() {
      public void run() {
        dataSyncProvider.listenTasks(resultHandler);
      }
    });
  }

  /**
   * 取消所有监听
   */
  public void unListenAll() {
    call(new Runnable() {
      public void run() {
        dataSyncProvider.unListenTask(resultHandler);
        for (LocalDataMeta meta : metas) {
          dataSyncProvider.cancelDataSyncTask(meta, resultHandler);
        }
      }
    });
  }

  /**
   * 停止各数据的同步任务
   */
  public void stopAll() {
    call(new Runnable() {
      public void run() {
        for (LocalDataMeta meta : metas) {
          dataSyncProvider.cancelDataSyncTask(meta);
        }
      }
    });
  }

  /**
   * 移除数据的同步助手，下次同步时重建
   */
  public void removeTaskHelper(final LocalDataMeta[] removedMetas) {
    call(new Runnable() {
      public void run() {
        dataSyncProvider.removeSyncHelper(removedMetas);
      }
    });
  }

}
