package com.ixmelor.smartfront.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.agents.User;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.BaseFrontMain;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.app.About;
import com.ixmelor.smartfront.app.AppInstallActivity;
import com.ixmelor.smartfront.app.AppSetting;
import com.ixmelor.smartfront.app.ChangePassword;
import com.ixmelor.smartfront.app.ChangePersonalInfo;
import com.ixmelor.smartfront.app.HelpPage;
import com.ixmelor.smartfront.chat.activity.RecentChatFragment;
import com.ixmelor.smartfront.chat.service.IMService;
import com.ixmelor.smartfront.contact.ContactAndChatGroup;
import com.ixmelor.smartfront.contact.PhoneStateService;
import com.ixmelor.smartfront.deamon.DefaultDeamonService;
import com.ixmelor.smartfront.deamon.NetworkStateReceiver;
import com.ixmelor.smartfront.email.MessageCompose;
import com.ixmelor.smartfront.main.adapter.FragmentTabAdapter;
import com.ixmelor.smartfront.main.adapter.MenuAdapter;
import com.ixmelor.smartfront.mqtt.MyMqttService;
import com.ixmelor.smartfront.oa.workitem.WorkItemActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The main screen. Four tabs switched from the bottom bar: messages (RecentChatFragment), contacts
 * (ContactAndChatGroup), discover (DiscoverFragment) and me (MineFragment). The settings panel,
 * opened from the me tab, lists the entries of MenuAdapter, the version and the logout button.
 * <p>
 * Other screens come back here with handMainActivityAction; notifications of system reminders
 * (extra oppositeUid "system_remind") bring the messages tab to the front and open the work items.
 */
public class MainActivity extends BaseFrontMain implements View.OnClickListener {
	/**
	 * Extra: close the settings panel when the screen comes back.
	 */
	public static final String CLOSE_PANEL = "com.ixmelor.smartfront.main.MainActivity.CLOSE_PANEL";
	private static final String SYSTEM_REMIND = "system_remind";

	public static final int TAB_MESSAGE = 0;
	public static final int TAB_CONTACT = 1;
	public static final int TAB_DISCOVER = 2;
	public static final int TAB_MINE = 3;

	/**
	 * Rows of MenuAdapter, in its order.
	 */
	private static final int MENU_PERSON_MESSAGE = 0, MENU_PASSWORD = 1, MENU_SETTING = 2,
			MENU_MAINTAIN = 3, MENU_INSTALL = 4, MENU_HELPER = 5, MENU_FEEDBACK = 6;

