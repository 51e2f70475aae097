/*
 * Lets the user pick a person, either by browsing an organization tree or by searching, and
 * returns the choice to the caller through setResult. In CHOSE_TYPE_EMAIL mode the result carries
 * the person's email and name, and people without an email are refused. In CHOSE_TYPE_OA mode it
 * carries the uid and name. Tapping a Unit drills into it: the unit is pushed onto selectedUnits,
 * the breadcrumb is redrawn and the scroll position of the page being left is saved, and back or
 * breadcrumb taps pop it again. Searching runs on a looper thread that queries within the current
 * unit and posts results to the UI handler, which swaps the tree for the result list.
 */
package com.ixmelor.smartfront.email;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.User;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.utils.MathUtil;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.QueryContact;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.util.ChatSearchView;
import com.ixmelor.smartfront.chat.util.ChatSearchView.ChatSearchListener;
import com.ixmelor.smartfront.contact.Employee;
import com.ixmelor.smartfront.contact.Unit;
import com.ixmelor.smartfront.email.adapter.EmailAddressAdapter;
import com.ixmelor.smartfront.main.MainActivity;
import com.ixmelor.smartfront.view.CMSBottomBar;
import com.ixmelor.smartfront.view.TopBar;

import java.util.ArrayList;
import java.util.List;

