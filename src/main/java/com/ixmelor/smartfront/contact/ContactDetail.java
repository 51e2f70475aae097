/*
 * Shows one person's contact card and the actions on it: calling, texting, emailing, chatting,
 * adding as a friend and saving to the device address book. onCreate draws the Employee passed in
 * the intent, or a stored friend record with the same uid. When the network is up it also asks a
 * daemon task for fresh user info, and UserInfoTaskListener writes that into mEmployee and calls
 * setupData again. Between onStart and onStop the activity is bound to IMService; once bound it
 * registers an add-friend callback and, if already authenticated, requests the other user's info
 * and loads the avatar. The static helpers for dialing, SMS, mail, address-book saving,
 * recent-contact logging and launching this screen can also be called from other screens.
 */
package com.ixmelor.smartfront.contact;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fsck.k9.Preferences;
import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.JsonMessageEntity;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.AppProtectLockSecurityActivity;
import com.ixmelor.smartfront.QueryContact;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.activity.ChatActivity;
import com.ixmelor.smartfront.chat.service.IMService;
import com.ixmelor.smartfront.chat.smack.AddFriendResult;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.smack.ChatUserInfo;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.chat.util.IMSessionManager;
import com.ixmelor.smartfront.contact.adapter.FriendEventListAdapter;
import com.ixmelor.smartfront.deamon.OADataDaemonTaskHelper;
import com.ixmelor.smartfront.deamon.OADeamonTaskListener;
import com.ixmelor.smartfront.deamon.OADeamonTaskResult;
import com.ixmelor.smartfront.email.MessageCompose;
import com.ixmelor.smartfront.view.ContactDetailDeptContainer;
import com.ixmelor.smartfront.view.TopBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 人员的信息：姓名、职务、联系电话等
 */