	private RadioGroup mRadioGroup;
	private FragmentTabAdapter mTabAdapter;
	private List<Fragment> mFragments;
	private DiscoverFragment mDiscoverFragment;
	private View mPanel;
	private MenuAdapter mMenuAdapter;
	private NetworkStateReceiver mNetworkStateReceiver;
	private boolean mMqttBound;
	/**
	 * Holds MyMqttService bound while the main screen lives: the logout receiver reaches the
	 * service by peekService, which hands out only the binder of a bound service.
	 */
	private ServiceConnection mMqttConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mRadioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		mPanel = findViewById(R.id.menu_layout);
		mPanel.setVisibility(View.GONE);
		ListView menuList = (ListView) mPanel.findViewById(R.id.list_container);
		mMenuAdapter = new MenuAdapter(this);
		menuList.setAdapter(mMenuAdapter);
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onMenuItemClick(position);
			}
		});
		mPanel.findViewById(R.id.quit).setOnClickListener(this);
		// Taps on the panel's background must not reach the tabs behind it.
		mPanel.setOnClickListener(this);
		TextView version = (TextView) mPanel.findViewById(R.id.frontset_txtversion);
		version.setText("版本：" + getVersionName());
		// The daemons live with the main screen: the periodic update service, and the receiver of
		// connectivity changes (the system no longer hands those to manifest receivers).
		startService(new Intent(this, DefaultDeamonService.class));
		mNetworkStateReceiver = new NetworkStateReceiver();
		registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mNetworkStateReceiver);
		if (mMqttBound) {
			unbindService(mMqttConnection);
		}
		super.onDestroy();
	}

	/**
	 * The tabs are built once a user is known, because their lists are the user's.
	 */
	private void setupTabs() {
		if (mTabAdapter != null) {
			return;
		}
		mDiscoverFragment = new DiscoverFragment();
		mFragments = new ArrayList<Fragment>();
		mFragments.add(new RecentChatFragment());
		mFragments.add(new ContactAndChatGroup());
		mFragments.add(mDiscoverFragment);
		mFragments.add(new MineFragment());
		mTabAdapter = new FragmentTabAdapter(this, mFragments, R.id.tab_pager, mRadioGroup,
				getSupportFragmentManager());
		mTabAdapter.setCheck(TAB_MESSAGE);
		routeIntent(getIntent());
	}

	@Override
	protected void onLocalSessionLogged() {
		super.onLocalSessionLogged();
		// super has started the MQTT service
		mMqttBound = bindService(new Intent(this, MyMqttService.class), mMqttConnection, 0);
		setupTabs();
	}

	@Override
	protected void onSuccessAgentLogged() {
		super.onSuccessAgentLogged();
		PhoneStateService.actionPhoneStateListener(this);
		setupTabs();
	}

	/**
	 * Starts the IM service; it logs in with the logged user and keeps the connection.
	 */
	@Override
	protected void startXmppService() {
		startService(new Intent(this, IMService.class));
	}

	/**
	 * Version information changed: the app grid may offer other apps now.
	 */
	@Override
	protected void versionInfoUpdate() {
		if (mDiscoverFragment != null && mDiscoverFragment.isAdded()) {
			mDiscoverFragment.refreshApps();
		}
	}

	/**
	 * Besides the base data, the third-party apps (T_THIRDAPP): an app's chat finds the app, and
	 * so its menu, by the app's key there.
	 */
	@Override
	protected Set<LocalDataMeta> resolveAutoInitDatas() {
		Set<LocalDataMeta> datas = super.resolveAutoInitDatas();
		datas.add(LocalDataMeta.ThirdAppMenu);
		return datas;
	}

	@Override
	protected void doChangePage(Intent intent) {
		super.doChangePage(intent);
		routeIntent(intent);
	}

	private void routeIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		if (intent.getBooleanExtra(CLOSE_PANEL, false)) {
			closePanel();
		}
		if (SYSTEM_REMIND.equals(intent.getStringExtra("oppositeUid")) && mTabAdapter != null) {
			closePanel();
			mTabAdapter.setCheck(TAB_MESSAGE);
			WorkItemActivity.handAction(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMenuAdapter.notifyCount();
	}

	/**
	 * Slides the settings panel in, filled with the logged user.
	 */
	public void openPanel() {
		User user = ContextLogonManager.get(this).getLoggedUser();
		((TextView) mPanel.findViewById(R.id.name)).setText(user.getName());
		((TextView) mPanel.findViewById(R.id.id)).setText(user.getUid());
		TextView department = (TextView) mPanel.findViewById(R.id.telephone);
		String departmentName = StringUtils.hasText(user.getDepartmentName()) ? user
				.getDepartmentName() : user.getCorpName();
		department.setText(departmentName);
		department.setVisibility(StringUtils.hasText(departmentName) ? View.VISIBLE : View.GONE);
		mMenuAdapter.notifyCount();
		if (mPanel.getVisibility() != View.VISIBLE) {
			mPanel.setVisibility(View.VISIBLE);
			mPanel.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
		}
	}

	public void closePanel() {
		if (mPanel != null && mPanel.getVisibility() == View.VISIBLE) {
			mPanel.setVisibility(View.GONE);
		}
	}

	public boolean isPanelOpen() {
		return mPanel.getVisibility() == View.VISIBLE;
	}

	private void onMenuItemClick(int position) {
		switch (position) {
		case MENU_PERSON_MESSAGE:
			ChangePersonalInfo.handAction(this);
			break;
		case MENU_PASSWORD:
			ChangePassword.handActionLeftIn(this);
			break;
		case MENU_SETTING:
			AppSetting.handAction(this);
			break;
		case MENU_MAINTAIN:
			About.handleAction(this);
			break;
		case MENU_INSTALL:
			AppInstallActivity.handAction(this);
			break;
		case MENU_HELPER:
			HelpPage.handAction(this, R.drawable.help01);
			break;
		case MENU_FEEDBACK:
			MessageCompose.actionCompose(this, null);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.quit) {
			confirmLogout();
		}
	}

	private void confirmLogout() {
		new AlertDialog.Builder(this).setMessage("确定退出当前账号吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						closePanel();
						// The logout tells the server, so it runs off the main thread; its
						// broadcast closes the screens and brings up the login.
						new Thread(new Runnable() {
							@Override
							public void run() {
								ContextLogonManager.get(MainActivity.this).userLogout();
							}
						}).start();
					}
				}).setNegativeButton("取消", null).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isPanelOpen()) {
				closePanel();
			} else {
				// The app keeps running in the background, like the home key.
				moveTaskToBack(true);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private String getVersionName() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Brings the existing main screen to the front, closing the screens above it.
	 */
	public static void handMainActivityAction(Context context) {
		context.startActivity(newMainIntent(context));
	}

	/**
	 * As handMainActivityAction, and closes the settings panel.
	 */
	public static void handMainActivityActionClosePanel(Context context) {
		Intent intent = newMainIntent(context);
		intent.putExtra(CLOSE_PANEL, true);
		context.startActivity(intent);
	}

	private static Intent newMainIntent(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}
}
