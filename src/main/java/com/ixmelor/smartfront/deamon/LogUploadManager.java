/*
 * Process-wide singleton that posts stored client logs as JSON through OADataDaemonTaskHelper and
 * deletes them once the post reports TaskComplete. Two times kept in shared preferences throttle
 * the posts: the last successful upload and the last attempt.
 */
package com.ixmelor.smartfront.deamon;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.JsonMessageEntity;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.db.DbDataQueryHelper;
import com.ixmelor.android.utils.LogUtils;
import com.ixmelor.android.utils.PreferenceUtils;

import java.util.List;

public class LogUploadManager {
	public static final String LASTSUCCESSUPDATETIME = "com.ixmelor.smartfront.deamon.LASTSUCCESSUPDATETIME";
	public static final String LASTPOSTTIME = "com.ixmelor.smartfront.deamon.LASTPOSTTIME";
	
	/**
	 * Created lazily by get with the first context passed in; later contexts are ignored.
	 */
	private static LogUploadManager _INSTANCE_ = null;
	
	private Context mContext;
	private DbDataQueryHelper mQueryHelper;
	private SharedPreferences mPreferences;
	private OADataDaemonTaskHelper mTaskHelper;
	
	protected LogUploadManager(final Context context) {
		// Keeps the application context so the singleton does not hold on to an activity.
		mContext = context.getApplicationContext();
		mPreferences = PreferenceUtils.getPreferences(context);
		mQueryHelper = new DbDataQueryHelper(AgentDataDbHelper.get(context).getWritableDatabase());
		mTaskHelper = new OADataDaemonTaskHelper(context, new OADeamonTaskListener() {
			
			@Override
			public void onResult(OADeamonTaskResult result) {
				// 13: 异常日志上传成功
				if (result.getResultCode() == OADeamonTaskResult.TaskComplete) {
					LogUtils.info("异常日志信息上传成功");
					
					//设置最后信息更新时间
					setLastUpdateTime(System.currentTimeMillis());
					
					//删除上传的ClientLog
					mQueryHelper.deleteClientLog();
				}
				else {
					LogUtils.error("上传日志错误："+result.getE().getMessage());
				}
			}
		});
	}

	public static LogUploadManager get(Context context) {
		if (_INSTANCE_ == null) {
			_INSTANCE_ = new LogUploadManager(context);
		}
		return _INSTANCE_;
	}
	
	public void uploadLog() {
		// Uploads need a logged user; a remembered session is restored once before giving up.
		if (ContextLogonManager.get(mContext).getLoggedUser().isLogged() == false) {
			ContextLogonManager.get(mContext).restoreRememberedLoggedSession();
			if (ContextLogonManager.get(mContext).getLoggedUser().isLogged() == false) {
				return;
			}
		}
		long lastUpdateTime = mPreferences.getLong(LASTSUCCESSUPDATETIME, 0);
		long lastPostTime = mPreferences.getLong(LASTPOSTTIME, 0);
		long currenttime = System.currentTimeMillis();
		
		// Posts only when more than 60 s have passed since the last success and more than 10 s
		// since the last attempt. For example, with success at 0 s and an attempt at 50 s, a call
		// at 65 s goes ahead, because 65 > 60 and 15 > 10.
		if ( (currenttime - lastUpdateTime) > 1 * 60 * 1000 
			 && (currenttime - lastPostTime) > 10 * 1000 ) {
			
			// The attempt time is saved before the query, so calls within the next 10 s are
			// skipped even when no logs are found.
			setLastPostTime(currenttime);
			
			List<ContentValues> list = mQueryHelper.getClientLog();
			if (list == null || list.size() == 0) {
				LogUtils.info("无日志信息");
				return;
			} else {
				JsonMessageEntity jsonEntity = new JsonMessageEntity();
				String json = jsonEntity.toJSON(list);
				mTaskHelper.postUploadExceptionLogs(json);
				LogUtils.info("上传异常日志信息");
			}
		}
	}
	
	public void setLastUpdateTime(long lastupdateTime) {
		SharedPreferences.Editor editor = this.mPreferences.edit();
		editor.putLong(LASTSUCCESSUPDATETIME, lastupdateTime);
		editor.commit();
	}
	
	public void setLastPostTime(long lastposyTime) {
		SharedPreferences.Editor editor = this.mPreferences.edit();
		editor.putLong(LASTPOSTTIME, lastposyTime);
		editor.commit();
	}
}
