/*
 * Lets the user pick several email recipients from an organization tree and returns them to the
 * caller. The caller passes any preselected addresses as two parallel string arrays; they become
 * the shared checkedEmailAddress list, which both the tree adapter and the search adapter add to.
 * Tapping a unit opens it and pushes it onto selectedUnits, which drives the breadcrumb bar, the
 * search scope and the saved scroll positions. Search text goes to a background looper thread that
 * queries the contact database and posts results back to the UI handler. "Done" turns the chosen
 * list back into parallel arrays in the result intent.
 */
package com.ixmelor.smartfront.email;

import android.annotation.SuppressLint;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fsck.k9.mail.Address;
import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.User;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.utils.MathUtil;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.AppProtectLockSecurityActivity;
import com.ixmelor.smartfront.QueryContact;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.util.ChatSearchView;
import com.ixmelor.smartfront.contact.Employee;
import com.ixmelor.smartfront.contact.Unit;
import com.ixmelor.smartfront.email.adapter.EmailMultiAddressAdapter;
import com.ixmelor.smartfront.email.adapter.EmailMultiAddressQueryAdapter;
import com.ixmelor.smartfront.main.MainActivity;
import com.ixmelor.smartfront.view.CMSBottomBar;
import com.ixmelor.smartfront.view.TopBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("NewApi")
public class EmailAddressMultiChoseActivity extends AppProtectLockSecurityActivity {

	/**
	 * Intent extra key for the array of display names; entry i pairs with entry i of the
	 * EMAIL_ADDRESS array.
	 */
	public static final String EMAIL_PERSON_NAME = "emial.person.name";

	/**
	 * Intent extra key for the array of email address strings, used both for the incoming
	 * preselection and for the result.
	 */
	public static final String EMAIL_ADDRESS = "email.address";

	/**
	 * Created by the first showData call; later calls replace its data instead of creating a new
	 * adapter.
	 */
	private EmailMultiAddressAdapter mAdapter;

	/**
	 * Created lazily by mUpdateResults on the first non-empty search, then only updated.
	 */
	private EmailMultiAddressQueryAdapter mQueryListAdapter;

	private View mDividerLine;

	private View mFirstPageBtn;

	/**
	 * Holds the breadcrumb views, which setOrgName removes and rebuilds on each change.
	 */
	private LinearLayout mSelectedUnitView;

	private LinearLayout mTitleView;

	private ExpandableListView mListView;

	private ListView mQueryListView;

	/**
	 * Stack of opened units, top-level first and the currently shown unit last; stays null until
	 * the first drill-down or back step.
	 */
	private List<Unit> selectedUnits;

	/**
	 * Corp id of the logged user, used as the root unit id and as the stop condition in addUnit.
	 */
	private String mTopDpid;

	private QueryContact mQueryContact;

	public ChatSearchView searchView;

	private CMSBottomBar bottomBar;

	/**
	 * Scroll position of the root page, saved before drilling in and restored when showData gets a
	 * null unit.
	 */
	private int firstPagePosition = 0;

	private int firstPageOffsetY = 0;

	/**
	 * Latest trimmed search text, written on the UI thread and read by mSearchRunnable on the
	 * search thread.
	 */
	private String mQuery = null;
	
	/**
	 * Last search result, written on the search thread and read by mUpdateResults on the UI
	 * thread.
	 */
	public List<Employee> list;

	private SearchThread mSearchThread;

	/**
	 * Addresses chosen so far; the same list instance goes to both adapters, and the Done button
	 * reads it to build the result.
	 */
	private ArrayList<Address> checkedEmailAddress = new ArrayList<Address>();
	