public class ContactDetail extends AppProtectLockSecurityActivity implements
		View.OnClickListener {
	/**
	 * The person on the card. onCreate may replace it with a stored friend record, and the
	 * user-info listener changes it in place. Every click handler reads its current values.
	 */
	private Employee mEmployee;
	private TextView mDept, mName, mPosition, mMobile, mEmail, mTelephone,mShortNumber,mOfficeAddress;
	private LinearLayout mobileView, shortNumberView, telephoneView, emailView;
	private LinearLayout dept_station_Container;
	public Button savaContactNumber;
	private ImageView photo;
	/**
	 * Both start at 0, and setupData sets both to 1 when the record's favour is 1. The two back
	 * paths return RESULT_OK to the caller only when the values differ.
	 */
	private int originalTag = 0;
	private int lastTag = 0;
	private Button shortCall, shortSMS, shortEmail, shortChat;
	private QueryContact mQueryContact;
	private ImageButton btnHidden;
	/**
	 * Read from the intent in onCreate. Chat is hidden for single-chat callers, and
	 * isComingFromChatActivity is checked when the chat shortcut is clicked.
	 */
	private boolean isComingFromChatActivity = false;
	private ProgressBar mProgressBar;
	private View mFriendInfoView;
	private View mBottomView;
	private View mDescription;
	/**
	 * Department and title rows for this person. It starts as an empty list so the size checks in
	 * setupData and onClick never see null, and setupData refills it only for work friends.
	 */
	private List<Employee> moredp = new ArrayList<Employee>();
	/**
	 * Extra keys written by handAction and read back in onCreate.
	 */
	public static final String EMPLOYEE_KEY = "employee";
	public static final String EMPLOYEE_List = "listEmployee";
	public static final String ISCOMEFORMCHAT = "isComeFromChat";
	/**
	 * Stays null until onServiceConnected, so the add-friend click and sendReqOppositeStatus check
	 * for null and do nothing before the bind completes.
	 */
	private IMService mService;
	private Button mShortAddFriend;
	private boolean isComingFromSingleChat =false;
	public static final String ISCOMEFORMSINGLECHAT = "isComingFromSingleChat";
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Assumes IMService returns an IMBinder from onBind; any other binder would throw
			// ClassCastException here.
			mService = ((IMService.IMBinder) service).getService();
			// The callback goes through addFriendRetUI, which posts to the UI thread, so the
			// service may invoke it from any thread.
			mService.setSendPacketCallback(new IMService.SendPacketCallback() {

				@Override
				public void addFriendRet(boolean isSuccess,
						List<AddFriendResult> addFriendResults) {
					addFriendRetUI(isSuccess, addFriendResults);
				}

			});
			// Starts a connection if there is none. The info request and the avatar load run only
			// if the session is already authenticated when the bind completes.
			if (!mService.isConnect()) {
				mService.connectIMServer(false);
			}
			if (mService.isAuthenticated()) {
				sendReqOppositeStatus();
				handleHead();
			}
		}
	};
	/**
	 * Only the first result is read. A failure, a null list or an empty list keeps the default
	 * failure text; for example, success with result "3" shows the already-friends text.
	 */
	private void addFriendRetUI(final boolean isSuccess, final List<AddFriendResult> addFriendResults) {
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				String msg = "请求好友失败";
				if (isSuccess) {
					if (addFriendResults != null && addFriendResults.size() > 0) {
						AddFriendResult result = addFriendResults.get(0);
						msg = getAddFriendRsultInfo(result.result);
					}
				}
				Toast.makeText(ContactDetail.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Null-safe because the literal is on the left. Any code other than "-1", "2", "3" or "4",
	 * null included, yields the default waiting-for-verification text.
	 */
	public static String getAddFriendRsultInfo(String resultCode) {
		String msg = "等待验证";
		if ("-1".equals(resultCode)) {
			msg = "找不到该用户";
		} else if ("2".equals(resultCode)) {
			msg = "已申请，无需重新申请";
		} else if ("3".equals(resultCode)) {
			msg = "已为好友，无需添加";
		} else if ("4".equals(resultCode)) {
			msg = "不能添加自己为好友";
		}
		return msg;
	}

	private void bindIMService() {
		Intent service = new Intent(this, IMService.class);
		bindService(service, mServiceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * unbindService throws IllegalArgumentException when the connection is not bound, so the
	 * exception is caught and only logged.
	 */
	private void unBindIMService() {
		try {
			unbindService(mServiceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_detail);
		// Requires the intent extras to carry EMPLOYEE_KEY; without extras getExtras() returns
		// null and this line throws. Both handAction overloads put it.
		mEmployee = (Employee) getIntent().getExtras().get(EMPLOYEE_KEY);
		mQueryContact = QueryContact.getInstance(AgentDataDbHelper
				.get(ContactDetail.this));
		isComingFromChatActivity = getIntent().getBooleanExtra(
				ISCOMEFORMCHAT, false);
		isComingFromSingleChat = getIntent().getBooleanExtra(
				ISCOMEFORMSINGLECHAT, false);
		setupView();

		// Non-work contacts are looked up by uid in the local friend store, and a stored copy
		// replaces the passed one. Every branch ends in setupData, so the card is drawn before any
		// network reply.
		if (mEmployee.isWorkFriend) {
			setupData(mEmployee);
		} else {
			Employee e = mQueryContact.getFriendByUid(mEmployee.getUid());
			if (e != null) {
				mEmployee = e;
				setupData(mEmployee);
			} else {
				setupData(mEmployee);
			}
		}
		// The progress bar shown by getUserInfo is hidden only by UserInfoTaskListener, on
		// complete or on error.
		if (NetUtils.isNetworkAlive(this)){
			getUserInfo(mEmployee.getUid());
		}
	}

	private void getUserInfo(String uid){
		OADataDaemonTaskHelper mDeamoService = new OADataDaemonTaskHelper(
				this, new UserInfoTaskListener());
		mDeamoService.postGetUserInfo(uid);
		mProgressBar.setVisibility(View.VISIBLE);
	}
	
	private void showToast(final String text,final int duration){
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(ContactDetail.this, text, duration).show();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returns RESULT_OK only when the favour tags differ, then lets the default back
			// handling finish the activity.
			if (originalTag != lastTag) {
				setResult(RESULT_OK);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setupView() {
		TopBar topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setPageTitle("名  片");
		topBar.setTopBarListener(new TopBar.TopBarListener() {

			@Override
			public void onPageHelpClick() {
			}

			@Override
			public void onPageBackClick() {
				// Same result rule as onKeyDown, plus the slide-out animation after finish.
				if (originalTag != lastTag) {
					setResult(RESULT_OK);
				}
				finish();
				overridePendingTransition(android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
			}
		});
		dept_station_Container = (LinearLayout) findViewById(R.id.ll_deptContainer);
		mobileView = (LinearLayout) findViewById(R.id.contact_mobile_view);
		shortNumberView = (LinearLayout) findViewById(R.id.contact_shortnumber_view);
		telephoneView = (LinearLayout) findViewById(R.id.contact_telephone_view);
		emailView = (LinearLayout) findViewById(R.id.contact_email_view);
		mName = (TextView) findViewById(R.id.contact_name);
		mPosition = (TextView) findViewById(R.id.contact_position);
		mMobile = (TextView) findViewById(R.id.contact_mobile);
		mEmail = (TextView) findViewById(R.id.contact_email);
		mTelephone = (TextView) findViewById(R.id.contact_telephone);
		mShortNumber = (TextView) findViewById(R.id.contact_shortnumber);
		mDept = (TextView) findViewById(R.id.contact_deptname);
		btnHidden = (ImageButton) findViewById(R.id.contact_hidden);
		mOfficeAddress = (TextView) findViewById(R.id.contact_officeaddress);

		shortCall = (Button) findViewById(R.id.contact_shortcut_call);
		shortSMS = (Button) findViewById(R.id.contact_shortcut_sms);
		shortEmail = (Button) findViewById(R.id.contact_shortcut_email);
		shortChat = (Button) findViewById(R.id.contact_shortcut_chat);
		savaContactNumber = (Button) findViewById(R.id.contact_favour_tag);
		mShortAddFriend = (Button) findViewById(R.id.contact_shortcut_add);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		// The chat shortcut is hidden when the card belongs to the logged-in user or was opened
		// from a single chat.
		String selfUid = ContextLogonManager.get(this).getLoggedUser().getUid();
		if (isComingFromSingleChat||selfUid.equals(mEmployee.getUid())) {
			shortChat.setVisibility(View.GONE);
		}

		photo = (ImageView) findViewById(R.id.contact_Man_photo);
		mFriendInfoView = findViewById(R.id.friend_info_view);
		mBottomView = findViewById(R.id.bottomView);
		mDescription = findViewById(R.id.description);
	}

	/**
	 * Runs once in onCreate and again after the network refresh, so it sets both visible and gone
	 * states on each path instead of relying on the layout defaults. A null record is ignored.
	 */
	private void setupData(Employee e) {
		if (e == null) {
			return;
		}
		String name, mobile, email, telephone, shortnumber, departmentid, uid, officeAddress;
		name = e.getName();
		uid = e.getUid();
		departmentid = e.getDpID();
		
		// Only work friends reload their department rows; for others moredp keeps its earlier
		// contents, which is empty unless a previous call filled it.
		if (e.isWorkFriend){
			moredp = mQueryContact.searchMoredp(uid, departmentid);
			setDeptList(moredp);
		}
		
		Employee employee = null;
		// The first row is taken as the primary department and title. It is shown in the header
		// and copied into e, so later clicks see the same values.
		if (moredp.size() > 0) {
			employee = moredp.get(0);
			mDept.setText(employee.getDpName());
			mPosition.setText(employee.gettName());
			e.setDpName(employee.getDpName());
			e.settName(employee.gettName());
		} else {
			mDept.setText(e.getDpName());
			mPosition.setText(e.gettName());
			dept_station_Container.setVisibility(View.GONE);
			btnHidden.setVisibility(View.GONE);
		}
		// Friends and work friends get the detail section, the bottom bar and click listeners.
		// Anyone else sees only the add-friend button and the description view.
		if (e.isFriend || e.isWorkFriend) {
			btnHidden.setOnClickListener(this);

			shortCall.setOnClickListener(this);
			shortSMS.setOnClickListener(this);
			shortEmail.setOnClickListener(this);
			shortChat.setOnClickListener(this);

			mobileView.setOnClickListener(this);
			shortNumberView.setOnClickListener(this);
			telephoneView.setOnClickListener(this);
			emailView.setOnClickListener(this);
			savaContactNumber.setOnClickListener(this);
			mFriendInfoView.setVisibility(View.VISIBLE);
			mBottomView.setVisibility(View.VISIBLE);
			mShortAddFriend.setVisibility(View.GONE);
			mDescription.setVisibility(View.GONE);
		}else {
			mFriendInfoView.setVisibility(View.GONE);
			mBottomView.setVisibility(View.GONE);
			mShortAddFriend.setVisibility(View.VISIBLE);
			mDescription.setVisibility(View.VISIBLE);
		}
		// Registers the add-friend click only for people with neither relation.
		setButton(e.isFriend,e.isWorkFriend);
		
		mName.setText(name);
		mName.getPaint().setFakeBoldText(true);
		// Phone, mail and address fields are filled only for related people, so strangers never
		// have them displayed.
		if (e.isFriend || e.isWorkFriend) {
			mobile = e.getMobile();
			mMobile.setText(mobile);

			email = e.getEmail();
			if (StringUtils.hasText(email)) {
				int index = email.indexOf("@");
				if (index != -1) {
					StringBuffer stringBuffer = new StringBuffer(email);
					stringBuffer.insert(index, "\n");
					email = stringBuffer.toString();
				}
			}
			mEmail.setText(email);

			telephone = e.getTelePhone();
			mTelephone.setText(telephone);

			shortnumber = e.getShortPhone();
			mShortNumber.setText(shortnumber);
			
			officeAddress = e.getOfficeAddress();
			mOfficeAddress.setText(officeAddress);

			if (e.getFavour() == 1) {
				originalTag = 1;
				lastTag = originalTag;
			}

			// Each action is enabled only when its field has text, so the click handlers are not
			// reached with an empty number or address.
			boolean hasMobile = StringUtils.hasText(e.getMobile());
			shortSMS.setEnabled(hasMobile);
			shortCall.setEnabled(hasMobile);
			mobileView.setEnabled(hasMobile);
			boolean hasTelephone = StringUtils.hasText(e.getTelePhone());
			telephoneView.setEnabled(hasTelephone);
			boolean hasShorthone = StringUtils.hasText(e.getShortPhone());
			shortNumberView.setEnabled(hasShorthone);
			// Tests the display copy of the address, which has text exactly when the original has
			// text.
			boolean hasEmail = StringUtils.hasText(email);
			emailView.setEnabled(hasEmail);
			shortEmail.setEnabled(hasEmail);
		}

	}


	/**
	 * Clears the container first so a second setupData call does not duplicate rows. Null entries
	 * are skipped, and commas are stripped from both names: "Sales," becomes "Sales".
	 */
	private void setDeptList(List<Employee> moredp) {
		dept_station_Container.removeAllViews();
		if (moredp == null || moredp.size() <= 0) {
			return;
		}
		for (Employee empTemp : moredp) {
			ContactDetailDeptContainer deptContainer = new ContactDetailDeptContainer(
					this);
			if (empTemp != null) {
				String dpName = empTemp.getDpName();
				String tName = empTemp.gettName().replace(",", "");
				dpName = dpName.replace(",", "");
				deptContainer.initData(dpName, tName);
				dept_station_Container.addView(deptContainer);
			}
		}
	}
	private void setButton(boolean isFriend, boolean isIncontact) {
		if (!isFriend&&!isIncontact) {
			mShortAddFriend.setOnClickListener(this);
		}
	}
	/**
	 * If the local chat store has no record for this uid yet, waits 2500 ms and tries once more.
	 * initHead checks again, and the avatar stays unchanged if the record is still missing.
	 */
	private void handleHead() {
		String uid = mEmployee.getUid();
		ChatUserInfo chatUserInfo = ChatDBHelper.getInstant(this)
				.getIMUserInfoByUid(uid);
		Handler handler = new Handler();
		if (chatUserInfo != null) {
			initHead();
		} else {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					initHead();
				}
			}, 2500);
		}
	}
	/**
	 * Loads the avatar into the photo view using the chat store's avatar string and the
	 * single-chat type.
	 */
	private void initHead() {
		String uid = mEmployee.getUid();
		final ChatUserInfo chatUserInfo = ChatDBHelper.getInstant(this)
				.getIMUserInfoByUid(uid);
		if (chatUserInfo != null) {
			String avatarUid = chatUserInfo.getAvatarStr();
			FriendEventListAdapter.handleAvatar(avatarUid, photo,
					ChatMessage.ChatType.Chat.getDes(), this);
		}
	}
	/**
	 * Sends the logged-in IM uid, the current session and the shown uid. It does nothing while the
	 * service is unbound.
	 */
	private void sendReqOppositeStatus() {
		if (mService != null) {
			mService.sendRequsetForUserInfo(
					IMSessionManager.getIMUid(this), mService.getSessionId(),
					mEmployee.getUid());
		}
	}
	@Override
	protected void onStart() {
		// Binds on every start, paired with unbinding in onStop, so the service connection lasts
		// only while the screen is visible.
		bindIMService();
		super.onStart();
	}

	@Override
	protected void onStop() {
		unBindIMService();
		super.onStop();
	}
	@Override
	public void onClick(View v) {
		// The email, phone, SMS and chat actions also record the uid as a recent contact. The
		// toggle, save, add and call-chooser actions do not.
		switch (v.getId()) {
		case R.id.contact_email_view:
		case R.id.contact_shortcut_email:
			String email = mEmployee.getEmail();
			startEmailAction(email, mEmployee.getName(), "", ContactDetail.this);
			saveToRecentContact(mEmployee.getUid(), ContactDetail.this);
			break;
		case R.id.contact_mobile_view:
			startCallAction(mEmployee.getMobile(), ContactDetail.this);
			saveToRecentContact(mEmployee.getUid(), ContactDetail.this);
			break;
		case R.id.contact_shortnumber_view:
			startCallAction(mEmployee.getShortPhone(), ContactDetail.this);
			saveToRecentContact(mEmployee.getUid(), ContactDetail.this);
			break;
		case R.id.contact_telephone_view:
			startCallAction(mEmployee.getTelePhone(), ContactDetail.this);
			saveToRecentContact(mEmployee.getUid(), ContactDetail.this);
			break;
		case R.id.contact_hidden:
			// Expands the department list only when it has rows; collapsing always works.
			if (dept_station_Container.getVisibility() == View.VISIBLE) {
				dept_station_Container.setVisibility(View.GONE);
			} else {
				if (moredp.size() > 0) {
					dept_station_Container.setVisibility(View.VISIBLE);
				}
			}
			break;
		case R.id.contact_favour_tag:
			savePhoneToLocal(ContactDetail.this, mEmployee);
			break;
		case R.id.contact_shortcut_add:
			// Sends a friend request for this uid. The answer arrives later through the callback
			// set in onServiceConnected, and nothing happens if the service is not bound yet.
			String imUid = IMSessionManager.getIMUid(this);
			String session = IMSessionManager.getIMSession(this);
			List<String> uids = new ArrayList<String>();
			uids.add(mEmployee.getUid());
			if (mService != null) {
				mService.addFriend(session, imUid, uids);
			}
			break;
		case R.id.contact_shortcut_call:
			// Opens a chooser, and onActivityResult acts on the chosen item.
			phoneOptions();
			break;
		case R.id.contact_shortcut_sms:
			startSMSAction(mEmployee.getMobile(), ContactDetail.this);
			saveToRecentContact(mEmployee.getUid(), ContactDetail.this);
			break;
		case R.id.contact_shortcut_chat:
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("oppositeUid", mEmployee.getUid());
			intent.putExtra("oppositeName", mEmployee.getName());
			intent.putExtra("chatType",
					ChatMessage.ChatType.Chat.getDes());
			// Both branches start the chat the same way.
			if (isComingFromChatActivity) {
				startActivity(intent);
			} else {
				startActivity(intent);
			}
			saveToRecentContact(mEmployee.getUid(), ContactDetail.this);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ItemChoseDialog uses the same SOURCEID key to send the array resource and to return the
		// chosen position. Position 0, or a missing extra that defaults to 0, calls the mobile
		// number; any other position saves the contact. The request code is not checked.
		if (resultCode == RESULT_OK && data != null) {
			int id = data.getIntExtra(ItemChoseDialog.SOURCEID, 0);
			if (id == 0) {
				startCallAction(mEmployee.getMobile(), ContactDetail.this);
				saveToRecentContact(mEmployee.getUid(), ContactDetail.this);
			} else {
				savePhoneToLocal(ContactDetail.this, mEmployee);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	private void phoneOptions() {
		Intent intent = new Intent(ContactDetail.this, ItemChoseDialog.class);
		intent.putExtra(ItemChoseDialog.SOURCEID, R.array.telephone_options);
		// Request code 1; the chooser only returns a result on the RESULT_OK path above.
		startActivityForResult(intent, 1);
	}

	/**
	 * Checks for duplicates by an exact display-name match across all data rows. If no row
	 * matches, it inserts an empty raw contact, then a name row and a mobile-number row linked to
	 * it. Any exception shows the failure toast.
	 */
	public static void savePhoneToLocal(Context context, Employee em) {
		try {
			Cursor cur = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data.DISPLAY_NAME },
					ContactsContract.Data.DISPLAY_NAME + "=?", new String[] { em.getName() },
					null);
			int count = cur.getCount();
			cur.close();
			if (count == 0) {
				ContentValues values = new ContentValues();
				Uri rawContactUri = context.getContentResolver().insert(
						ContactsContract.RawContacts.CONTENT_URI, values);
				// parseId reads the new raw contact id from the last path segment of the returned
				// URI. The two data rows below need this id to attach to the contact.
				long rawContactId = ContentUris.parseId(rawContactUri);
				values.clear();

				values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
				values.put(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
				values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, em.getName());
				context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI,
						values);

				values.clear();

				values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
				values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, em.getMobile());
				context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI,
						values);

				Toast.makeText(context, "保存联系人到本地成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "联系人已存在", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "保存联系人到本地失败", Toast.LENGTH_SHORT).show();
		}
	}

	public static void startCallAction(final String tel, Context context) {
		// ACTION_CALL dials straight away instead of opening the dialer. Any exception from
		// startActivity, such as no handler or a denied call permission, shows the
		// no-call-function toast.
		Intent callIntent = new Intent(Intent.ACTION_CALL,
				android.net.Uri.parse("tel:" + tel));
		try {
			context.startActivity(callIntent);
		} catch (Exception e) {
			Toast.makeText(context, "该设备没有通话功能", Toast.LENGTH_SHORT).show();
		}
	}

	public static void startSMSAction(final String tel, Context context) {
		// The smsto scheme opens a messaging app addressed to the number, with no body text.
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO,
				android.net.Uri.parse("smsto:" + tel));
		try {
			context.startActivity(smsIntent);
		} catch (Exception e) {
			Toast.makeText(context, "该设备没有短信功能", Toast.LENGTH_SHORT).show();
		}
	}

	public static void startEmailAction(final String email, String name,
			String topic, Context context) {
		MessageCompose.actionCompose(context,
				Preferences.getPreferences(context).getDefaultAccount()
						.getUuid(), Uri.parse("mailto:\"" + name + "\" <"
						+ email + ">?subject=" + topic));
	}

	/**
	 * Writes the recent-contact entry on a new background thread so the database work stays off
	 * the UI thread. Callers do not wait for the write and see no error.
	 */
	public static void saveToRecentContact(final String uid, final Context context) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				QueryContact mQueryContact = QueryContact.getInstance(AgentDataDbHelper
						.get(context));
				mQueryContact.insertOrUpdateRecentContact(uid);
			}
		}).start();
	}
	/**
	 * The Context must be an Activity, which starts this screen with request code 0. The slide
	 * animation is applied to the TabActivity parent when there is one, otherwise to the caller
	 * itself.
	 */
	public static void handAction(Context mContext, Employee employee) {
		Intent intent = new Intent(mContext, ContactDetail.class);
		Bundle et = new Bundle();
		et.putSerializable(EMPLOYEE_KEY, employee);
		intent.putExtras(et);
		((Activity) mContext).startActivityForResult(intent, 0);
		Activity mParentAct = ((Activity) mContext).getParent();
		if (mParentAct != null && mParentAct instanceof TabActivity) {
			mParentAct.overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
		} else {
			((Activity) mContext).overridePendingTransition(
					R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}
	/**
	 * Same launch as the other overload, but it also passes the two flags that onCreate reads to
	 * hide or route chat.
	 */
	public static void handAction(Context mContext, Employee employee,
			boolean isComefromChat,boolean isComingFromSingleChat) {
		Intent intent = new Intent(mContext, ContactDetail.class);
		Bundle et = new Bundle();
		et.putSerializable(EMPLOYEE_KEY, employee);
		intent.putExtras(et);
		intent.putExtra(ISCOMEFORMCHAT, isComefromChat);
		intent.putExtra(ISCOMEFORMSINGLECHAT, isComingFromSingleChat);
		((Activity) mContext).startActivityForResult(intent, 0);
		Activity mParentAct = ((Activity) mContext).getParent();
		if (mParentAct != null && mParentAct instanceof TabActivity) {
			mParentAct.overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
		} else {
			((Activity) mContext).overridePendingTransition(
					R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}
	/**
	 * Handles the reply to getUserInfo. Results that arrive after the activity starts finishing
	 * are dropped, so views are not touched on a closing screen.
	 */
	class UserInfoTaskListener implements OADeamonTaskListener {
		@Override
		public void onResult(OADeamonTaskResult result) {
			if (ContactDetail.this.isFinishing()) {
				return;
			}
			switch (result.getResultCode()) {
			// user info loaded
			case OADeamonTaskResult.TaskComplete:
				mProgressBar.setVisibility(View.GONE);
				JsonMessageEntity messageEntity = (JsonMessageEntity) result
						.getResult();
				try {
					// Turns the first data item into a string map. A missing or non-numeric
					// relation makes parseInt throw, and the catch leaves the card as it was; the
					// progress bar is already hidden by then.
					JSONObject o = messageEntity.getDataItem(0);
					@SuppressWarnings("unchecked")
					Map<String, String> map = com.alibaba.fastjson.JSONObject.parseObject(
							o.toString(), Map.class);
					int friendRelation = Integer.parseInt(map.get("friendRelation"));
					int workRelation = Integer.parseInt(map.get("workRelation"));
					String title = map.get("title");
					String dpName = map.get("deptName");
					String dpID = map.get("deptId");
					String name = map.get("userName");

					mEmployee.setDpID(dpID);
					mEmployee.setDpName(dpName);
					mEmployee.settName(title);
					mEmployee.setName(name);
					// The relation flags are always replaced. Contact fields are overwritten only
					// when a relation exists, so a non-related person keeps the values already in
					// mEmployee.
					mEmployee.isFriend = friendRelation == 1 ? true : false;
					mEmployee.isWorkFriend = workRelation == 1 ? true : false;

					if (friendRelation == 1 || workRelation == 1) {
						String mobile = map.get("mobile");
						String shortphone = map.get("shortPhone");
						String telephone = map.get("telephone");
						String officeAddress = map.get("officeAddress");
						String email = map.get("email");
						mEmployee.setMobile(mobile);
						mEmployee.setShortPhone(shortphone);
						mEmployee.setTelePhone(telephone);
						mEmployee.setOfficeAddress(officeAddress);
						mEmployee.setEmail(email);
					}
					// Redraws the card with the updated flags, which switches between the friend
					// layout and the add-friend layout.
					setupData(mEmployee);
					
					// People with no work relation are written to the chat friend store with the
					// false flag, so a later onCreate can find them through getFriendByUid.
					if(workRelation == 0){
						ChatDBHelper.getInstant(ContactDetail.this).insertOrUpdateFriend(mEmployee, false);
					}
				} catch (Exception e) {
					break;
				}
				break;
			// loading user info failed
			case OADeamonTaskResult.TaskError:
				// Hides the progress bar and shows the error message through showToast, which
				// posts to the UI thread.
				mProgressBar.setVisibility(View.GONE);
				showToast("获取用户信息失败：" + result.getE().getMessage(), Toast.LENGTH_SHORT);
				break;
			}
		}
	}
}