public class EmailAddressChose extends MySecurityInterceptActivity {
	/**
	 * Result extra with the chosen employee's email, set only in CHOSE_TYPE_EMAIL mode.
	 */
	public static final String EMAIL_ADDRESS = "email.address";
	/**
	 * Result extra with the chosen employee's name, set in both modes; callers must read it
	 * through this constant, since its key text is used as it stands.
	 */
	public static final String EMAIL_PERSON_NAME = "emial.person.name";
	/**
	 * Intent extra read in onCreate to pick the mode; when it is absent the mode is
	 * CHOSE_TYPE_EMAIL.
	 */
	public static final String CHOSE_TYPE = "email.chose.type"; 
	/**
	 * Result extra with the chosen employee's uid, set only in CHOSE_TYPE_OA mode.
	 */
	public static final String PERSON_UID = "email.person.uid";
	private LinearLayout mTitleView;
	private LinearLayout mSelectedUnitView;
	private View mFirstPageBtn;
	private View mDividerLine;
	private ExpandableListView mListView;
	private EmailAddressAdapter mAdapter;
	/**
	 * Scroll state of the top-level page, restored when showData is given a null unit.
	 */
	private int firstPagePosition = 0;
	private int firstPageOffsetY = 0;
	/**
	 * Breadcrumb stack of drilled-into units, where the last entry is the unit currently shown; it
	 * stays null until the first drill-down.
	 */
	private List<Unit> selectedUnits;
	/**
	 * Corp id of the logged user, used as the root dpid for the top-level page.
	 */
	private String mTopDpid;
	private QueryContact mQueryContact;
	public ChatSearchView searchView;
	private ListView mQueryListView;
	private CMSBottomBar bottomBar;
	private EmailContactQueryListAdapter mQueryListAdapter;
	/**
	 * Written by mSearchRunnable on the search thread and read by mUpdateResults on the UI thread.
	 */
	private List<Employee> querylist;
	private SearchThread mSearchThread;
	public static final int CHOSE_TYPE_EMAIL = 1;
	public static final int CHOSE_TYPE_OA = 2;
	private int mChoseType = CHOSE_TYPE_EMAIL;
	/**
	 * Created during field initialization on the UI thread, so it is bound to the main looper;
	 * search results are posted back through it.
	 */
	private Handler uiHandler = new Handler();
	/**
	 * Latest trimmed search text; both runnables read it when they run, not when they were posted.
	 */
	private String mQuery = null;
	/**
	 * Runs on the search thread. The 300 ms pause lets further keystroke messages queue up behind
	 * it, and SearchHandler then collapses those into a single pending run.
	 */
	Runnable mSearchRunnable = new Runnable() {
		public void run() {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// With empty text querylist is left as is, but mUpdateResults is still posted and
			// hides the result list.
			if (StringUtils.hasText(mQuery)) {
				String dpid = null;
				// Scopes the search to the unit currently shown; at the top level dpid stays null.
				if(selectedUnits != null && selectedUnits.size()>0)
				{
					dpid = selectedUnits.get(selectedUnits.size() - 1).getDpID();
				}
				querylist = mQueryContact
						.buildEmployeeByQuery(mQuery,dpid);
			}
			Log.d("执行搜索", "搜索: " + mQuery);
			uiHandler.post(mUpdateResults);
		}
	};
	/**
	 * Runs on the UI thread; the query adapter is created on the first non-empty search and reused
	 * with new data after that.
	 */
	Runnable mUpdateResults = new Runnable() {
		public void run() {
			try {
				if (StringUtils.hasText(mQuery)) {
					setupQueryListViewVisiable(true);
					if (mQueryListAdapter == null) {
						mQueryListAdapter = new EmailContactQueryListAdapter(
								querylist, EmailAddressChose.this, mQuery);
						mQueryListView.setAdapter(mQueryListAdapter);
					} else {
						mQueryListAdapter.updataData(querylist, mQuery);
					}
				} else {
					setupQueryListViewVisiable(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_address_chose);
		User user = ContextLogonManager.get(this).getLoggedUser();
		if (!user.isLogged()) {
			ContextLogonManager.get(this).restoreRememberedLoggedSession();
		}
		mTopDpid = user.getCorpId();
		mChoseType = this.getIntent().getIntExtra(CHOSE_TYPE, CHOSE_TYPE_EMAIL);
		initSearchThread();
		setupView();
		buildFirstOrgListSync();
	}

	@Override
	protected void onDestroy() {
		// Quitting the search looper ends SearchThread.run; searchHandler is null if search was
		// never opened, hence the check.
		if (mSearchThread != null && mSearchThread.searchHandler != null) {
			mSearchThread.searchHandler.getLooper().quit();
		}
		// Drops a pending result update so it cannot touch views after destruction.
		uiHandler.removeCallbacks(mUpdateResults);
		super.onDestroy();
	}

	/**
	 * The thread is started only when the search bar is first opened, in doClickSearch.
	 */
	private void initSearchThread() {
		if (mSearchThread == null) {
			mSearchThread = new SearchThread();
		}
	}

	private void setupView() {
		TopBar topBar = (TopBar) findViewById(R.id.top_bar);
		// The page title depends on the chooser mode.
		if (mChoseType == CHOSE_TYPE_EMAIL) {
			topBar.setPageTitle("选择邮箱");
		} else {
			topBar.setPageTitle("选择办理人");
		}
		topBar.setTopBarListener(new TopBar.TopBarListener() {
			@Override
			public void onPageHelpClick() {
			}

			@Override
			public void onPageBackClick() {
				finish();
				overridePendingTransition(android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
			}
		});
		mQueryContact = QueryContact.getInstance(AgentDataDbHelper
				.get(EmailAddressChose.this));
		mTitleView = (LinearLayout) findViewById(R.id.org_position_info);
		mSelectedUnitView = (LinearLayout) findViewById(R.id.txt_org_name);
		mFirstPageBtn = findViewById(R.id.btn_org_back);
		mDividerLine = findViewById(R.id.divider_line);
		mListView = (ExpandableListView) findViewById(R.id.email_organization_list);
		mQueryListView = (ListView) findViewById(R.id.email_query_list);
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mQueryListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		searchView = (ChatSearchView) findViewById(R.id.searchView);
		bottomBar = (CMSBottomBar) findViewById(R.id.cms_bottom_bar);
		bottomBar.setRefreshButtonVisibility(false);
		bottomBar.setlistener(new CMSBottomBar.CMSBottomBarListener() {
			@Override
			public void doClickSearch() {
				searchView.setViewVisibility(true);
				// A Thread can be started only once, so later taps reuse the running thread.
				if (!mSearchThread.isAlive()) {
					mSearchThread.start();
				}
			}

			@Override
			public void doClickRefresh() {
			}

			@Override
			public void doClickHomePage() {
				MainActivity.handMainActivityAction(EmailAddressChose.this);
				finish();
			}
		});

		searchView.setSearchListener(new ChatSearchListener() {
			@Override
			public void doSearchByTitle(String queryInfo) {
				queryInfo = queryInfo.trim();
				mQuery = queryInfo;
				if (mSearchThread.isAlive()) {
					mSearchThread.doSearch();
				}
			}

			@Override
			public void doCommit(String queryinfo) {

			}

			@Override
			public void doCancel() {
				searchView.setViewVisibility(false);
				searchView.clearQuery();
				if (mSearchThread.isAlive()) {
					mSearchThread.interrupt();
				}
				setupQueryListViewVisiable(false);
			}

			@Override
			public void deleteAll() {
				if (mSearchThread.isAlive()) {
					mSearchThread.stopSearch();
				}
				setupQueryListViewVisiable(false);
			}
		});
		mQueryListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the list most recently given to the query adapter.
				Employee employee = mQueryListAdapter.getItem(position);
				// In email mode an employee without an email only gets a toast and the activity
				// stays open; OA mode returns the uid without that check.
				if (mChoseType == CHOSE_TYPE_EMAIL) {
					if (StringUtils.hasText(employee.getEmail())) {
						Intent intent = new Intent();
						intent.putExtra(EMAIL_ADDRESS, employee.getEmail());
						intent.putExtra(EMAIL_PERSON_NAME, employee.getName());
						setResult(RESULT_OK, intent);
						finish();
					} else {
						Toast.makeText(EmailAddressChose.this, "没有邮箱账号",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Intent intent = new Intent();
					intent.putExtra(PERSON_UID, employee.getUid());
					intent.putExtra(EMAIL_PERSON_NAME, employee.getName());
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		mListView.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Org children are either a Unit, which drills down, or are otherwise treated as
				// an Employee and cast.
				Object object = mAdapter.getChild(groupPosition, childPosition);
				int type = 0;
				if (object instanceof Unit) {
					type = 1;
				} else {
					type = 2;
				}
				if (2 == type) {
					Employee employee = (Employee) object;
					if (mChoseType == CHOSE_TYPE_EMAIL) {
						if (StringUtils.hasText(employee.getEmail())) {
							Intent intent = new Intent();
							intent.putExtra(EMAIL_ADDRESS, employee.getEmail());
							intent.putExtra(EMAIL_PERSON_NAME,
									employee.getName());
							setResult(RESULT_OK, intent);
							finish();
						} else {
							Toast.makeText(EmailAddressChose.this, "没有邮箱账号",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Intent intent = new Intent();
						intent.putExtra(PERSON_UID, employee.getUid());
						intent.putExtra(EMAIL_PERSON_NAME, employee.getName());
						setResult(RESULT_OK, intent);
						finish();
					}
				} else if (1 == type) {
					Unit unit = (Unit) object;
					buildOrgList(unit);
					// Remember the scroll position of the page being left so it can be restored
					Rect rect = new Rect();
					View v1 = mListView.getChildAt(0);
					Point offset = new Point();
					mListView.getChildVisibleRect(v1, rect, offset);
					// At the top level the scroll state goes into the firstPage fields; otherwise
					// it is stored on the unit being left, so back() can restore it through
					// buildOrgList.
					if (selectedUnits == null || selectedUnits.size() == 0) {
						firstPagePosition = mListView.getFirstVisiblePosition();
						firstPageOffsetY = offset.y;
					} else {
						selectedUnits.get(selectedUnits.size() - 1).setPosition(
								mListView.getFirstVisiblePosition());
						selectedUnits.get(selectedUnits.size() - 1).setOffset(
								offset.y);
					}
					// The new unit is pushed only after the scroll state was saved on the previous
					// last entry.
					changeSelectedUnits(unit);
					setOrgName(selectedUnits);
				}
				// Consumes the click so the list does no default child handling.
				return true;
			}
		});
		mListView.setOnGroupClickListener(new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// The adapter keeps a 0/1 status per group that is toggled here; returning false
				// lets ExpandableListView still expand or collapse the group.
				if (mAdapter.getGroupClickStatus(groupPosition) == 0) {
					mAdapter.setGroupClickStatus(groupPosition, 1);
				} else {
					mAdapter.setGroupClickStatus(groupPosition, 0);
				}
				return false;
			}
		});
		mFirstPageBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resetting the saved scroll fields to 0 makes the reloaded top page open at its
				// start.
				selectedUnits.clear();
				setOrgName(selectedUnits);
				firstPageOffsetY = 0;
				firstPagePosition = 0;
				buildFirstOrgListSync();
			}
		});
	}

	/**
	 * A null unit pops the last entry and any other unit is pushed. Popping requires a non-empty
	 * list; onKeyDown checks the size first, and the breadcrumb back arrow appears only with more
	 * than two entries.
	 */
	private void changeSelectedUnits(Unit unit) {
		if (selectedUnits == null) {
			selectedUnits = new ArrayList<Unit>();
		}
		if (unit == null) {
			selectedUnits.remove(selectedUnits.size() - 1);
		} else {
			selectedUnits.add(unit);
		}
	}

	/**
	 * Pops one level, then reloads the new last unit with its saved scroll, or the root page when
	 * none is left.
	 */
	private void back() {
		changeSelectedUnits(null);
		if (selectedUnits.size() == 0) {
			buildFirstOrgListSync();
		} else {
			buildOrgList(selectedUnits.get(selectedUnits.size() - 1));
		}
		setOrgName(selectedUnits);
	}

	/**
	 * While drilled into a unit, the back key goes up one level; at the top level the default
	 * handling runs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && selectedUnits != null
				&& selectedUnits.size() > 0) {
			back();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	/**
	 * Rebuilds the breadcrumb. With zero units the bar is hidden, and with one the divider is
	 * hidden. With more than two units only a back arrow and the last unit's name are shown;
	 * otherwise every name is listed.
	 */
	private void setOrgName(List<Unit> units) {
		mSelectedUnitView.removeAllViews();
		int unitSize = units.size();
		if (unitSize == 0) {
			mTitleView.setVisibility(View.GONE);
		} else {
			mTitleView.setVisibility(View.VISIBLE);
			if (unitSize == 1) {
				mDividerLine.setVisibility(View.GONE);
			} else {
				mDividerLine.setVisibility(View.VISIBLE);
			}
			if (unitSize > 2) {
				LinearLayout.LayoutParams paramsBack = new LayoutParams(
						MathUtil.dip2px(this, 49), MathUtil.dip2px(this, 25));
				paramsBack.leftMargin = MathUtil.dip2px(this, 6);
				paramsBack.rightMargin = MathUtil.dip2px(this, 6);
				paramsBack.gravity = Gravity.CENTER_VERTICAL;
				TextView txtBack = new TextView(this);
				txtBack.setBackgroundResource(R.drawable.arrow_return);
				txtBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						back();
					}
				});
				mSelectedUnitView.addView(txtBack, paramsBack);
				LinearLayout.LayoutParams params = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.weight = 1;
				params.gravity = Gravity.BOTTOM;
				params.bottomMargin = 1;
				Unit lastUnit = units.get(unitSize - 1);
				TextView txtLast = new TextView(this);
				txtLast.setSingleLine();
				txtLast.setText(lastUnit.getcName());
				txtLast.setGravity(Gravity.CENTER);
				txtLast.setTextColor(getResources().getColor(
						R.color.text_color));
				txtLast.setBackgroundResource(R.drawable.department_bar);
				mSelectedUnitView.addView(txtLast, params);
			} else {
				for (int i = 0; i < unitSize; i++) {
					final Unit unit = units.get(i);
					TextView txtUnitName = new TextView(this);
					txtUnitName.setSingleLine();
					LinearLayout.LayoutParams params = new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					params.weight = 1;
					params.gravity = Gravity.BOTTOM;
					params.bottomMargin = 1;
					txtUnitName.setLayoutParams(params);
					// The second name drops a leading copy of the first, e.g. "AB" then "ABC"
					// shows "C".
					if (i == 1) {
						String unitName1 = units.get(0).getcName();
						String unitName2 = unit.getcName();
						if (unitName2 != null && unitName2.startsWith(unitName1)) {
							unitName2 = unitName2.substring(unitName1.length(),
									unitName2.length());
						}
						txtUnitName.setText(unitName2);
					} else {
						txtUnitName.setText(unit.getcName());
					}

					// The index is stored as the view id so the click handler knows how far to
					// truncate.
					txtUnitName.setId(i);
					txtUnitName.setTag(unit);
					txtUnitName.setBackgroundResource(R.drawable.department_bar);
					txtUnitName.setTextColor(getResources().getColor(
							R.color.text_color));
					txtUnitName.setGravity(Gravity.CENTER);
					// Only entries before the last are clickable and lose the bar background.
					// Since this branch handles at most two units, that means only the first entry
					// when two are shown.
					if (i < units.size() - 1) {
						txtUnitName.setBackgroundColor(0);
						txtUnitName.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int id = v.getId();
								int unitSize = selectedUnits.size();
								// Removes at index id+1 until only id+1 entries remain; e.g. with
								// two units and id 0, one removal leaves [unit0], which is then
								// reloaded with its saved scroll.
								for (int i = id + 1; i < unitSize; i++) {
									selectedUnits.remove(id + 1);
								}
								setOrgName(selectedUnits);
								Unit unit = (Unit) v.getTag();
								buildOrgList(unit);
							}
						});
					}
					mSelectedUnitView.addView(txtUnitName);
				}
			}
		}
	}

	/**
	 * Loads the root level synchronously on the calling thread and restores the top-level scroll
	 * state.
	 */
	private void buildFirstOrgListSync() {
		final List<?> list = mQueryContact.buildUnitAndUser(mTopDpid);
		showData(list, null);
	}

	private void buildOrgList(final Unit unit) {
		final List<?> list = mQueryContact.buildUnitAndUser(unit.getDpID());
		showData(list, unit);
	}

	/**
	 * The first call creates the adapter and expands groups 0 and 1. Later calls replace the data,
	 * expand only group 0 and restore a scroll position: the firstPage fields for a null unit,
	 * otherwise the unit's saved values.
	 */
	private void showData(final List<?> list, final Unit unit) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mAdapter == null) {
					mAdapter = new EmailAddressAdapter(EmailAddressChose.this,
							list);
					mListView.setAdapter(mAdapter);
					if (mAdapter.getGroupCount() > 0) {
						mListView.expandGroup(0);
						mAdapter.setGroupClickStatus(0, 1);
					}
					if (mAdapter.getGroupCount() > 1) {
						mListView.expandGroup(1);
						mAdapter.setGroupClickStatus(1, 1);
					}
				} else {
					int position = 0;
					int offset = 0;
					if (unit == null) {
						position = firstPagePosition;
						offset = firstPageOffsetY;
					} else {
						position = unit.getPosition();
						offset = unit.getOffset();
					}
					mAdapter.updateData(list);
					if (mAdapter.getGroupCount() > 0) {
						mListView.expandGroup(0);
						mAdapter.setGroupClickStatus(0, 1);
					}
					final int savedPosition = position;
					final int savedOffset = offset;
					// Posted so the selection is applied after the list has laid out the new data.
					mListView.post(new Runnable() {
						@Override
						public void run() {
							mListView.setSelectionFromTop(savedPosition,
									savedOffset);
						}
					});
				}
			}
		});
	}

	/**
	 * Exactly one of the organization tree and the result list is visible at a time.
	 */
	public void setupQueryListViewVisiable(boolean visiable) {
		if (visiable) {
			mListView.setVisibility(View.GONE);
			mQueryListView.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			mQueryListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Constructed on the search thread after Looper.prepare, so the no-argument Handler
	 * constructor binds it to that thread's looper.
	 */
	private class SearchHandler extends Handler {
		public SearchHandler(Activity activity) {

		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				// Removing before posting collapses several queued search requests into one
				// pending run of mSearchRunnable.
				removeCallbacks(mSearchRunnable);
				post(mSearchRunnable);
				break;

			case 0:
				// Cancels a search run that has not started yet.
				removeCallbacks(mSearchRunnable);
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	}

	// Background looper thread on which the contact searches run
	private class SearchThread extends Thread {
		/**
		 * This is assigned only once run() has begun; doSearch and stopSearch do nothing before
		 * the thread has reached that point.
		 */
		private volatile Handler searchHandler;

		@Override
		public void run() {
			// prepare must precede creating the handler. loop blocks until the looper is quit in
			// onDestroy.
			Looper.prepare();
			searchHandler = new SearchHandler(EmailAddressChose.this);
			Looper.loop();
			super.run();
		}

		public void doSearch() {
			if (searchHandler != null) {
				searchHandler.sendEmptyMessage(1);
			}
		}

		public void stopSearch() {
			if (searchHandler != null) {
				searchHandler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Shows search hits and highlights the part of the name and of the parenthesized fNum text
	 * that matches the query.
	 */
	private class EmailContactQueryListAdapter extends BaseAdapter {
		private List<Employee> mList;
		private String mQuery;
		private Context mContext;

		public EmailContactQueryListAdapter(List<Employee> list,
				Context context, String query) {
			super();
			this.mList = list;
			this.mContext = context;
			this.mQuery = query;
		}

		@Override
		public int getCount() {
			// A null list shows no rows.
			return mList != null ? mList.size() : 0;
		}

		@Override
		public Employee getItem(int position) {
			return mList != null ? mList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(mContext,
						R.layout.forward_select_contact_query_item, null);
				holder = new ViewHolder();
				holder.deptName = (TextView) convertView
						.findViewById(R.id.contact_deptname);
				holder.name = (TextView) convertView
						.findViewById(R.id.contact_name);
				holder.namePinyin = (TextView) convertView
						.findViewById(R.id.contact_name_pinyin);
				holder.title = (TextView) convertView
						.findViewById(R.id.contact_title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Employee employee = getItem(position);
			if (employee != null) {
				String name = employee.getName();
				holder.deptName.setText(employee.getpName());
				holder.name.setText(name);
				holder.title.setText(employee.gettName());
				// Hidden on every bind because views are recycled; it is shown again only when
				// fNum contains the query.
				holder.namePinyin.setVisibility(View.GONE);
				// Rows for an empty query, or a query starting with 0 or 1, show the plain name
				// without highlighting.
				if (!StringUtils.hasText(mQuery)) {
					return convertView;
				} else {
					if (mQuery.startsWith("0") || mQuery.startsWith("1")
							|| mQuery.startsWith("0")
							|| mQuery.startsWith("1")) {
						return convertView;
					}
				}
				String sNum = employee.getsName();
				String fNum = employee.getfName();
				SpannableString spannableString = new SpannableString(name);
				// The leading "(" shifts every index by one, hence the +1. For example, fNum "abc"
				// and query "b" give index 1 and a span from 2 to 3 over "b" in "(abc)".
				SpannableString namePinyin = new SpannableString("(" + fNum
						+ ")");
				int indexofFnum = fNum.indexOf(mQuery);
				if (indexofFnum != -1) {
					namePinyin.setSpan(new ForegroundColorSpan(Color.WHITE),
							indexofFnum + 1,
							indexofFnum + 1 + mQuery.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					namePinyin.setSpan(new BackgroundColorSpan(Color.BLUE),
							indexofFnum + 1,
							indexofFnum + 1 + mQuery.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.namePinyin.setText(namePinyin);
					holder.namePinyin.setVisibility(View.VISIBLE);
				}
				// An exact match with fNum highlights the whole name.
				if (mQuery.equals(fNum)) {
					spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), 0,
							name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannableString.setSpan(new BackgroundColorSpan(Color.BLUE),
							0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// The index found in sNum is applied to the name text; e.g. index 0 with a
				// two-character query highlights name characters 0 to 2.
				int indexOfSnum = sNum.indexOf(mQuery);
				if (indexOfSnum != -1) {
					spannableString.setSpan(new ForegroundColorSpan(Color.WHITE),
							indexOfSnum, mQuery.length() + indexOfSnum,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannableString.setSpan(new BackgroundColorSpan(Color.BLUE),
							indexOfSnum, mQuery.length() + indexOfSnum,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				holder.name.setText(spannableString);
			}
			return convertView;
		}

		class ViewHolder {
			TextView deptName;
			TextView name;
			TextView namePinyin;
			TextView title;
		}

		/**
		 * Replaces the rows and the highlight query together, so a redraw uses both.
		 */
		public void updataData(List<Employee> list, String query) {
			this.mList = list;
			this.mQuery = query;
			notifyDataSetChanged();
		}
	}

	/**
	 * Without a type the activity opens in CHOSE_TYPE_EMAIL mode.
	 */
	public static Intent handleAddressChoseAction(Context context) {
		return new Intent(context, EmailAddressChose.class);
	}

	public static Intent handleAddressChoseAction(Context context, int type) {
		Intent intent = new Intent(context, EmailAddressChose.class);
		intent.putExtra(CHOSE_TYPE, type);
		return intent;
	}
}