	public boolean isTrue  = true;
	/**
	 * Created with the activity on the main thread, so mUpdateResults posted here runs on the UI
	 * thread.
	 */
	private Handler uiHandler = new Handler();
	/**
	 * Runs on the search thread's looper, posted by SearchHandler.
	 */
	Runnable mSearchRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// The pause lets fast typing settle, so the query read below is the latest text;
				// an interrupt from doCancel ends the pause early and the catch lets the run
				// continue.
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// An empty query skips the database lookup but still posts mUpdateResults, which then
			// hides the result list.
			if (StringUtils.hasText(mQuery)) {
	
				String dpId = null;
				// The search is limited to the deepest opened unit; at the root dpId stays null.
				if (selectedUnits != null && selectedUnits.size() > 0) {
					dpId = selectedUnits.get(selectedUnits.size() - 1).getDpID();
				}
				list = mQueryContact
						.buildEmployeeByQuery(mQuery, dpId);
			}
			uiHandler.post(mUpdateResults );
		}
	};
	
	/**
	 * Shows the result list for non-empty text and the tree otherwise; any exception while
	 * building the adapter is only printed.
	 */
	Runnable mUpdateResults = new Runnable() {
		@Override
		public void run() {
			try {
			if (StringUtils.hasText(mQuery)) {
				setupQueryListViewVisiable(true);
				if (mQueryListAdapter == null) {
					mQueryListAdapter = new EmailMultiAddressQueryAdapter(list,
							EmailAddressMultiChoseActivity.this, mQuery,checkedEmailAddress);
					mQueryListView.setAdapter(mQueryListAdapter);
				} else {
					mQueryListAdapter.updataData(list, mQuery);
				}
			} else {
				setupQueryListViewVisiable(false);
			}
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The order matters: the session is restored before the corp id is read, and setupView
	 * prepares mQueryContact and the list views before the first list is built. The search thread
	 * is created here but only started on the first search tap.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_address_multi_chose);
		User user = ContextLogonManager.get(this).getLoggedUser();
		if (!user.isLogged()) {
			ContextLogonManager.get(this).restoreRememberedLoggedSession();
		}
		// Read from the same user object after a possible session restore.
		mTopDpid = user.getCorpId();
		setupView();
		buildFirstOrgListSync();

		initSearchTread();
	}

	/**
	 * Rebuilds the preselection from the intent, then looks up the views and wires every listener.
	 */
	private void setupView() {
		Intent intent = getIntent();
		String[] inEmailAddress = intent.getStringArrayExtra(EMAIL_ADDRESS);
		String[] inPersonNames = intent.getStringArrayExtra(EMAIL_PERSON_NAME);
		// Both arrays must be present; pairing follows the address array's length, so the names
		// array must be at least that long.
		if (inEmailAddress != null && inPersonNames != null) {
			int size = inEmailAddress.length;
			for (int i = 0; i < size; i++) {
				checkedEmailAddress.add(new Address(inEmailAddress[i], inPersonNames[i]));
			}
		}
		
		TopBar topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setPageTitle("选择邮箱");
		topBar.mPageHelp.setText("完成");
		topBar.setPageHelpVisible(View.VISIBLE);
		topBar.setTopBarListener(new TopBar.TopBarListener() {

			@Override
			public void onPageHelpClick() {
				// Converts the chosen list back into parallel arrays in list order; for example,
				// two picks give two arrays of length 2.
				int size = checkedEmailAddress.size();
				String[] emailAddress = new String[size];
				String[] personName = new String[size];
				int i = 0;
				for (Address address : checkedEmailAddress) {
					emailAddress[i] = address.getAddress();
					personName[i] = address.getPersonal();
					i++;
				}
				Intent intent = new Intent();
				intent.putExtra(EMAIL_PERSON_NAME, personName);
				intent.putExtra(EMAIL_ADDRESS, emailAddress);
				EmailAddressMultiChoseActivity.this.setResult(Activity.RESULT_OK, intent);
				EmailAddressMultiChoseActivity.this.finish();
			}

			@Override
			public void onPageBackClick() {
				EmailAddressMultiChoseActivity.this.finish();
				EmailAddressMultiChoseActivity.this.overridePendingTransition(
						android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
			}
		});

		// Must be set before any list is built, since buildFirstOrgListSync and the search both
		// query through it.
		mQueryContact = QueryContact.getInstance(AgentDataDbHelper
				.get(EmailAddressMultiChoseActivity.this));
		mTitleView = (LinearLayout) findViewById(R.id.org_position_info);
		mSelectedUnitView = (LinearLayout) findViewById(R.id.txt_org_name);
		mFirstPageBtn = findViewById(R.id.btn_org_back);
		mDividerLine = findViewById(R.id.divider_line);
		mListView = (ExpandableListView) findViewById(R.id.email_organization_list);
		mQueryListView = (ListView) findViewById(R.id.email_query_list);
		mListView.setOverScrollMode(ExpandableListView.OVER_SCROLL_NEVER);
		mQueryListView.setOverScrollMode(ExpandableListView.OVER_SCROLL_NEVER);
		searchView = (ChatSearchView) findViewById(R.id.searchView);
		bottomBar = (CMSBottomBar) findViewById(R.id.cms_bottom_bar);
		bottomBar.setRefreshButtonVisibility(false);
		bottomBar.setlistener(new CMSBottomBar.CMSBottomBarListener() {
			@Override
			public void doClickSearch() {
				searchView.setViewVisibility(true);
				// A Java thread can be started once; the isAlive check prevents a second start
				// while its loop is still running.
				if (!mSearchThread.isAlive()) {
					mSearchThread.start();
				}
			}

			@Override
			public void doClickRefresh() {

			}

			@Override
			public void doClickHomePage() {
				MainActivity.handMainActivityAction(EmailAddressMultiChoseActivity.this);
				EmailAddressMultiChoseActivity.this.finish();
			}
		});

		searchView.setSearchListener(new ChatSearchView.ChatSearchListener() {

			@Override
			public void doSearchByTitle(String search) {
				// The text is stored even when the thread is not running, but no search is queued
				// then.
				mQuery = search.trim();
				if (mSearchThread.isAlive()) {
					mSearchThread.doSearch();
				}

			}

			@Override
			public void deleteAll() {
				// Message 0 drops a search that is queued but not yet running, and the tree is
				// shown again.
				if (mSearchThread.isAlive()) {
					mSearchThread.stopSearch();
				}
				setupQueryListViewVisiable(false);
			}

			@Override
			public void doCommit(String search) {
			}

			@Override
			public void doCancel() {
				searchView.clearQuery();
				searchView.setViewVisibility(false);
				if (mSearchThread.isAlive()) {
					// Interrupting wakes a search that is paused in its sleep; it does not stop
					// the looper.
					mSearchThread.interrupt();
				}
				setupQueryListViewVisiable(false);
			}
		});
		mQueryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Result rows are employees; the adapter's addAddress records the pick, and
				// employees without an email only get a toast.
				Employee em = mQueryListAdapter.getItem(position);
				if (StringUtils.hasText(em.getEmail())) {
					mQueryListAdapter.addAddress(em.getEmail(), em.getName());
					mQueryListAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(EmailAddressMultiChoseActivity.this,
							 "该用户没有邮箱账号", Toast.LENGTH_SHORT)
					.show();
				}
			}
		});
		// Unit children open that unit; every other child is treated as an Employee and toggled
		// into the chosen list.
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Object obj = mAdapter.getChild(groupPosition, childPosition);
				// 1: unit, 2: employee
				int type ;
				if (obj instanceof Unit) {
					type = 1;

				} else {
					type = 2;

				}

				if (2 == type) {
					Employee employee = (Employee) obj;
					if (StringUtils.hasText(employee.getEmail())) {
						mAdapter.addAddress(employee.getEmail(), employee.getName());
						mAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(EmailAddressMultiChoseActivity.this,
								 "该用户没有邮箱账号", Toast.LENGTH_SHORT)
						.show();
					}
				} else if (1 == type) {
					Unit dataValue = (Unit) obj;
					buildOrgList(dataValue);

					// Saves the scroll of the page being left, either into the root fields or into
					// the deepest unit, so back() and breadcrumb taps can restore it through
					// showData.
					Rect scrollBounds = new Rect();
					View firstView = mListView.getChildAt(0);
					Point point = new Point();

					// point receives the offset of the first visible row, which is stored as the
					// top offset for setSelectionFromTop.
					mListView.getChildVisibleRect(firstView, scrollBounds, point);

					if (selectedUnits == null || selectedUnits.size() == 0) {
						firstPagePosition = mListView.getFirstVisiblePosition();
						firstPageOffsetY = point.y;
					} else {
						selectedUnits.get(selectedUnits.size() - 1)
								.setPosition(mListView.getFirstVisiblePosition());
						selectedUnits.get(selectedUnits.size() - 1).setOffset(point.y);
					}

					// Pushed after the scroll is saved, so the saved values belong to the parent
					// page and not to the new one.
					changeSelectedUnits(dataValue);
					setOrgName(selectedUnits);

				}
				return true;
			}
		});
		mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// The adapter's group status flips between 0 and 1; returning false lets the list
				// still expand or collapse the group itself.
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

				// Jumps back to the root: the stack is emptied and the root scroll is reset so the
				// top list opens at its start.
				selectedUnits.clear();

				setOrgName(selectedUnits);

				firstPageOffsetY = 0;
				firstPagePosition = 0;
				buildFirstOrgListSync();				
			}
		});

	}

	/**
	 * A null argument pops the last unit and a non-null one pushes it; popping needs a non-empty
	 * stack.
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
	 * Pops one level, then reloads either the root (root scroll) or the new last unit (its saved
	 * scroll), and redraws the breadcrumb.
	 */
	private void back() {
		changeSelectedUnits(null);
		if (selectedUnits.size() == 0) {
			buildFirstOrgListSync();
		} else {
			Unit unit = selectedUnits.get(selectedUnits.size() - 1);
			buildOrgList(unit);
		}
		setOrgName(selectedUnits);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While inside a unit, the back key walks up one level instead of leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && selectedUnits != null
				&& selectedUnits.size() > 0) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	/**
	 * Breadcrumb rules: no units hides the bar; one unit hides the divider; more than two show a
	 * back arrow and only the last name; one or two show each name, with all but the last
	 * clickable.
	 */
	private void setOrgName(List<Unit> selectedUnits) {

		mSelectedUnitView.removeAllViews();
		int size = selectedUnits.size();

		if (size == 0) {
			mTitleView.setVisibility(View.GONE);
		} else {
			int unitSize = selectedUnits.size();
			mTitleView.setVisibility(View.VISIBLE);
			if (unitSize == 1) {
				mDividerLine.setVisibility(View.GONE);
			} else {
				mDividerLine.setVisibility(View.VISIBLE);
			}

			// For example, the stack [A, B, C] shows an arrow and C, and tapping the arrow calls
			// back() to show B.
			if (unitSize > 2) {
				// Deep path: show a back arrow and only the last unit
				LinearLayout.LayoutParams paramsBack = new LinearLayout.LayoutParams(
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

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.weight = 1.0F;
				params.gravity = Gravity.BOTTOM;
				params.bottomMargin = 1;
				Unit unit = selectedUnits.get(unitSize - 1);

				TextView txtLast = new TextView(this);
				txtLast.setSingleLine();
				txtLast.setText(unit.getcName());
				txtLast.setGravity(Gravity.CENTER);
				txtLast.setTextColor(getResources().getColor(
						R.color.text_color));
				txtLast.setBackgroundResource(R.drawable.department_bar);
				mSelectedUnitView.addView(txtLast, params);
			} else {
				for (int i = 0; i < unitSize; i++) {
					Unit unit = selectedUnits.get(i);
					TextView txtUnitName = new TextView(this);
					txtUnitName.setSingleLine();
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.weight = 1.0F;
					params.gravity = Gravity.BOTTOM;
					params.bottomMargin = 1;
					txtUnitName.setLayoutParams(params);
					// The second name loses the first name as a prefix; for example, "Sales" and
					// "Sales East" show as " East".
					if (i == 1) {
						// Strip the parent unit's name prefix from the child name
						String name1 = selectedUnits.get(0).getcName();
						String name2 = unit.getcName();
						if (name2 != null && name2.startsWith(name1)) {
							name2 = name2
									.substring(name1.length(), name2.length());
						}
						txtUnitName.setText(name2);
					} else {
						txtUnitName.setText(unit.getcName());
					}
					// The view id is the unit's index, which the click handler uses to cut the
					// stack back to that level.
					txtUnitName.setId(i);
					txtUnitName.setTag(unit);
					txtUnitName.setBackgroundResource(R.drawable.department_bar);
					txtUnitName.setTextColor(getResources().getColor(
							R.color.text_color));
					txtUnitName.setGravity(Gravity.CENTER);
					if (i < selectedUnits.size() - 1) {
						txtUnitName.setBackgroundColor(Color.TRANSPARENT);
						txtUnitName
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										int id = v.getId();
										int temp = selectedUnits.size();
										// Removes every entry after index id; for example, a size
										// of 2 and an id of 0 remove index 1 once, leaving [A].
										for (int i = id + 1; i < temp; i++) {
											selectedUnits.remove(id + 1);
										}

										setOrgName(selectedUnits);
										Unit unit = (Unit) v.getTag();

										// Reloads the tapped unit, which restores the scroll
										// position saved when it was left.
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
	 * A null unit tells showData to restore the root scroll fields.
	 */
	public void buildFirstOrgListSync() {
		List<?> list = mQueryContact.buildUnitAndUser(mTopDpid);
		showData(list, null);
	}

	private void buildOrgList(Unit unit) {

		List<?> list = mQueryContact.buildUnitAndUser(unit.getDpID());
		showData(list, unit);

	}

	// Walks up the unit tree to the top unit, collecting units and dropping duplicate names
	private void addUnit(String topDPID) {
		if (!mTopDpid.equals(topDPID)) {
			Unit unit = mQueryContact.searchUnitByDPID(topDPID);
				if (unit != null) {
		  			String parent_dpid = unit.getParent_dpid();
					changeSelectedUnits(unit);
					for (int i = 0; i < selectedUnits.size() - 1; i++) {
						Unit indexUnit = selectedUnits.get(i);
						for (int j = i+1; j < selectedUnits.size(); j++) {
							if (indexUnit.getcName().equals(selectedUnits.get(j).getcName())) {
								selectedUnits.remove(i);
							}
					
						}
					}
			
					addUnit(parent_dpid);
				}
			
		}
	}

	/**
	 * Runs on a new thread: it builds the path from the user's first unit up to the root, reverses
	 * it to top-down order, loads that unit's contents, then draws the breadcrumb on the UI
	 * thread.
	 */
	public void FirstshowData() {
		new Thread(new Runnable() {

			public void run() {
				
				String mUid = ContextLogonManager.get(EmailAddressMultiChoseActivity.this)
						.getLoggedUser().getUid();
				List<Unit> unitlist = mQueryContact.unitToList(mUid);
				if (unitlist.size() > 0) {
					Unit obj = unitlist.get(0);
					
					String topDpID = obj.getDpID();
					
					addUnit(topDpID);

					if (selectedUnits != null) {
						Collections.reverse(selectedUnits);
					}
					List<?> list = mQueryContact.buildUnitAndUser(obj.getDpID());
					showData(list, obj);

					EmailAddressMultiChoseActivity.this.runOnUiThread(new Runnable() {
						public void run() {

							setOrgName(selectedUnits);

						}
					});

				}

			}
		}).start();
	}

	/**
	 * Always applies its work on the UI thread, so callers on any thread can use it. The first
	 * call creates the adapter; later calls swap its data and restore scrolling. Both paths expand
	 * the first two groups and mark them as open.
	 */
	private void showData(final List<?> list, final Unit unit) {
		EmailAddressMultiChoseActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				if (mAdapter == null) {
					mAdapter = new EmailMultiAddressAdapter(EmailAddressMultiChoseActivity.this, list,checkedEmailAddress);
					mListView.setAdapter(mAdapter);
					if(mAdapter.getGroupCount()>0){
						mListView.expandGroup(0);
						mAdapter.setGroupClickStatus(0, 1);

					}
					if (mAdapter.getGroupCount() > 1) {
						mListView.expandGroup(1);
						mAdapter.setGroupClickStatus(1, 1);
					}
				} else {
					int position;
					int offset;
					// Chooses the scroll target: the root fields for a null unit, otherwise the
					// values saved on that unit.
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
					if (mAdapter.getGroupCount() > 1) {
						mListView.expandGroup(1);
						mAdapter.setGroupClickStatus(1, 1);
					}

					final int listPosition = position;
					final int listOffset = offset;
					// Posted so the selection is applied after the list has laid out the new data.
					mListView.post(new Runnable() {
						public void run() {
							mListView.setSelectionFromTop(listPosition,listOffset);
						}
					});

				}
			}
		});
	}

	/**
	 * Showing the tree again refreshes its adapter, so picks made in the result list also show up
	 * as checked in the tree.
	 */
	public void setupQueryListViewVisiable(boolean is) {
		if (is) {
			mListView.setVisibility(View.GONE);
			mQueryListView.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			mQueryListView.setVisibility(View.GONE);
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	public static Intent handleAddressChoseAction(Context context) {
	    Intent intent = new Intent(context, EmailAddressMultiChoseActivity.class
	    		);
	    return intent;
	}
	/**
	 * Packs the preselection into the same parallel arrays that setupView reads back.
	 */
	public static Intent handleAddressChoseAction(Context context, Address[] checkedAddress) {
	    Intent intent = new Intent(context, EmailAddressMultiChoseActivity.class
	    		);
	    if (checkedAddress != null) {
	    	int length = checkedAddress.length;
	    	String[] emailAddress = new String[length];
	    	String[] personName = new String[length];
	    	for (int i = 0; i < length; i++) {
	    		Address address = checkedAddress[i];
	    		emailAddress[i] = address.getAddress();
	    		personName[i] = address.getPersonal();
	    	}
	    	intent.putExtra(EMAIL_ADDRESS, emailAddress);
	    	intent.putExtra(EMAIL_PERSON_NAME, personName);
	    }
	    
	    return intent;
	}

	@Override
	protected void onDestroy() {
		// Quitting the search looper ends SearchThread's loop; removing the pending mUpdateResults
		// keeps it from touching views after destroy.
		if (mSearchThread != null && mSearchThread.searchHandler != null) {
			mSearchThread.searchHandler.getLooper().quit();
		}
		uiHandler.removeCallbacks(mUpdateResults);
		super.onDestroy();
	}

	/**
	 * Creates the thread once without starting it; doClickSearch starts it.
	 */
	private void initSearchTread() {
	
		if (mSearchThread == null) {
			mSearchThread = new SearchThread();
		}
	}

	// 0: cancel pending search, 1: restart search
	private class SearchHandler extends Handler {

		/**
		 * The activity argument is ignored; the handler binds to the looper of the thread that
		 * builds it, which is the search thread because it is created in run.
		 */
		public SearchHandler(Activity activity) {
		}

		@Override
		public void handleMessage(Message msg) {
			// Message 1 removes any queued search before posting a new one, so at most one search
			// waits in the queue.
			switch (msg.what) {
			case 0:
				removeCallbacks(mSearchRunnable);
				break;
			case 1:
				removeCallbacks(mSearchRunnable);
				post(mSearchRunnable);
				break;
			}
			super.handleMessage(msg);
		}

	}

	// Background looper thread that runs the search queries
	private class SearchThread extends Thread {
		/**
		 * Volatile so the UI thread sees the handler assigned in run; it stays null until then.
		 */
		private volatile Handler searchHandler;

		@Override
		public void run() {
			// prepare must come before the handler is built, and loop blocks here until onDestroy
			// quits it.
			Looper.prepare();
			searchHandler = new SearchHandler(EmailAddressMultiChoseActivity.this);
			Looper.loop();
			super.run();
		}

		public void doSearch() {
			// searchHandler is assigned in run; text that comes before the thread has reached that
			// point is not searched.
			if (searchHandler != null) {
				searchHandler.sendEmptyMessage(1);
			}
		}

		/**
		 * Ignored while the handler is still null, like doSearch.
		 */
		public void stopSearch() {
			if (searchHandler != null) {
				searchHandler.sendEmptyMessage(0);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item is consumed with no action; every other item returns false.
		switch (item.getItemId()) {
		case android.R.id.home:

			return true;
		}
		return false;
	}
}
