/*
 * Shows a contacts landing screen: a header of entry points (organisation search, contacts, chat
 * groups, friends, project teams) above a list of recent contacts. The hosting activity's intent
 * picks one of three modes: plain browsing, picking email addresses, or forwarding a chat message.
 * Every click and item handler branches on that mode. onResume loads recent contacts on a worker
 * thread and posts them to uiHandler, which builds or refills the adapter. In forward and email
 * modes, child screens are opened for a result, and onActivityResult either opens the chat or
 * passes the picked addresses back to the caller.
 */
package com.ixmelor.smartfront.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fsck.k9.mail.Address;
import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.User;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.utils.MathUtil;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.GenericFragmentActivity;
import com.ixmelor.smartfront.QueryContact;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.activity.ChatActivity;
import com.ixmelor.smartfront.chat.activity.ChatClubListActivity;
import com.ixmelor.smartfront.chat.activity.ChatForwardSelectContactActivity;
import com.ixmelor.smartfront.chat.messagebody.NormalFileMessageBody;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.util.ChatEmHelper;
import com.ixmelor.smartfront.chat.util.ChatRecXmlParser;
import com.ixmelor.smartfront.contact.adapter.RecentContactListAdapter;
import com.ixmelor.smartfront.email.EmailAddressMultiChoseActivity;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenu;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenuCreator;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenuItem;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

/**
 * One fragment serves all three modes; mFunctionType is fixed in onCreateView and read by every
 * handler afterwards.
 */
public class ContactAndChatGroup extends Fragment implements View.OnClickListener {
	/**
	 * Intent extra key read from the hosting activity; when it is absent the fragment runs in
	 * FUNCTIONTYPE_NORMAL.
	 */
	public static final String FUNCTION_TYPE = "com.ixmelor.smartfront.contact.ContactAndChatGroup.FUNCTION_TYPE";
	public static final int FUNCTIONTYPE_CHOSE_EMAIL = 0;
	public static final int FUNCTIONTYPE_FORWARD_IMMSG = 1;
	public static final int FUNCTIONTYPE_NORMAL = 2;

	private int mFunctionType = FUNCTIONTYPE_NORMAL;
	private Activity mActivity;
	private QueryContact mDbHelper;
	private RecentContactListAdapter mAdapter;
	private SwipeMenuListView mListView;
	/**
	 * Stays -1 outside email mode; in email mode it comes from the "request_code" extra and is
	 * used both to launch pickers and to match their results.
	 */
	private int mEmailRequestCode = -1;
	private View mRecentContactLabel;
	/**
	 * Addresses already chosen by the caller, seeded from intent extras in email mode, shared with
	 * the adapter and turned back into arrays when OK is pressed.
	 */
	private ArrayList<Address> mAlreadyEmailAddress = new ArrayList<>();


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = getActivity();
		mFunctionType = mActivity.getIntent().getIntExtra(FUNCTION_TYPE, FUNCTIONTYPE_NORMAL);
		mDbHelper = QueryContact.getInstance(AgentDataDbHelper.get(mActivity));
		View fragment = inflater.inflate(R.layout.contact_chatgroup, container, false);
		// The header is inflated without a parent because addHeaderView attaches it to the list
		// later.
		View listviewHeaderView = inflater.inflate(R.layout.contact_chatgroup_header, null, false);	//listview 头部视图
		mRecentContactLabel = listviewHeaderView.findViewById(R.id.recent_contact_label);
		fragment.findViewById(R.id.contact_org_search).setOnClickListener(this);
		listviewHeaderView.findViewById(R.id.contact_view).setOnClickListener(this);
		listviewHeaderView.findViewById(R.id.group_view).setOnClickListener(this);
		listviewHeaderView.findViewById(R.id.friend_view).setOnClickListener(this);
		listviewHeaderView.findViewById(R.id.project_team_view).setOnClickListener(this);
		mOrgName = (TextView) listviewHeaderView.findViewById(R.id.org_name);

