/*
 * Abstract main screen that prepares per-user services and local data once a session exists.
 * onCreate records the concrete subclass as the app's main activity and caches the WebView user
 * agent. On a successful login it makes sure a mail account exists and calls the XMPP hook, which
 * does nothing by default. Next it either registers the user (when the stored version code differs
 * from the current one) or refreshes the user's staff type and company; on success either path
 * syncs contact data. It then checks for upgrades. Contact sync restores local metadata and, when
 * the network is up, creates one DataDaemonTaskHelper whose listener tells subclasses when version
 * info has finished syncing; the helper stops listening in onStop and resumes in onStart.
 */
package com.ixmelor.smartfront;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.fsck.k9.mail.ConnectionSecurity;
import com.fsck.k9.mail.ServerSettings;
import com.fsck.k9.mail.Store;
import com.ixmelor.android.MobDits;
import com.ixmelor.android.MobDitsConfig;
import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.JsonMessageEntity;
import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.agents.User;
import com.ixmelor.android.apps.UpgradeManager;
import com.ixmelor.android.daemon.DataDaemonTaskHelper;
import com.ixmelor.android.daemon.DataDaemonTaskListener;
import com.ixmelor.android.daemon.DataDaemonTaskResult;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.db.LocalMetaDataManager;
import com.ixmelor.android.uis.BaseActivity;
import com.ixmelor.android.utils.AppUtils;
import com.ixmelor.android.utils.MobileInfoUtils;
import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.android.utils.PreferenceUtils;
import com.ixmelor.smartfront.deamon.OADataDaemonTaskHelper;
import com.ixmelor.smartfront.deamon.OADeamonTaskListener;
import com.ixmelor.smartfront.deamon.OADeamonTaskResult;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public abstract class BaseFrontMain extends AppProtectLockSecurityActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so before the superclass sets up the lock timer and screen
		// receiver.
		ContextLogonManager.get(this).afterAgentLogout(getLoggedUser());
		MobDitsConfig config = MobDitsConfig.get(this);
		// getClass() is the concrete subclass, so the saved config points at whichever main screen
		// was launched.
		config.mainActivity = (Class<? extends Activity>) getClass();
		MobDits.mainActivity = this;
		config.save();
        // A throwaway WebView is created only to read the default user agent string, then
        // destroyed.
        WebView webView = new WebView(this);
        MobileInfoUtils.mUserAgent = webView.getSettings().getUserAgentString();
        webView.destroy();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onLocalSessionLogged() {
		super.onLocalSessionLogged();

		// Restores unit, remind and version info metadata after the superclass's logged-in
		// handling, then checks the mail account.
		LocalMetaDataManager.get(this).restoreMetaData(LocalDataMeta.Unit);
		LocalMetaDataManager.get(this).restoreMetaData(LocalDataMeta.Remind);
		LocalMetaDataManager.get(this).restoreMetaData(LocalDataMeta.VersionInfo);

		checkOwnerEmailAccount();

	}


	/**
	 * 启动xmpp服务，默认不做任何处理
	 */
	protected void startXmppService() {
	}

	/**
	 * 检查邮箱账户是否存在，不存在或为pop3账户时重新配置
	 */
	protected void checkOwnerEmailAccount() {
		// With no default account, or with one whose store URI scheme contains "pop3", this calls
		// setMailAccount; any other scheme is kept. A store URI that fails to parse is only
		// logged.
		Account mAcc = Preferences.getPreferences(BaseFrontMain.this)
				.getDefaultAccount();
		if (mAcc != null) {
			URI url;
			try {
				url = new URI(mAcc.getStoreUri());
				if (url.getScheme().contains("pop3")) {
					setMailAccount();
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		} else {
			setMailAccount();
		}
	}

	/**
	 * Reuses the default account or creates one, then fills in name, email (uid plus a fixed
	 * domain) and description from the logged-in user. Store and transport URIs are set in three
	 * passes. First, a URI with URL-encoded credentials on the configured SMTP host. Second, its
	 * scheme is rewritten to imap for the store and to smtp for transport. Third, a store URI is
	 * built from ServerSettings for IMAP on the configured store host with no connection security
	 * and PLAIN auth. The third pass decides the final store URI, and transport keeps the smtp
	 * form.
	 */
	private void setMailAccount() {
		Account mAccount = Preferences.getPreferences(BaseFrontMain.this)
				.getDefaultAccount();
		if (mAccount == null) {
			mAccount = Preferences.getPreferences(BaseFrontMain.this).newAccount();
		}
		String email = getLoggedUser().getUid() + "@corp.example";
		String password = getLoggedUser().getPassword();
		String username =getLoggedUser().getUid();
		String domain = "corp.example";//邮箱后缀
		mAccount.setName(getLoggedUser().getName());
		mAccount.setEmail(email);
		mAccount.setDescription(getLoggedUser().getName() + "的邮箱");
		try {
			String storeUri;
			String transportUri;

			// Credentials are URL-encoded so that characters such as ':' in the password do not
			// split the user-info part; for example "a:b" becomes "a%3Ab".
			String userEnc = URLEncoder.encode(username, "UTF-8");
			String passwordEnc = URLEncoder.encode(password, "UTF-8");

			// Both URIs start from the configured SMTP host and port; the scheme is replaced in
			// the next pass.
			URI uri = new URI("placeholder", userEnc + ":" + passwordEnc, MobDitsConfig.get(this).mailSmtpHost,
					MobDitsConfig.get(this).mailSmtpPort, null, null, null);

			storeUri = uri.toString();
			transportUri = uri.toString();

			mAccount.setStoreUri(storeUri);
			mAccount.setTransportUri(transportUri);

		} catch (UnsupportedEncodingException enc) {

			Log.e("k9", "Couldn't urlencode username or password.", enc);
		} catch (URISyntaxException use) {

		}

		mAccount.setDraftsFolderName(getString(R.string.special_mailbox_name_drafts));
		mAccount.setTrashFolderName(getString(R.string.special_mailbox_name_trash));
		mAccount.setSentFolderName(getString(R.string.special_mailbox_name_sent));
		mAccount.setArchiveFolderName(getString(R.string.special_mailbox_name_archive));
		mAccount.setSpamFolderName(getString(R.string.special_mailbox_name_spam));

		try {
			URI uri = new URI(mAccount.getStoreUri());
			// Keeps the credentials, host and port of the first pass but switches the scheme to
			// imap.
			URI url = new URI("imap", uri.getUserInfo(), uri.getHost(),
					uri.getPort(), null, null, null);
			String text = "host: "
					+ url.getHost() +
					"/nport: " + String.valueOf(url.getPort());
			Log.v("urlinfo", text);
			mAccount.setStoreUri(url.toString());
			url = new URI(mAccount.getTransportUri());

			// 收件使用imap，发件使用smtp
			mAccount.setTransportUri(new URI("smtp", url.getUserInfo(),
					url.getHost(), url.getPort(), null, null, null).toString());
		} catch (URISyntaxException e) {
		}

		mAccount.setStoreUri(Store.createStoreUri(new ServerSettings(
				"IMAP",
				MobDitsConfig.get(this).mailStoreHost,
				MobDitsConfig.get(this).mailStorePort,
				ConnectionSecurity.NONE,
				"PLAIN", username, password)));
		// Compression is enabled for all three network types.
		mAccount.setCompression("MOBILE", true);
		mAccount.setCompression("WIFI", true);
		mAccount.setCompression("OTHER", true);
		mAccount.setSubscribedFoldersOnly(false);
		mAccount.setAutomaticCheckIntervalMinutes(-1);
		mAccount.setIdleRefreshMinutes(30);
		mAccount.setDisplayCount((int) 10);
		mAccount.setEnabled(true);

		// New-mail notifications and the unread count are turned off for this account.
		mAccount.setNotificationShowsUnreadCount(false);
		mAccount.setNotifyNewMail(false);

		mAccount.setNotifySelfNewMail(false);

		// Persists every setting above into the mail preferences.
		mAccount.save(Preferences.getPreferences(BaseFrontMain.this));
	}

	/**
	 * Created once by syncContact when the network is up and null until then, so the lifecycle
	 * methods check it first.
	 */
	protected DataDaemonTaskHelper taskHelper;

	@Override
	protected void onStop() {
		// Stops listening while hidden; onStart resumes listening.
		if (taskHelper != null)
			taskHelper.unListenAll();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		UpgradeManager.get(this).cancelNotification();
		super.onDestroy();
	}

	@Override
	protected void onSuccessAgentLogged() {
		super.onSuccessAgentLogged();
		// 检查邮箱账户
		checkOwnerEmailAccount();
		// 启动xmpp
		startXmppService();
		// Compares the version code stored under "needRegist_key" (default 0) with the current
		// one; for example, stored 0 after a fresh install against a current 42 makes registration
		// run.
		boolean needRegist = false;
		if (PreferenceUtils.getPreferences(BaseFrontMain.this).getInt(
				"needRegist_key", 0) != AppUtils.getVersionCode(this)) {
			needRegist = true;
		}
		// 记录的版本号与当前版本不一致时，执行注册逻辑
		if (needRegist) {
			// Registration blocks, so it runs on a worker thread. On success, contact sync
			// continues on the UI thread. Any failure shows a toast and closes all activities.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						User user = getLoggedUser();
						ContextLogonManager.get(getApplicationContext()).afterLogonRegist(user);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								syncContact();
							}
						});
					} catch (Exception e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(BaseFrontMain.this, "用户信息注册失败，请重新登录", Toast.LENGTH_SHORT).show();
							}
						});
						BaseActivity.finishAllActivity();
					}
				}
			}).start();
		}
		// Exactly one of registration or the user info refresh runs per login; each leads to
		// syncContact when it succeeds.
		if (!needRegist) {
			getUserInfo();
		}
		// 检查应用更新
		UpgradeManager.get(this).checkUpgrade();
	}

	/**
	 * 获取用户信息，如果人员岗位有变化，更新通讯录
	 */
	private void getUserInfo() {
		// Fetches the user's current record asynchronously; only a TaskComplete result is handled.
		OADataDaemonTaskHelper mTaskHelper = new OADataDaemonTaskHelper(this, new OADeamonTaskListener() {
			@Override
			public void onResult(OADeamonTaskResult result) {
				switch (result.getResultCode()) {
					case OADeamonTaskResult.TaskComplete:
						try {
							JsonMessageEntity jsonMessageEntity = (JsonMessageEntity) result.getResult();
							// Reads only the first data item; a null or empty reply skips both the
							// update and the contact sync.
							if (jsonMessageEntity != null && jsonMessageEntity.getDataCount() > 0) {
								JSONObject userInfo = jsonMessageEntity.getDataItem(0);
								Map<String, String> map = com.alibaba.fastjson.JSONObject.parseObject(userInfo.toString(), Map.class);
								String newStaffTypeStr = map.get("staffType");
								// A missing or non-numeric staffType makes parseInt throw, which
								// the catch below handles, skipping the update and the sync.
								int newStaffType = Integer.parseInt(newStaffTypeStr);
								String newCorpId = map.get("corpId");
								String newCorpNmae = map.get("corpName");
								String newDeptId = map.get("deptId");
								String newDeptName = map.get("deptName");
								// 人员类别有变，清空通讯录重新获取
								int oldStaffType = ContextLogonManager.get(BaseFrontMain.this).getLoggedUser().getStaffType();
								String oldCorpId = ContextLogonManager.get(BaseFrontMain.this).getLoggedUser().getCorpId();
								// 总部人员类别无变化也需要比较单位ID
								if (oldStaffType != newStaffType || (oldStaffType != 1 && !newCorpId.equals(oldCorpId))) {
									// Staff type 1 skips the company comparison. For example, old
									// type 2 with corpId A and new type 2 with corpId B clears the
									// contacts. Old type 1 with the same type and a different
									// company does not.
									AgentDataDbHelper.get(BaseFrontMain.this).deleteContactData(AgentDataDbHelper.get(BaseFrontMain.this).getWritableDatabase());
									// sp记住最新人员和岗位信息
									ContextLogonManager.get(BaseFrontMain.this).updateUserInfo(newCorpId, newCorpNmae, newStaffType, newDeptId, newDeptName);
									// 更新内存中用户当前使用单位信息
									User user = ContextLogonManager.get(BaseFrontMain.this).getLoggedUser();
									user.setStaffType(newStaffType);
									user.setCorpId(newCorpId);
									user.setCorpName(newCorpNmae);
									user.setDepartmentId(newDeptId);
									user.setDepartmentName(newDeptName);
								}
								// Contact sync runs whether or not the staff data changed.
								syncContact();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
				}
			}
		});
		mTaskHelper.postGetUserInfo(ContextLogonManager.get(BaseFrontMain.this).getLoggedUser().getUid());
	}

	/**
	 * 同步通讯录
	 */
	private void syncContact() {
		// 首先判断是否需要同步
		int staffType = ContextLogonManager.get(this).getLoggedUser().getStaffType();
		// Staff type 1 flags all four contact datasets as new. Other types flag them as not new
		// and set page size 1000 on employee, position and organization data; unit keeps its own
		// page size.
		if (staffType == 1) {
			LocalDataMeta.Organizational.setNewContact(true);
			LocalDataMeta.Unit.setNewContact(true);
			LocalDataMeta.Employee.setNewContact(true);
			LocalDataMeta.B_Position.setNewContact(true);
		} else {
			LocalDataMeta.Organizational.setNewContact(false);
			LocalDataMeta.Unit.setNewContact(false);
			LocalDataMeta.Employee.setNewContact(false);
			LocalDataMeta.B_Position.setNewContact(false);
			LocalDataMeta.Employee.setPageSize(1000);
			LocalDataMeta.B_Position.setPageSize(1000);
			LocalDataMeta.Organizational.setPageSize(1000);
		}

		// Reloads all six datasets from local storage before any network sync starts.
		LocalMetaDataManager.get(this).restoreMetaData(LocalDataMeta.Unit);
		LocalMetaDataManager.get(this).restoreMetaData(LocalDataMeta.Organizational);
		LocalMetaDataManager.get(this).restoreMetaData(LocalDataMeta.Employee);
		LocalMetaDataManager.get(this).restoreMetaData(LocalDataMeta.B_Position);
		LocalMetaDataManager.get(this).restoreMetaData(LocalDataMeta.Remind);
		LocalMetaDataManager.get(this).restoreMetaData(LocalDataMeta.VersionInfo);

		// 如果网络处于联通状态，执行以下静默的离线数据检查更新任务
		if (NetUtils.isNetworkAlive(this)) {
			// The helper is built once, with datasets from resolveAutoInitDatas, which a subclass
			// can override; later calls only reattach listening.
			if (null == taskHelper) {
				Set<LocalDataMeta> datas = new HashSet<LocalDataMeta>(resolveAutoInitDatas());
				taskHelper = new DataDaemonTaskHelper(this, datas.toArray(new LocalDataMeta[0]),
						new MainTaskListener());
				taskHelper.listenDeamonTasks();
				taskHelper.postDataSyncTask();
			} else
				taskHelper.listenDeamonTasks();
		}
	}

	protected User getLoggedUser() {
		return ContextLogonManager.get(this).getLoggedUser();
	}

	/**
	 * 以下数据是自动升级的配置数据
	 */
	protected Set<LocalDataMeta> resolveAutoInitDatas() {
		// Version info is always included; each of the four contact datasets is added only when it
		// is not already updating locally.
		Set<LocalDataMeta> datas = new HashSet<LocalDataMeta>();
		LocalDataMeta metaData = LocalDataMeta.VersionInfo;
		datas.add(metaData);
		metaData = LocalDataMeta.Employee;
		if (!metaData.isDataLocalUpdating())
			datas.add(metaData);
		metaData = LocalDataMeta.Unit;
		if (!metaData.isDataLocalUpdating())
			datas.add(metaData);
		metaData = LocalDataMeta.Organizational;
		if (!metaData.isDataLocalUpdating())
			datas.add(metaData);
		metaData = LocalDataMeta.B_Position;
		if (!metaData.isDataLocalUpdating())
			datas.add(metaData);
		return datas;
	}

	/**
	 * Subclass hook, called by MainTaskListener once version info finishes syncing.
	 */
	protected abstract void versionInfoUpdate();

	/**
	 * Reacts only to a complete synchronization of VersionInfo; other datasets and result codes
	 * are ignored.
	 */
	protected class MainTaskListener implements DataDaemonTaskListener {

		@Override
		public void onResult(DataDaemonTaskResult result) {
			// 版本信息更新成功后通知子类
			if (LocalDataMeta.VersionInfo.equals(result.getMetaData())
					&& DataDaemonTaskResult.CompleteSynchronization == result.getResultCode()) {
				versionInfoUpdate();
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Resumes the listening stopped in onStop; taskHelper stays null until the first sync
		// creates it.
		if (taskHelper != null) {
			taskHelper.listenDeamonTasks();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent delivered to this running screen is checked for an upgrade request.
		doChangePage(intent);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Handles only an upgrade intent, which becomes the activity's current intent before the
	 * download starts; other intents are ignored.
	 */
	protected void doChangePage(Intent intent) {
		UpgradeManager upgradeMgr = UpgradeManager.get(this);
		if (upgradeMgr.isUprageIntent(intent)) {
			// 执行下载升级安装包
			this.setIntent(intent);
			upgradeMgr.downUpgradeApp();
		}
	}



}
