package com.ixmelor.smartfront.deamon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import com.ixmelor.android.utils.LogUtils;

/**
 * Binds OASyncDeamonTaskService on the application context. getService() stays null until the
 * binding is made; onServiceConnect() is called once it is.
 */
public class ServiceConnectHelp {

	private final Context context;
	private OASyncDeamonTaskService mService;
	private boolean mBound = false;

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Only the service's own binder leads to it; anything else leaves the helper unbound.
			if (!(service instanceof OASyncDeamonTaskService.LocalBinder)) {
				return;
			}
			synchronized (ServiceConnectHelp.this) {
				mService = ((OASyncDeamonTaskService.LocalBinder) service)
						.getService();
			}
			onServiceConnect();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (ServiceConnectHelp.this) {
				mService = null;
			}
		}
	};

	public ServiceConnectHelp(Context context) {
		this.context = context.getApplicationContext();
		Intent intent = new Intent(this.context, OASyncDeamonTaskService.class);
		mBound = this.context.bindService(intent, mConnection,
				Context.BIND_AUTO_CREATE);
		if (!mBound) {
			String msg = "数据后台同步服务未能启动，程序可能出现异常。";
			Toast.makeText(this.context, msg, Toast.LENGTH_LONG).show();
			LogUtils.error(msg, new IllegalStateException(msg));
		}
	}

	/**
	 * Called on the main thread when the service is bound.
	 */
	protected void onServiceConnect() {
	}

	public synchronized OASyncDeamonTaskService getService() {
		return mService;
	}

	/**
	 * Releases the binding; the service stops once no one else holds it.
	 */
	public void unbind() {
		if (mBound) {
			mBound = false;
			context.unbindService(mConnection);
			synchronized (this) {
				mService = null;
			}
		}
	}
}