		// Restores the remembered session when the current user is not logged in, before the
		// organisation label is filled.
		User user = ContextLogonManager.get(mActivity).getLoggedUser();
		if (!user.isLogged()) {
			ContextLogonManager.get(mActivity).restoreRememberedLoggedSession();
		}
		
		// The company name is preferred; the department name is shown only when the company name
		// has no text.
		if (StringUtils.hasText(user.getCorpName())) {
			mOrgName.setText(user.getCorpName());
		} else {
			mOrgName.setText(user.getDepartmentName());
		}

		mListView =  (SwipeMenuListView) fragment.findViewById(R.id.listview);
		// Passing false makes the header unselectable, but it still takes list position 0, so
		// every adapter index is shifted by one in item clicks.
		mListView.addHeaderView(listviewHeaderView, null, false);
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mListView.setFadingEdgeLength(0);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Tapping the first recent contact gives position 1, which maps to adapter item 0.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position 0 is the list header
				Employee person = mAdapter.getItem(position - 1);
				// Normal mode prefers the full employee record stored under the same uid; if none
				// exists, the recent-contact entry itself is shown with isWorkFriend cleared.
				if (mFunctionType == FUNCTIONTYPE_NORMAL) {
					Employee employee = mDbHelper.getEmployeeByUid(person.getUid());
					if (employee != null) {
						ContactDetail.handAction(mActivity, employee, false, false);
					} else {
						person.isWorkFriend = false;
						ContactDetail.handAction(mActivity, person, false, false);
					}
				} else if (mFunctionType == FUNCTIONTYPE_CHOSE_EMAIL) {
					// Email mode hands the tapped person's address and name to the adapter, which
					// in this mode was built over mAlreadyEmailAddress, then redraws the list.
					mAdapter.addAddress(person.getEmail(), person.getName());
					mAdapter.notifyDataSetChanged();
				} else if (mFunctionType == FUNCTIONTYPE_FORWARD_IMMSG) {
					// Forward mode reads the message content and type from the hosting intent and
					// asks for confirmation before sending.
					String forwardText = mActivity.getIntent().getStringExtra("forward_msg_content");
					String forward_type = mActivity.getIntent().getStringExtra(
							"forward_msg_type");
					showDialog(person.getName(), person.getUid(), forwardText,
							forward_type);

				}
			}
		});

		// Chat groups have no email address, so email mode hides that entry and its divider.
		if (mFunctionType == FUNCTIONTYPE_CHOSE_EMAIL) {
			//不显示聊天群
			listviewHeaderView.findViewById(R.id.group_view).setVisibility(View.GONE);
			listviewHeaderView.findViewById(R.id.group_view_line).setVisibility(View.GONE);
			mEmailRequestCode = mActivity.getIntent().getIntExtra("request_code", -1);
		}

		TextView title = (TextView) fragment.findViewById(R.id.title);
		// Only normal mode shows project teams and gets swipe-to-delete; the other two modes get a
		// title and a back button, and email mode also gets OK and its preselected addresses.
		if (mFunctionType == FUNCTIONTYPE_NORMAL) {
			//显示 项目团队
			listviewHeaderView.findViewById(R.id.project_team_view).setVisibility(View.VISIBLE);
			//显示 项目团队前的分割线
			listviewHeaderView.findViewById(R.id.project_team_line).setVisibility(View.VISIBLE);
			
			setSwipeList();
		} else if (mFunctionType == FUNCTIONTYPE_FORWARD_IMMSG) {
			
			title.setText("发送至");
			fragment.findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
			fragment.findViewById(R.id.btn_back).setOnClickListener(this);
		} else {
			title.setText("选择邮箱");
			fragment.findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
			fragment.findViewById(R.id.btn_ok).setOnClickListener(this);
			fragment.findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
			fragment.findViewById(R.id.btn_back).setOnClickListener(this);
			Intent intent = mActivity.getIntent();
			String[] emails = intent.getStringArrayExtra("email.address");
			String[] names = intent.getStringArrayExtra("emial.person.name");
			// Both arrays must be present; each email is paired with the name at the same index,
			// so names needs at least as many entries as emails.
			if (emails != null && names != null) {
				int i = 0;
				for (String email : emails) {
					mAlreadyEmailAddress.add(new Address(email, names[i]));
					i++;
				}
			}
		}

		return fragment;
	}

	/**
	 * Called only in normal mode; every row gets one swipe action, delete, at menu index 0.
	 */
	private void setSwipeList() {
		// create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(mActivity);
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0x41, 0x75,
						0x05)));
				// Width is 70 dp converted to pixels for the current screen density.
				deleteItem.setWidth(MathUtil.dip2px(mActivity, 70));
				deleteItem.setTitle("删除");
				deleteItem.setTitleColor(Color.WHITE);
				deleteItem.setTitleSize(18);
				menu.addMenuItem(deleteItem);
			}

		};

		mListView.setMenuCreator(creator);
		mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				// Index 0 is the delete item: it removes the uid from the stored recent contacts
				// and from the adapter, then hides the section label if the list is now empty.
				switch (index) {
				case 0:
					Employee employee = mAdapter.getItem(position);
					String uid = employee.getUid();
					mDbHelper.deleteRencentContactById(uid);
					mAdapter.removeData(employee);
					mAdapter.notifyDataSetChanged();
					if (mAdapter.getCount() == 0) {
						mRecentContactLabel.setVisibility(View.GONE);
					} else {
						mRecentContactLabel.setVisibility(View.VISIBLE);
					}
					break;
				}
			}
		});
	}

	/**
	 * Runs on every return to the screen, so contacts added or deleted elsewhere show up; the org
	 * label is refreshed for the same reason.
	 */
	@Override
	public void onResume() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				List<Employee> employees = mDbHelper.getRecentContacts();
				// The list travels as the message's obj, and uiHandler runs on the looper of the
				// thread that created the fragment, so the adapter is never touched from this
				// worker thread.
				uiHandler.sendMessage(uiHandler.obtainMessage(0, employees));
			}
		}).start();
		
		User user = ContextLogonManager.get(mActivity).getLoggedUser();
		if (!user.isLogged()) {
			ContextLogonManager.get(mActivity).restoreRememberedLoggedSession();
		}
		
		if (StringUtils.hasText(user.getCorpName())) {
			mOrgName.setText(user.getCorpName());
		} else {
			mOrgName.setText(user.getDepartmentName());
		}
		
		super.onResume();
	}

	@Override
	public String toString() {
		return "ContactAndChatGroup";
	}

	/**
	 * Handles both the fixed toolbar buttons and the header entries.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			mActivity.finish();
			break;
		case R.id.btn_ok:
			// Turns the selected addresses into two parallel arrays under the same extra keys read
			// at startup. For example, two addresses give an emails array and a names array of
			// length 2.
			ArrayList<Address> emailNameAddress = mAlreadyEmailAddress;
			int i = 0;
			int length = mAlreadyEmailAddress.size();
			String[] emails = new String[length];
			String[] names = new String[length];
			for (Address e : emailNameAddress) {
				emails[i] = e.getAddress();
				names[i] = e.getPersonal();
				i++;
			}
			Intent intent = new Intent();
			intent.putExtra("emial.person.name", names);
			intent.putExtra("email.address", emails);
			mActivity.setResult(Activity.RESULT_OK, intent);
			mActivity.finish();
			break;
		// Normal mode opens search plainly; the picking modes reuse the hosting intent, so its
		// extras (mode, message content, request code) carry over to the next screen.
		case R.id.contact_org_search:
			if (mFunctionType == FUNCTIONTYPE_NORMAL) {
				Intent search = new Intent(mActivity,
						ContactQuery.class);
				startActivity(search);
			} else if (mFunctionType == FUNCTIONTYPE_CHOSE_EMAIL) {
				Intent search = mActivity.getIntent();
				search.setClass(mActivity, ContactQuery.class);
				startActivityForResult(search, mEmailRequestCode);
			} else if (mFunctionType == FUNCTIONTYPE_FORWARD_IMMSG) {
				Intent search = mActivity.getIntent();
				search.setClass(mActivity, ContactQuery.class);
				// Request code 16 is the one onActivityResult treats as a chosen forward target.
				startActivityForResult(search, 16);
			}
			break;
		case R.id.contact_view:
			if (mFunctionType == FUNCTIONTYPE_NORMAL) {
				GenericFragmentActivity.handAction("com.ixmelor.smartfront.intent.INTENT_ACTION_CONTACT", mActivity);
			} else if (mFunctionType == FUNCTIONTYPE_CHOSE_EMAIL) {
				Intent emailChoiceActivity = mActivity.getIntent();
				emailChoiceActivity.setClass(mActivity, EmailAddressMultiChoseActivity.class);
				startActivityForResult(emailChoiceActivity, mEmailRequestCode);
			} else if (mFunctionType == FUNCTIONTYPE_FORWARD_IMMSG) {
				Intent search = mActivity.getIntent();
				search.setClass(mActivity, ChatForwardSelectContactActivity.class);
				startActivityForResult(search, 16);
			}
			break;
		// Project teams are only reachable in normal mode; taps in other modes do nothing.
		case R.id.project_team_view:
			if (mFunctionType == FUNCTIONTYPE_NORMAL) {
				ProjectTeamActivity.handAction(mActivity);
			}
			break;
		case R.id.friend_view:
			if (mFunctionType == FUNCTIONTYPE_NORMAL) {
				GenericFragmentActivity.handAction("com.ixmelor.smartfront.intent.INTENT_ACTION_FRIEND", mActivity);
			} else if (mFunctionType == FUNCTIONTYPE_CHOSE_EMAIL) {
				Intent friend = mActivity.getIntent();
				friend.setClass(mActivity, GenericFragmentActivity.class);
				friend.setAction("com.ixmelor.smartfront.intent.INTENT_ACTION_FRIEND");
				startActivityForResult(friend, mEmailRequestCode);
			} else if (mFunctionType == FUNCTIONTYPE_FORWARD_IMMSG) {
				Intent friendIntent = mActivity.getIntent();
				friendIntent.setClass(mActivity, GenericFragmentActivity.class);
				friendIntent.setAction("com.ixmelor.smartfront.intent.INTENT_ACTION_FRIEND");
				startActivityForResult(friendIntent, 16);
			}
			
			break;
		// Email mode never reaches here because the entry is hidden; forward mode lets a chat
		// group be picked as the target.
		case R.id.group_view:
			if (mFunctionType == FUNCTIONTYPE_NORMAL) {
				ChatClubListActivity.handAction(mActivity);
			} else if (mFunctionType == FUNCTIONTYPE_FORWARD_IMMSG) {
				Intent friend = mActivity.getIntent();
				friend.setClass(mActivity, ChatClubListActivity.class);
				startActivityForResult(friend, 16);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a readable preview before asking for confirmation. For FILE, the raw text is wrapped
	 * in an XML body and parsed, so a file named a.pdf shows as "[文件] a.pdf"; if no name is found,
	 * the prefix is put before the raw text. Images show only "[图片]". Confirming forwards as a
	 * one-to-one chat.
	 */
	private void showDialog(final String oppositeName,
			final String oppositeUid, String forwardText, String forward_type) {
		final int chatType = ChatMessage.ChatType.Chat.getDes();
		if (ChatMessage.ContentType.FILE.equals(forward_type)) {
			String xmlValue = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><body>"
					+ forwardText + "</body>";
			NormalFileMessageBody body = ChatRecXmlParser
					.parseFileMessage(xmlValue);
			if (body != null && StringUtils.hasText(body.getName())) {
				forwardText = "[文件] " + body.getName();
			} else {
				forwardText = "[文件]" + forwardText;
			}

		} else if (ChatMessage.ContentType.IMG.equals(forward_type)) {
			forwardText = "[图片]";
		}
		AlertDialog.Builder cDialog = new AlertDialog.Builder(mActivity);

		cDialog.setTitle("发送至 " + oppositeName);

		cDialog.setMessage(ChatEmHelper.convertNormalStringToSpannableString(
				mActivity, forwardText, true));

		cDialog.setPositiveButton("发送", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				forward(oppositeUid, oppositeName, chatType);
			}
		});
		cDialog.setNegativeButton("取消", null);
		cDialog.show();
	}

	/**
	 * Same preview for other activities, but confirming returns uid, name and chat type as that
	 * activity's result and finishes it. When that activity was opened from this fragment with
	 * code 16, the result reaches onActivityResult here.
	 */
	public static void showDialog(final String oppositeName,
			final String oppositeUid, final Activity activity, String forwardText, String forward_type, final int chatType) {
		
		if (ChatMessage.ContentType.FILE.equals(forward_type)) {
			String xmlValue = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><body>"
					+ forwardText + "</body>";
			NormalFileMessageBody body = ChatRecXmlParser
					.parseFileMessage(xmlValue);
			if (body != null && StringUtils.hasText(body.getName())) {
				forwardText = "[文件] " + body.getName();
			} else {
				forwardText = "[文件]" + forwardText;
			}

		} else if (ChatMessage.ContentType.IMG.equals(forward_type)) {
			forwardText = "[图片]";
		}
		AlertDialog.Builder cDialog = new AlertDialog.Builder(activity);

		cDialog.setTitle("发送至 " + oppositeName);

		cDialog.setMessage(ChatEmHelper.convertNormalStringToSpannableString(
				activity, forwardText, true));

		cDialog.setPositiveButton("发送", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent data = new Intent();
				data.putExtra("oppositeUid", oppositeUid);
				data.putExtra("oppositeName", oppositeName);
				data.putExtra("chatType", chatType);
				activity.setResult(Activity.RESULT_OK, data);
				activity.finish();
			}
		});
		cDialog.setNegativeButton("取消", null);
		cDialog.show();
	}

	/**
	 * Only RESULT_OK is acted on, so cancelled pickers leave this screen open.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 16) {
				String oppositeUid = data.getStringExtra("oppositeUid");
				String oppositeName = data.getStringExtra("oppositeName");
				// Falls back to one-to-one chat when the picker did not set a chat type.
				int chatType = data.getIntExtra("chatType", ChatMessage.ChatType.Chat.getDes());
				forward(oppositeUid, oppositeName, chatType);
			} else if (requestCode == mEmailRequestCode) {
				mActivity.setResult(resultCode, data);
				mActivity.finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * finish only schedules the hosting activity to close, so it can still start ChatActivity
	 * afterwards; the reused intent keeps the forward content extras alongside the chosen target.
	 */
	private void forward(String oppositeUid, String oppositeName, int chatType) {
		mActivity.setResult(Activity.RESULT_OK);
		mActivity.finish();
		Intent intent = mActivity.getIntent();
		intent.setClass(mActivity, ChatActivity.class);
		intent.putExtra("oppositeUid", oppositeUid);
		intent.putExtra("oppositeName", oppositeName);
		intent.putExtra("chatType", chatType);
		startActivity(intent);
	}

	/**
	 * Set in onCreateView and refreshed in onResume.
	 */
	private TextView mOrgName;
	/**
	 * The first message creates the adapter (passing the preselected addresses in email mode) and
	 * attaches it; later messages only replace its data. Either way, the label is hidden when
	 * there are no recent contacts.
	 */
	Handler uiHandler = new Handler(new Handler.Callback() {
		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			List<Employee> employees = (List<Employee>) msg.obj;
			if (mAdapter == null) {
				if (mFunctionType == FUNCTIONTYPE_CHOSE_EMAIL) {
					mAdapter = new RecentContactListAdapter(mActivity, employees, mAlreadyEmailAddress);
				} else {
					mAdapter = new RecentContactListAdapter(mActivity, employees);
				}
				mListView.setAdapter(mAdapter);
			} else {
				mAdapter.resetData(employees);
			}
			if (mAdapter.getCount() == 0) {
				mRecentContactLabel.setVisibility(View.GONE);
			} else {
				mRecentContactLabel.setVisibility(View.VISIBLE);
			}
			return true;
		}
	});

}
