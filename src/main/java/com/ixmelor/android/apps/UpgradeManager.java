/*
 * Runs the version check and the package download each on its own background thread, with a
 * volatile flag so that only one of each is started while another is running. The check stores the
 * newer version as a row of T_APPINFO. The download reads the enabled row with the highest NVER,
 * so it finds nothing until a check or other writer has filled the table. Every notification goes
 * through one channel under two ids: one for "found", one shared by progress, error and finished.
 */
package com.ixmelor.android.apps;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.ixmelor.android.MobDitsConfig;
import com.ixmelor.android.R;
import com.ixmelor.android.agents.AgentServiceURLs;
import com.ixmelor.android.agents.HttpAgentHelper;
import com.ixmelor.android.agents.JsonMessageEntity;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.utils.AppUtils;
import com.ixmelor.android.utils.DbUtils;
import com.ixmelor.android.utils.FileUtils;
import com.ixmelor.android.utils.LogUtils;
import com.ixmelor.android.utils.MobileInfoUtils;
import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.android.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Upgrade of the application from the agent.
 * <p>
 * {@link #checkUpgrade()} asks {@code GET {data provider}/commons/app/version} for the latest
 * version: a JSON message whose first item holds the T_APPINFO columns (AID, CNAME, SVER, NVER,
 * UPTM, UPLOG, PAGEURL, ALOC, FORCEDUP). A version code (NVER) above the installed one is stored
 * in T_APPINFO and announced by a notification that opens the main activity with the upgrade
 * action; the main activity hands that intent to {@link #downUpgradeApp()}, which downloads the
 * package from ALOC (absolute, or relative to the agent) and starts its installation.
 */
public class UpgradeManager {

	/**
	 * isUprageIntent matches this action, and buildUpgradeIntent sets it.
	 */
	public static final String UPGRADE_ACTION = "com.ixmelor.mobdit.upgrade.intent";

	public static final String VERSION_PATH = "commons/app/version";

	private static final String TABLE = "T_APPINFO";

	private static final String[] APPINFO_COLUMNS = { "AID", "CNAME", "SVER", "NVER", "UPTM", "UPLOG",
			"PAGEURL", "ALOC", "FORCEDUP" };

	private static final String CHANNEL_ID = "mobdits_upgrade";

	/**
	 * A separate id from DOWN_NOTIFICATION_ID, so cancelNotification can drop the "found" notice
	 * without touching a running download's progress.
	 */
	private static final int FOUND_NOTIFICATION_ID = 0x7f0a01;

	private static final int DOWN_NOTIFICATION_ID = 0x7f0a02;

	private static UpgradeManager __INSTANCE__;

	private final Context context;

	/**
	 * Set on the calling thread before the worker starts and cleared in the worker's finally, so a
	 * second call made while a check runs returns at once.
	 */
	private volatile boolean checking = false;

	private volatile boolean downloading = false;

	private UpgradeManager(Context context) {
		this.context = context;
	}

	public static UpgradeManager get(Context context) {
		synchronized (UpgradeManager.class) {
			if (__INSTANCE__ == null) {
				// Keeps the application context, so the instance does not hold on to the caller's
				// Activity.
				__INSTANCE__ = new UpgradeManager(context.getApplicationContext());
			}
			return __INSTANCE__;
		}
	}

	/**
	 * Asks the agent for the latest version in the background; a newer one is announced by the
	 * "found" notification.
	 */
	public void checkUpgrade() {
		if (checking) {
			return;
		}
		checking = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					doCheckUpgrade();
				} catch (Throwable e) {
					LogUtils.error("Upgrade check failed: " + e.getMessage(), e);
				} finally {
					checking = false;
				}
			}
		}).start();
	}

	protected void doCheckUpgrade() throws Exception {
		String url = AgentServiceURLs.get(context).dataProviderPrefixURL + "/" + VERSION_PATH;
		JsonMessageEntity message = NetUtils.getRemoteDataMessage(context,
				HttpAgentHelper.get(context).getHttpClient(), url);
		if (!message.hasData()) {
			return;
		}
		JSONObject item = message.getDataItem(0);
		if (item == null) {
			return;
		}
		// A missing NVER reads as "0", which is never above the installed code, so the method
		// returns. For example, " 42 " trims to 42 and goes on when the installed code is 41. A
		// non-numeric value throws and is logged by the thread wrapper.
		int versionCode = Integer.parseInt(item.optString("NVER", "0").trim());
		if (versionCode <= AppUtils.getVersionCode(context)) {
			return;
		}
		ContentValues values = new ContentValues();
		// Copies as strings only the listed columns that are present and not JSON null.
		for (String column : APPINFO_COLUMNS) {
			if (item.has(column) && !item.isNull(column)) {
				values.put(column, item.getString(column));
			}
		}
		if (!StringUtils.hasText(values.getAsString("AID"))) {
			// Falls back to the package name so the row always has a value in its key column AID.
			values.put("AID", context.getPackageName());
		}
		// Overwrites the server string with the parsed integer, and ENABLED 1 makes the row
		// visible to the query in doDownUpgradeApp.
		values.put("NVER", versionCode);
		values.put("ENABLED", 1);
		DbUtils.saveDataToTableByKeyValue(AgentDataDbHelper.get(context).getWritableDatabase(), TABLE, "AID", values);

		// SVER is the version shown to the user, falling back to the numeric code.
		String versionName = item.optString("SVER", String.valueOf(versionCode));
		// buildUpgradeIntent may return null; the notification is then shown without a tap action.
		showNotification(FOUND_NOTIFICATION_ID, buildNotification(android.R.drawable.stat_sys_download,
				context.getString(R.string.mobdits_upgrade_found_title),
				context.getString(R.string.mobdits_upgrade_found_info, versionName), buildUpgradeIntent()));
	}

	/**
	 * True for the intent of the upgrade notifications.
	 */
	public boolean isUprageIntent(Intent intent) {
		return intent != null && UPGRADE_ACTION.equals(intent.getAction());
	}

	/**
	 * Downloads the newest stored version in the background with a progress notification, then
	 * starts its installation. Does nothing while a download runs or when no newer version is
	 * known.
	 */
	public void downUpgradeApp() {
		if (downloading) {
			return;
		}
		downloading = true;
		// The "found" notice is removed as soon as a download starts.
		cancelNotification();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					doDownUpgradeApp();
				} catch (Throwable e) {
					LogUtils.error("Upgrade download failed: " + e.getMessage(), e);
					// Clears the progress notice first, then shows the error under the same id;
					// its intent reopens the main activity with the upgrade action, so a tap can
					// start the download again.
					removeNotification(DOWN_NOTIFICATION_ID);
					showNotification(DOWN_NOTIFICATION_ID, buildNotification(android.R.drawable.stat_notify_error,
							context.getString(R.string.mobdits_upgrade_error_title),
							context.getString(R.string.mobdits_upgrade_error_info), buildUpgradeIntent()));
				} finally {
					downloading = false;
				}
			}
		}).start();
	}

	protected void doDownUpgradeApp() throws IOException {
		String location = null;
		int versionCode = 0;
		SQLiteDatabase db = AgentDataDbHelper.get(context).getReadableDatabase();
		// Ordering by NVER DESC with limit "1" picks the single newest enabled row.
		Cursor cursor = db.query(TABLE, new String[] { "NVER", "ALOC" }, "ENABLED = 1", null, null, null,
				"NVER DESC", "1");
		try {
			if (cursor.moveToFirst()) {
				versionCode = cursor.getInt(0);
				location = cursor.getString(1);
			}
		} finally {
			cursor.close();
		}
		// With no row, versionCode stays 0 and the method returns here.
		if (versionCode <= AppUtils.getVersionCode(context) || !StringUtils.hasText(location)) {
			LogUtils.info("No newer version to download");
			return;
		}
		// An absolute http or https location is used as is; any other location is joined to
		// domainURL with one "/" after StringUtils.trimLeft.
		String url = location.startsWith("http://") || location.startsWith("https://") ? location
				: AgentServiceURLs.get(context).domainURL + "/" + StringUtils.trimLeft(location, "/");

		File dir = new File(FileUtils.getCommonsDataDirectory(), "upgrade");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// For version 42 this gives "<package>-42.apk" and "<package>-42.apk.tmp"; writing into
		// the tmp file and moving it afterwards means the apk path only ever holds a finished
		// download.
		File apk = new File(dir, context.getPackageName() + "-" + versionCode + ".apk");
		File tmp = new File(dir, apk.getName() + ".tmp");

		NotificationCompat.Builder progress = buildNotificationBuilder(android.R.drawable.stat_sys_download,
				context.getString(R.string.mobdits_upgrade_downing_title),
				context.getString(R.string.mobdits_upgrade_downing_info), null);
		// Starts indeterminate; ongoing and not auto-cancelled so the user cannot swipe it away,
		// and onlyAlertOnce so each update does not alert again.
		progress.setOngoing(true).setAutoCancel(false).setOnlyAlertOnce(true).setProgress(100, 0, true);
		showNotification(DOWN_NOTIFICATION_ID, progress.build());

		HttpGet get = new HttpGet(url);
		get.addHeader("user-agent", MobileInfoUtils.getUserAgent());
		HttpResponse response = NetUtils.executeRequest(context, HttpAgentHelper.get(context).getHttpClient(), get);
		InputStream in = null;
		OutputStream out = null;
		try {
			// Called inside the try, so if it throws, the finally still runs and, with in still
			// null, aborts the request.
			NetUtils.dealHttpStatus(context, response);
			// HttpEntity reports a negative length when it is unknown; total > 0 below then fails,
			// and the bar stays indeterminate.
			long total = response.getEntity().getContentLength();
			in = response.getEntity().getContent();
			out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			long read = 0;
			int lastPercent = -1;
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				read += n;
				if (total > 0) {
					// With total 2,000,000 and read 500,000 this gives 25; the notice is rebuilt
					// only when the whole percent changes, so there are at most 101 updates.
					int percent = (int) (read * 100 / total);
					if (percent != lastPercent) {
						lastPercent = percent;
						progress.setProgress(100, percent, false);
						showNotification(DOWN_NOTIFICATION_ID, progress.build());
					}
				}
			}
		} finally {
			IOUtils.closeQuietly(out);
			if (in != null) {
				IOUtils.closeQuietly(in);
			} else {
				// Aborting when the stream was never opened releases the pooled connection that
				// the request holds.
				get.abort();
			}
		}
		// Removes a package of the same version left by an earlier download before the move.
		FileUtils.deleteQuietly(apk);
		FileUtils.moveFile(tmp, apk);

		removeNotification(DOWN_NOTIFICATION_ID);
		showNotification(DOWN_NOTIFICATION_ID, buildNotification(android.R.drawable.stat_sys_download_done,
				context.getString(R.string.mobdits_upgrade_downloaded_title),
				context.getString(R.string.mobdits_upgrade_downloaded_info),
				FileUtils.getLaunchFileIntent(context, apk)));
		// Starts the installer right away; the finished notification offers the same launch intent
		// for a later tap.
		FileUtils.externLaunchFile(context, apk);
	}

	/**
	 * Removes the "found" notification.
	 */
	public void cancelNotification() {
		removeNotification(FOUND_NOTIFICATION_ID);
	}

	/**
	 * Removes every upgrade notification.
	 */
	public void cancelAllNotification() {
		removeNotification(FOUND_NOTIFICATION_ID);
		removeNotification(DOWN_NOTIFICATION_ID);
	}

	/**
	 * Opens the main activity with the upgrade action, or null while no main activity is known.
	 */
	private Intent buildUpgradeIntent() {
		Class<? extends Activity> mainActivity = MobDitsConfig.get(context).mainActivity;
		if (mainActivity == null) {
			return null;
		}
		Intent intent = new Intent(context, mainActivity);
		intent.setAction(UPGRADE_ACTION);
		// CLEAR_TOP with SINGLE_TOP reuses a running main activity, which then gets the intent
		// through onNewIntent; NEW_TASK allows starting it from a non-activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	private android.app.Notification buildNotification(int icon, String title, String text, Intent intent) {
		return buildNotificationBuilder(icon, title, text, intent).build();
	}

	private NotificationCompat.Builder buildNotificationBuilder(int icon, String title, String text, Intent intent) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(icon).setContentTitle(title).setContentText(text).setAutoCancel(true);
		if (intent != null) {
			// Request code 0 is shared by every notification, so FLAG_UPDATE_CURRENT makes the
			// latest intent replace earlier ones; FLAG_IMMUTABLE exists only from API 23.
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				flags |= PendingIntent.FLAG_IMMUTABLE;
			}
			builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, flags));
		}
		return builder;
	}

	private void showNotification(int id, android.app.Notification notification) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// From API 26 a notification needs a channel, so the channel is created once, named after
		// the application label.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getApplicationInfo().loadLabel(context.getPackageManager()),
					NotificationManager.IMPORTANCE_DEFAULT));
		}
		manager.notify(id, notification);
	}

	private void removeNotification(int id) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(id);
	}

}
