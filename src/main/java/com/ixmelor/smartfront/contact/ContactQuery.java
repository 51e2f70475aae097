/*
 * Searches the company directory and work friends as the user types, then lets the user open a
 * contact, forward a message or pick email recipients, depending on the function type passed in
 * the intent. onCreate reads the mode, builds the views and starts a background SearchThread whose
 * Looper runs the query work off the UI thread. Each text change stores the trimmed text in mQuery
 * and posts a search message. mSearchRunnable reads mQuery, queries QueryContact on the search
 * thread, writes localList and friendList, then posts mUpdateResults to the UI handler, which
 * creates or refreshes the adapter. onDestroy quits the search Looper.
 */
package com.ixmelor.smartfront.contact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;

import com.fsck.k9.mail.Address;
import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.QueryContact;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.util.ChatSearchView;
import com.ixmelor.smartfront.contact.adapter.ContactQueryAdapter;
import com.ixmelor.smartfront.view.swipelistview.HeaderSwipeListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录搜索页面
 */
@SuppressLint("NewApi")
public class ContactQuery extends MySecurityInterceptActivity implements View.OnClickListener {
	/**
	 * Intent extra key that selects which source is searched: DATA_TYPE_CONTACT or
	 * DATA_TYPE_WORKFRIEND, while any other value, including the default -1, searches both.
	 */
	public static String DATA_TYPE_KEY = "com.ixmelor.smartfront.contact.DATA_TYPE_KEY";
	public static int DATA_TYPE_CONTACT = 0;
	public static int DATA_TYPE_WORKFRIEND = 1;

	private String forwardText;
	private String forward_type;
	private Button mPageBack;
	private QueryContact mQueryContact;
	private HeaderSwipeListView mQueryListView;
	/**
	 * Results of the last search, written on the search thread by mSearchRunnable and read on the
	 * UI thread by mUpdateResults; both are null when the query is blank.
	 */
	private List<Employee> localList;
	private List<Employee> friendList;
	private View mFooterView;
	public ChatSearchView searchView;
	private InputMethodManager inputMethodManager;
	/**
	 * Set on the UI thread and read on the search thread when the queued runnable runs, so a
	 * search uses the text current at run time, not the text when it was queued.
	 */
	private String mQuery = null;

	private SearchThread mSearchThread;
	/**
	 * Created with the activity on the UI thread, so results posted here from the search thread
	 * run on the UI thread.
	 */
	private Handler uiHandler = new Handler();

	private ContactQueryAdapter mAdapter;
	private int mFunctionType = 2;// 初始为聊天可以看该联系人信息，1为转发，0为邮件选人
	private int mDataType = -1;
	/**
	 * Recipients the caller had already chosen in email-picking mode, rebuilt in onCreate from two
	 * parallel extras of addresses and names.
	 */
	private ArrayList<Address> checkedEmailAddress = new ArrayList<Address>();

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.contact_query_set);
		mFunctionType = getIntent().getIntExtra("com.ixmelor.smartfront.contact.ContactAndChatGroup.FUNCTION_TYPE", 2);
		mDataType = getIntent().getIntExtra(DATA_TYPE_KEY, -1);
		setView();
		// Mode 2 needs the footer that leads to a stranger search; it is attached later, just
		// before the adapter is first set.
		if (mFunctionType == 2) {
			initFooterView();
		} else if (mFunctionType == 1) {
			forwardText = getIntent().getStringExtra("forward_msg_content");
			forward_type = getIntent().getStringExtra("forward_msg_type");
		} else {
			// 选人
			Intent intent = getIntent();
			String[] inEmails = intent.getStringArrayExtra("email.address");
			String[] inNames = intent.getStringArrayExtra("emial.person.name");
			// The arrays are read pairwise by index, so the names array is expected to be at least
			// as long as the emails array.
			if (inEmails != null && inNames != null) {
				int length = inEmails.length;
				for (int i = 0; i < length; i++)
					checkedEmailAddress.add(new Address(inEmails[i], inNames[i]));
			}
		}

		// The thread is started here because doSearch and stopSearch post to a handler that the
		// thread creates only in run.
		initSearchTread();
		mSearchThread.start();
		findViewById(R.id.contact_query).setOnClickListener(this);
	}

	private void initFooterView() {
		mFooterView = getLayoutInflater().inflate(R.layout.contact_query_footerview, mQueryListView, false);
	}

	public void setView() {
		mPageBack = (Button) findViewById(R.id.contact_page_back);
		mPageBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		});

		mQueryContact = QueryContact.getInstance(AgentDataDbHelper.get(this));
		mQueryListView = (HeaderSwipeListView) findViewById(R.id.query_list);
		mQueryListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		searchView = (ChatSearchView) findViewById(R.id.searchView);
		// For directory search the hint names the logged-in user's company; with the default data
		// type the layout's own hint stays.
		if (mDataType == DATA_TYPE_CONTACT) {
			String companyName = ContextLogonManager.get(this).getLoggedUser().getCorpName();
			searchView.setHint("搜索：" + companyName);
		} else if (mDataType == DATA_TYPE_WORKFRIEND) {
			searchView.setHint("搜索：工作联系人");
		}
		searchView.setSearchListener(new ChatSearchView.ChatSearchListener() {
			// 输入搜索
			@Override
			public void doSearchByTitle(String paramString) {
				mQuery = paramString.trim();
				// Searches are queued only while the thread is alive; once it has quit, typing has
				// no effect.
				if (mSearchThread.isAlive()) {
					mSearchThread.doSearch();
				}
			}

			// 搜索完成点击按钮(未使用)
			@Override
			public void doCommit(String paramString) {
			}

			// 取消搜索并关闭页面
			@Override
			public void doCancel() {
				searchView.setViewVisibility(false);
				searchView.clearQuery();
				if (mSearchThread.isAlive()) {
					mSearchThread.interrupt();
				}
				finish();
			}

			// ×
			@Override
			public void deleteAll() {
				searchView.clearQuery();
				if (mSearchThread.isAlive()) {
					// Clearing the text drops a search that is queued but not yet started, so it
					// cannot post results after the field is emptied.
					mSearchThread.stopSearch();
				}
			}
		});
		// 弹出搜索输入法
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the soft keyboard 500 ms after setup, so it opens without the user tapping the
		// field.
		searchView.postDelayed(new Runnable() {
			@Override
			public void run() {
				inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 500);

		mQueryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 查看陌生人
				if (view == mFooterView) {
					SearchFriendActivity.handAction(ContactQuery.this, mQuery);
					return;
				}

				Object object = mAdapter.getItem(position);
				// Rows of type GroupHead ignore taps; every other row is cast to Employee.
				if (object instanceof GroupHead) {
					return;
				}

				Employee employee = (Employee) mAdapter.getItem(position);
				if (mFunctionType == 1) {
					ContactAndChatGroup.showDialog(employee.getName(), employee.getUid(), ContactQuery.this, forwardText, forward_type, ChatMessage.ChatType.Chat.getDes());
				} else if (mFunctionType == 0) {
					// The chosen recipients go back to the caller as two parallel arrays under the
					// same keys as the incoming extras, and the page closes.
					mAdapter.addAddress(employee.getEmail(), employee.getName());
					String[] outEmails = new String[checkedEmailAddress.size()];
					String[] outNames = new String[checkedEmailAddress.size()];
					int i = 0;
					for (Address address : checkedEmailAddress) {
						outEmails[i] = address.getAddress();
						outNames[i++] = address.getPersonal();
					}
					Intent intent = new Intent();
					intent.putExtra("emial.person.name", outNames);
					intent.putExtra("email.address", outEmails);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					ContactDetail.handAction(ContactQuery.this, employee);
				}
			}
		});
	}

	private void initSearchTread() {
		if (mSearchThread == null) {
			mSearchThread = new SearchThread();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:// 点击返回图标事件
			this.onBackPressed();
			result = true;
			break;
		}
		return result;
	}

	/**
	 * Runs on the search thread. Data type 0 queries only the directory, 1 only work friends, and
	 * anything else queries both. A blank query clears both lists, so the update step hides the
	 * list.
	 */
	Runnable mSearchRunnable = new Runnable() {
		@Override
		public void run() {
			if (StringUtils.hasText(mQuery)) {
				if (mDataType == DATA_TYPE_CONTACT) {
					localList = mQueryContact.buildEmployeeByQuery(mQuery, null);
				} else if (mDataType == DATA_TYPE_WORKFRIEND) {
					friendList = mQueryContact.getFriends(mQuery);
				} else {
					localList = mQueryContact.buildEmployeeByQuery(mQuery, null);
					friendList = mQueryContact.getFriends(mQuery);
				}
			} else {
				localList = null;
				friendList = null;
			}
			uiHandler.post(mUpdateResults);
		}

	};

	/**
	 * Runs on the UI thread. The adapter is created on the first result, and in mode 2 the footer
	 * is added before setAdapter is called, so it is in place before the adapter is set.
	 */
	Runnable mUpdateResults = new Runnable() {
		@Override
		public void run() {
			try {
				if (mAdapter == null) {
					if (mFunctionType == 2) {
						mQueryListView.addFooterView(mFooterView);
					}

					// Only email-picking mode passes the already selected recipients to the
					// adapter.
					if (mFunctionType == 0) {
						mAdapter = new ContactQueryAdapter(ContactQuery.this, localList, friendList, checkedEmailAddress);
					} else {
						mAdapter = new ContactQueryAdapter(ContactQuery.this, localList, friendList);
					}
					mQueryListView.setAdapter(mAdapter);
				} else {
					mAdapter.refleshData(localList, friendList);
				}
				// 有搜索内容时显示列表，否则隐藏
				if (StringUtils.hasText(mQuery)) {
					mQueryListView.setVisibility(View.VISIBLE);
				} else {
					mQueryListView.setVisibility(View.INVISIBLE);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Bound to the search thread's Looper, because it is constructed inside SearchThread.run after
	 * Looper.prepare. Message 1 drops any pending search and queues a fresh one, so a burst of
	 * keystrokes ends in a single search; message 0 only drops the pending one.
	 */
	private class SearchHandler extends Handler {
		public SearchHandler(Activity contactQuery) {
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// stop search
				removeCallbacks(mSearchRunnable);
				break;
			case 1:// do search
				removeCallbacks(mSearchRunnable);
				post(mSearchRunnable);
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Runs its own Looper. quitRequested, guarded by the thread's monitor, covers the case where
	 * quitLooper is called before run has created the handler: run then returns without looping.
	 */
	private class SearchThread extends Thread {
		private Handler searchHandler;
		private boolean quitRequested;

		public SearchThread() {

		}

		@Override
		public void run() {
			Looper.prepare();
			synchronized (this) {
				if (quitRequested) {
					return;
				}
				searchHandler = new SearchHandler(ContactQuery.this);
			}
			Looper.loop();
			super.run();
		}

		public void doSearch() {
			searchHandler.sendEmptyMessage(1);
		}

		public void stopSearch() {
			searchHandler.sendEmptyMessage(0);
		}

		private synchronized void quitLooper() {
			quitRequested = true;
			if (searchHandler != null) {
				searchHandler.getLooper().quit();
			}
		}
	}

	/**
	 * Starts the search page for a result with request code 0 and passes the selected units as a
	 * serializable extra; the context is cast to Activity.
	 */
	public static void handAction(Context context, List<Unit> selectedUnits) {
		Intent intent = new Intent(context, ContactQuery.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("selectedUnits", (Serializable) selectedUnits);
		intent.putExtras(bundle);
		((Activity) context).startActivityForResult(intent, 0);
		((Activity) context).overridePendingTransition(R.anim.slide_in_botton, 0);
	}

	@Override
	protected void onDestroy() {
		// Quitting the looper lets SearchThread.run return, so the thread ends along with the
		// activity.
		if (mSearchThread != null) {
			mSearchThread.quitLooper();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.contact_query)
			finish();
	}

}
