/*
 * Shows the company contact tree as a pull-to-refresh swipe list. Units and employees under a
 * department are read from the local contact database through QueryContact. Tapping a unit drills
 * down, and a breadcrumb bar records the path. Syncing the four contact meta types
 * (organizational, unit, employee, position) runs through a DataDaemonTaskHelper whose results
 * come back via the inner listener to onListenDeamonResult, which tracks a running flag per type,
 * drives the progress dialog and rebuilds the visible level. A sync starts on pull-down, or
 * automatically on Wi-Fi at most once per day. Either way it first fetches user info, and when the
 * account's staff type or company has changed, local contact data is wiped and the sync mode is
 * reset before the sync is posted.
 */
package com.ixmelor.smartfront.contact;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.JsonMessageEntity;
import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.agents.User;
import com.ixmelor.android.daemon.DataDaemonTaskHelper;
import com.ixmelor.android.daemon.DataDaemonTaskListener;
import com.ixmelor.android.daemon.DataDaemonTaskResult;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.db.LocalMetaDataManager;
import com.ixmelor.android.utils.DateUtils;
import com.ixmelor.android.utils.MathUtil;
import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.QueryContact;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.activity.ChatActivity;
import com.ixmelor.smartfront.chat.smack.ChatMessage.ChatType;
import com.ixmelor.smartfront.chat.util.IMPreferencesUtil;
import com.ixmelor.smartfront.contact.adapter.ContactSwipeListAdapter;
import com.ixmelor.smartfront.deamon.OADataDaemonTaskHelper;
import com.ixmelor.smartfront.deamon.OADeamonTaskListener;
import com.ixmelor.smartfront.deamon.OADeamonTaskResult;
import com.ixmelor.smartfront.view.pullrefreshview.PullRefreshHeaderSwipeListView;
import com.ixmelor.smartfront.view.pullrefreshview.PullToRefreshBase;
import com.ixmelor.smartfront.view.pullrefreshview.PullToRefreshBase.OnRefreshListener;
import com.ixmelor.smartfront.view.swipelistview.HeaderSwipeListView;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenu;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenuCreator;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenuItem;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Scroll state per level lives in two places: in each Unit of selectedUnits for deeper levels, and
 * in firstPagePosition/firstPageOffsetY for the company top level; showData2 restores it after
 * each list rebuild.
 */
public class ContactOrganizationFragment extends Fragment {
	private TextView mShowProgress;
	private boolean mUnitDataSyncTasking = false;//判断通讯录组织架构数据同步线程是否正在运行
	private boolean mEmployeeDataSyncTasking = false;//判断通讯录人员数据同步是否在运行
	private boolean mOrganizationalSyncTasking = false;//判断通讯录组织数据同步线程是否正在运行
	private boolean mPositionSyncTasking = false;//判断通讯录职位数据同步线程是否正在运行
	public String mUid;
	private DataDaemonTaskHelper mTaskHelper;
	private Activity mActivity;
	private LinearLayout mTitleView;
	private LinearLayout mSelectedUnitView;
	private ContactSwipeListAdapter swipeAdapter;
	private PullRefreshHeaderSwipeListView mPullRefeshView;
	private HeaderSwipeListView swipeListView;
	private View mFirstPageBtn;
	private QueryContact mQueryContact;
	/**
	 * Breadcrumb path from just below the company to the unit currently listed, with the last
	 * element being the current level; null until the first push, which changeSelectedUnits
	 * creates on demand.
	 */
	private List<Unit> selectedUnits;
	private int firstPagePosition = 0;
	private int firstPageOffsetY = 0;
	/**
	 * Company id used both as the root for the top-level list and as the stop point when addUnit
	 * climbs parent ids.
	 */
	private String mTopDpid;
	private View mDivierLine;
	private LinearLayout mBottomBar;	
	private View mFragment;
	private ProgressBar mProgressBar;
	private ProgressDialog contactSycDialog;	
	private final static String SAVEDATE_KEY = "savaDate_key";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; checkWifi auto-syncs only when at least this long has
	 * passed since the stored timestamp.
	 */
	private long oneDay = 24 * 60 * 60 * 1000;
	private boolean isCanceledShowSycDialog = false;
	/**
	 * Static, so the count is shared by every instance of this fragment and survives view
	 * recreation.
	 */
	private static int completedown = 0;
	/**
	 * True only for syncs started by checkWifi; it suppresses the progress bar and every toast
	 * from showToast, and a manual pull-down resets it to false.
	 */
	private boolean isAutoSyncContacts = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is cached and reused across onCreateView calls; it is detached from
		// any previous parent below, because Android refuses to add a view that still has a
		// parent.
		mActivity = getActivity();		
		if (mFragment==null){
			mFragment = inflater.inflate(R.layout.contact_organization,
					container, false);
		}
		if (mFragment!=null){
			ViewGroup parent = (ViewGroup) mFragment.getParent();
			if (parent != null){
				parent.removeView(mFragment);
			}
		}
		// When the user object reports it is not logged, the remembered session is restored before
		// the uid and corp id are read.
		User user = ContextLogonManager.get(mActivity).getLoggedUser();
		if (!user.isLogged()) {
			ContextLogonManager.get(mActivity)
					.restoreRememberedLoggedSession();
		}
		mUid = user.getUid();
		mTopDpid = user.getCorpId();
		// setupView must run first: it creates mQueryContact, swipeListView, swipeAdapter and
		// mTaskHelper, which FirstshowData and checkWifi's sync path use; the dialog used by the
		// sync callbacks is created last.
		setupView(mFragment);
		FirstshowData();
		checkWifi();
		setupDialog();
		return mFragment;
	}

	private void setupView(View fragment) {
		mQueryContact = QueryContact.getInstance(AgentDataDbHelper
				.get(mActivity));
		mTitleView = (LinearLayout) fragment.findViewById(R.id.org_position_info);
		mSelectedUnitView = (LinearLayout) fragment.findViewById(R.id.txt_org_all);
		mFirstPageBtn = fragment.findViewById(R.id.btn_org_back);
		mDivierLine = fragment.findViewById(R.id.divider_line);
		fragment.findViewById(R.id.btn_back).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						mActivity.finish();
					}
				});
		((Button) fragment.findViewById(R.id.btn_search)).setText("搜索："
				+ ContextLogonManager.get(mActivity).getLoggedUser()
						.getCorpName());
		fragment.findViewById(R.id.btn_search).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intentSearch = new Intent(mActivity,
								ContactQuery.class);
						intentSearch.putExtra(ContactQuery.DATA_TYPE_KEY,
								ContactQuery.DATA_TYPE_CONTACT);
						mActivity.startActivity(intentSearch);
					}
				});
		mBottomBar = (LinearLayout) fragment.findViewById(R.id.contact_bottombar);
		mProgressBar = (ProgressBar) fragment.findViewById(R.id.contact_progress);
		mShowProgress = (TextView) fragment.findViewById(R.id.show_progress);
		// Sync mode and page sizes are applied to the shared meta objects before the task helper
		// is built around those same four metas.
		initLocalDataMeta();
		mTaskHelper = new DataDaemonTaskHelper(mActivity, new LocalDataMeta[] {
				LocalDataMeta.Organizational, LocalDataMeta.Unit,
				LocalDataMeta.Employee, LocalDataMeta.B_Position },
				new OrganizationDeamonLoadListener());
		setSwipeList(fragment);
		// Starts with no data; FirstshowData fills it through showData2, which calls updateList.
		swipeAdapter = new ContactSwipeListAdapter(mActivity, null);
		swipeListView.setAdapter(swipeAdapter);
		mFirstPageBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Returning to the company level clears the path and resets the saved top scroll
				// to zero, so the list reopens at its start; the query runs on the calling thread.
				selectedUnits.clear();
				setOrgName(selectedUnits);
				firstPageOffsetY = 0;
				firstPagePosition = 0;
				buildFirstOrgListSync();
			}
		});
	}
	/**
	 * Asks the server for the current user's profile; on success it posts the contact sync (wiping
	 * local data first if the account changed), otherwise it only ends the pull-down indicator.
	 */
	private void getUserInfo() {
		OADataDaemonTaskHelper userInfoTaskHelper = new OADataDaemonTaskHelper(
				mActivity, new OADeamonTaskListener() {
					@Override
					public void onResult(OADeamonTaskResult result) {
						switch (result.getResultCode()) {
						case OADeamonTaskResult.TaskComplete:
							try {
								JsonMessageEntity jsonMessageEntity = (JsonMessageEntity) result.getResult();
								if (jsonMessageEntity != null && jsonMessageEntity.getDataCount()>0){
									JSONObject userInfo = jsonMessageEntity.getDataItem(0);
									// The JSON item is converted to a string map with fastjson; a
									// missing or non-numeric staffType makes parseInt throw, which
									// the catch below turns into ending the refresh and hiding the
									// progress bar.
									Map<String, String> map =  com.alibaba.fastjson.JSONObject.parseObject(userInfo.toString(), Map.class);
									
									String newStaffTypeStr = map.get("staffType");
									int newStaffType = Integer.parseInt(newStaffTypeStr);
									String newCorpId = map.get("corpId");
									String newCorpNmae = map.get("corpName");
									String newDeptId = map.get("deptId");
									String newDeptName = map.get("deptName");
									
									int oldStaffType = ContextLogonManager.get(mActivity).getLoggedUser().getStaffType();
									String oldCorpId = ContextLogonManager.get(mActivity).getLoggedUser().getCorpId();
									//当用户的信息有变化如是非集团用户之间公司有变化或是单位就清除原来的通讯录数据从新同步
									if(oldStaffType!=newStaffType || ( oldStaffType!=1 && !newCorpId.equals(oldCorpId))){  
										// Reset order: delete the contact tables, persist and
										// mirror the new user fields, clear the breadcrumb and the
										// list, stop and remove the running sync tasks, then
										// re-apply the sync mode for the new staff type so the
										// sync posted below uses it.
										AgentDataDbHelper.get(mActivity).deleteContactData(AgentDataDbHelper.get(mActivity).getWritableDatabase());	                                
		                                ContextLogonManager.get(mActivity).updateUserInfo(newCorpId, newCorpNmae, newStaffType, newDeptId, newDeptName);
		                                User user = ContextLogonManager.get(mActivity).getLoggedUser();
		                                user.setStaffType(newStaffType);
		                                user.setCorpId(newCorpId);
		                                user.setCorpName(newCorpNmae);
		                                user.setDepartmentId(newDeptId);
		                                user.setDepartmentName(newDeptName);
		                                mTopDpid = newCorpId;
		                                ((Button) getView().findViewById(R.id.btn_search)).setText("搜索："
		            							+ newCorpNmae);
		                                if(selectedUnits!=null){
											selectedUnits.clear();
										}
										setOrgName(null);
										swipeAdapter.updateList(null);
		                                mTaskHelper.stopAll();
		                                mTaskHelper.removeTaskHelper(new LocalDataMeta[] {
		                						LocalDataMeta.Organizational, LocalDataMeta.Unit,
		                						LocalDataMeta.Employee, LocalDataMeta.B_Position});
		                                initLocalDataMeta();
	                                }
									// Posted whether or not the profile changed, so every
									// successful profile fetch leads to a sync.
									mTaskHelper.postDataSyncTask();
								} else {
									// No data item in the reply: the refresh indicator is closed
									// and no sync is posted.
									mPullRefeshView.onPullDownRefreshComplete();
								}
							}catch (Exception e) {
								mPullRefeshView.onPullDownRefreshComplete();
								mProgressBar.setVisibility(View.GONE);
								break;
							}
							break;
						default:
							mPullRefeshView.onPullDownRefreshComplete();
							break;
						}
						
					}
						
				});
		userInfoTaskHelper.postGetUserInfo(ContextLogonManager.get(mActivity)
				.getLoggedUser().getUid());
	}
	/**
	 * Staff type 1 selects incremental sync; any other value selects full sync with a page size of
	 * 1000 for the employee, position and organizational metas. The unit meta's page size is not
	 * set here, and group accounts keep whatever page sizes the metas already held.
	 */
	private void initLocalDataMeta() {
		int staffType = ContextLogonManager.get(mActivity).getLoggedUser()
				.getStaffType();
		
		if (staffType==1) { //集团帐号为增量同步返值方式
			LocalDataMeta.Organizational.setNewContact(true);
			LocalDataMeta.Unit.setNewContact(true);
			LocalDataMeta.Employee.setNewContact(true);
			LocalDataMeta.B_Position.setNewContact(true);
		} else { //非集团帐号为全量返值方式
			LocalDataMeta.Organizational.setNewContact(false);
			LocalDataMeta.Unit.setNewContact(false);
			LocalDataMeta.Employee.setNewContact(false);
			LocalDataMeta.B_Position.setNewContact(false);
			LocalDataMeta.Employee.setPageSize(1000);
			LocalDataMeta.B_Position.setPageSize(1000);
			LocalDataMeta.Organizational.setPageSize(1000);		
		}
	}
	@Override
	public void onPause() {
		super.onPause();
	}

	private void setSwipeList(final View fragment) {
		mPullRefeshView = (PullRefreshHeaderSwipeListView) fragment
				.findViewById(R.id.organization_swipe_list);
		mPullRefeshView.setPullRefreshEnabled(true);
		swipeListView = mPullRefeshView.getRefreshableView();
		View view = mActivity.getLayoutInflater().inflate(
				R.layout.group_header_item, null);
		// The header row is 32dp, converted to pixels for the list's header height.
		swipeListView.setHeaderView(view, MathUtil.dip2px(mActivity, 32));
		swipeListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		swipeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Object object = swipeAdapter.getItem(position);
						// View type 1 is handled as an employee row and type 0 as a unit row,
						// matching the casts below; other types do nothing.
						int viewType = swipeAdapter.getItemViewType(position);
						if (1 == viewType) {
							ContactDetail
									.handAction(mActivity, (Employee) object);
						} else if (viewType == 0) {
							// After the tapped unit's children are loaded, the current scroll
							// state (first visible position plus the y offset that
							// getChildVisibleRect fills for the first child) is saved. It goes on
							// the current last unit, or in the first-page fields at top level,
							// before the tapped unit is pushed, so back navigation can restore it.
							Unit unit = (Unit) object;
							buildOrgList(unit);
							Rect rect = new Rect();
							View child = swipeListView.getChildAt(0);
							Point point = new Point();
							swipeListView.getChildVisibleRect(
									child, rect, point);
							if (selectedUnits != null
									&& selectedUnits.size() != 0) {
								selectedUnits.get(selectedUnits.size() - 1)
										.setPosition(
												swipeListView
														.getFirstVisiblePosition());
								selectedUnits.get(selectedUnits.size() - 1)
										.setOffset(point.y);
							} else {
								firstPagePosition = swipeListView
										.getFirstVisiblePosition();
								firstPageOffsetY = point.y;
							}
							changeSelectedUnits(unit);
							setOrgName(selectedUnits);
						}
					}
				});

		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// Only employee rows get a swipe menu; its three items are added in the order
				// message, email, phone, which are the indices 0, 1 and 2 that the menu click
				// handler switches on.
				if (1 == menu.getViewType()) {
					SwipeMenuItem chatItem = new SwipeMenuItem(mActivity);					
					chatItem.setBackground(new ColorDrawable(Color.rgb(65, 117,
							5)));
					chatItem.setWidth(MathUtil.dip2px(mActivity, 70));					
					chatItem.setTitle("消息");
					chatItem.setTitleColor(Color.WHITE);
					chatItem.setTitleSize(18);					
					menu.addMenuItem(chatItem);
					
					SwipeMenuItem emailItem = new SwipeMenuItem(mActivity);
					emailItem.setBackground(new ColorDrawable(Color.rgb(65, 117,
							5)));
					emailItem.setWidth(MathUtil.dip2px(mActivity, 70));
					emailItem.setTitle("邮件");
					emailItem.setTitleColor(Color.WHITE);
					emailItem.setTitleSize(18);
					menu.addMenuItem(emailItem);

					SwipeMenuItem callItem = new SwipeMenuItem(mActivity);
					callItem.setBackground(new ColorDrawable(Color.rgb(65, 117,
							5)));
					callItem.setWidth(MathUtil.dip2px(mActivity, 70));
					callItem.setTitle("电话");
					callItem.setTitleColor(Color.WHITE);
					callItem.setTitleSize(18);
					menu.addMenuItem(callItem);
				}
			}
		};
		// set creator
		swipeListView.setMenuCreator(creator);
		swipeListView
				.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
					@Override
					public void onMenuItemClick(int position, SwipeMenu menu,
							int index) {
						Employee item = (Employee) swipeAdapter.getItem(position);
						// Every menu action first records the employee as a recent contact, even
						// when the email action then finds no address.
						ContactDetail.saveToRecentContact(item.getUid(), mActivity);
						switch (index) {
						case 0:
							Intent chatIntent = new Intent(mActivity, ChatActivity.class);
							chatIntent.putExtra("oppositeUid",
									item.getUid());
							chatIntent.putExtra("oppositeName", item.getName());
							chatIntent.putExtra("chatType", ChatType.Chat.getDes());
							mActivity.startActivity(chatIntent);
							break;
						case 1:
							String mEmail = item.getEmail();
							String mName = item.getName();
							String mSubject = "";
							if (StringUtils.hasText(mEmail)) {
								ContactDetail.startEmailAction(mEmail, mName,
										mSubject, mActivity);
							} else {
								Toast.makeText(mActivity, "该联系人没有邮箱",
										Toast.LENGTH_SHORT).show();
							}
							break;
						case 2:
							ContactDetail.startCallAction(
									StringUtils.trim(item.getMobile()),
									mActivity);
							break;
						default:
							break;
						}
					}
				});
		mPullRefeshView
				.setOnRefreshListener(new OnRefreshListener<HeaderSwipeListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<HeaderSwipeListView> refreshView) {
						// A manual pull marks the sync as user-driven so the progress bar and
						// toasts are shown, then goes through the profile check before syncing.
						isAutoSyncContacts = false;
						getUserInfo();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<HeaderSwipeListView> refreshView) {

					}
				});
		setLastUpdateTime();
	}

	/**
	 * 设置上次更新时间
	 */
	private void setLastUpdateTime() {
		// Reloads the employee meta from local storage so the label reflects the employee table's
		// stored update time; when no time is stored, the label shows the "not updated" text.
		LocalMetaDataManager.get(mActivity).restoreMetaData(
				LocalDataMeta.Employee);
		String lastUpdateTime = "未更新";
		if (LocalDataMeta.Employee.getUpdateTime() != null) {
			lastUpdateTime = DateUtils.rebuildTime(LocalDataMeta.Employee.getUpdateTime());
		}  		
		mPullRefeshView.setLastUpdatedLabel(lastUpdateTime);  			
	}
	
	/**
	 * Null pops the last path entry and any unit pushes it. Callers pop only when the path is
	 * non-empty: the back arrow appears only when more than two levels exist.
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
	 * Example: path [A, B, C] becomes [A, B] and B's children are listed, using B's saved scroll;
	 * popping the only entry returns to the company list.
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
	 * Rebuilds the breadcrumb from scratch on each call. An empty or null path hides the bar. One
	 * entry hides the divider. Up to two entries are each shown by name. More than two collapse to
	 * a back arrow plus the last name only.
	 */
	private void setOrgName(List<Unit> units) {
		mSelectedUnitView.removeAllViews();
		if (units == null || units.size() == 0) {
			mTitleView.setVisibility(View.GONE);
			return;
		}
		final int unitSize = units.size();
		mTitleView.setVisibility(View.VISIBLE);
		if (unitSize == 1) {
			mDivierLine.setVisibility(View.GONE);
		} else {
			mDivierLine.setVisibility(View.VISIBLE);
		}
		if (unitSize > 2) {
			// 箭头
			LinearLayout.LayoutParams paramsBack = new LinearLayout.LayoutParams(MathUtil.dip2px(mActivity, 49), MathUtil.dip2px(mActivity, 25));
			paramsBack.leftMargin = MathUtil.dip2px(mActivity, 6);
			paramsBack.rightMargin = MathUtil.dip2px(mActivity, 6);
			paramsBack.gravity = Gravity.CENTER_VERTICAL;
			TextView txtBack = new TextView(mActivity);
			txtBack.setBackgroundResource(R.drawable.arrow_return);
			txtBack.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					back();
				}
			});
			mSelectedUnitView.addView(txtBack, paramsBack);
			// 文字
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			params.weight = 1;
			params.gravity = Gravity.BOTTOM;
			params.bottomMargin = 1;
			Unit lastUnit = units.get(unitSize - 1);
			TextView txtLast = new TextView(mActivity);
			txtLast.setSingleLine();
			txtLast.setText(lastUnit.getcName());
			txtLast.setGravity(Gravity.CENTER);
			txtLast.setTextColor(getResources().getColor(R.color.text_color));
			txtLast.setBackgroundResource(R.drawable.department_bar);
			mSelectedUnitView.addView(txtLast, params);
		} else {
			for (int i = 0; i < unitSize; i++) {
				Unit unit = units.get(i);
				TextView txtUnitName = new TextView(mActivity);
				txtUnitName.setSingleLine();
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				params.weight = 1;
				params.gravity = Gravity.BOTTOM;
				params.bottomMargin = 1;
				txtUnitName.setLayoutParams(params);
				// The second name is shown without the first name's prefix; for example, "Corp"
				// then "Corp Sales" shows " Sales".
				if (i == 1) {
					String unitName1 = units.get(0).getcName();
					String unitName2 = unit.getcName();
					if (unitName2 != null && unitName2.startsWith(unitName1)) {
						unitName2 = unitName2.substring(unitName1.length(),
								unitName2.length());
					}
					txtUnitName.setText(unitName2);
				} else {
					// For the first entry, this fixed dpID replaces the unit name with a fixed
					// label, but only when more than one level is shown.
					if ("43".equals(unit.getDpID()) && unitSize > 1) {
						txtUnitName.setText("示例单位");
					} else {
						txtUnitName.setText(unit.getcName());
					}					
				}
				// The view id is the entry's index. Clicking index 0 of [A, B] keeps subList(0, 1)
				// = [A] and lists A's children.
				txtUnitName.setId(i);
				txtUnitName.setTag(unit);
				txtUnitName.setBackgroundResource(R.drawable.department_bar);
				txtUnitName.setTextColor(getResources().getColor(R.color.text_color));
				txtUnitName.setGravity(Gravity.CENTER);				
				// Only earlier entries are clickable and transparent; the last entry is the
				// current level and keeps the department bar background.
				if (i < units.size() - 1) {
					txtUnitName.setBackgroundColor(0x00000000);
					txtUnitName.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							int id = v.getId();
							selectedUnits = selectedUnits.subList(0, id + 1);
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

	/**
	 * Climbs from dpid through each unit's parent id, pushing every unit found, until it reaches
	 * the company id or an id with no unit; the company unit itself is never added. Entries end up
	 * child-first, so the caller reverses them. Inside the loop, earlier entries whose cName
	 * matches a later entry are removed. With a null company id, nothing is added.
	 */
	private void addUnit(String dpid) {
		if (mTopDpid != null && !mTopDpid.equals(dpid)) {
			Unit unit = mQueryContact.searchUnitByDPID(dpid);
			if (unit != null) {
				final String parent_dpid = unit.getParent_dpid();
				changeSelectedUnits(unit);
				for (int i = 0; i < selectedUnits.size() - 1; i++) {
					Unit temp = selectedUnits.get(i);
					for (int j = i + 1; j < selectedUnits.size(); j++) {
						if (temp.getcName().equals(selectedUnits.get(j).getcName()))
							selectedUnits.remove(i);
					}
				}
				addUnit(parent_dpid);				
			}
		} 
	}

	/**
	 * Runs the queries on a new thread. If the user's department exists, its children are listed
	 * and the breadcrumb is rebuilt on the UI thread; otherwise the company top level is listed.
	 * When addUnit finds nothing to add, the path stays empty or null and the breadcrumb is
	 * hidden.
	 */
	public void FirstshowData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Unit> unitlist = mQueryContact
						.unitToList(ContextLogonManager.get(mActivity)
								.getLoggedUser().getDepartmentId());
				if (unitlist.size() > 0) {
					final Unit unit = unitlist.get(0);
					final String dpid = unit.getDpID();
					List<?> list = mQueryContact.buildUnitAndUser(unit.getDpID());
					showData2(list, unit);
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (selectedUnits != null) {
								selectedUnits.clear();
							}
							addUnit(dpid);
							if (selectedUnits != null) {
								Collections.reverse(selectedUnits);
							}
							setOrgName(selectedUnits);					
	 					}						
					});
				} else {
					buildFirstOrgListSync();
				}					
			}
		}).start();
	}

	/**
	 * Runs the query on whatever thread calls it: the worker thread from FirstshowData, or the UI
	 * thread from button and back handlers; showData2 then moves the update to the UI thread.
	 */
	private void buildFirstOrgListSync() {
		List<?> list = mQueryContact.buildUnitAndUser(mTopDpid);
		showData2(list, null);		
	}
	
	private void buildOrgList(Unit unit) {
		List<?> list = mQueryContact.buildUnitAndUser(unit.getDpID());
		showData2(list, unit);
	}
	
	/**
	 * Always applies on the UI thread. With an existing adapter, a null unit restores the
	 * top-level scroll and any other unit restores the position and offset stored on it. The
	 * scroll is posted to the list so it runs after the new data has been laid out.
	 */
	private void showData2(final List<?> list, final Unit unit) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (swipeAdapter == null) {					
					swipeAdapter = new ContactSwipeListAdapter(mActivity, list);					
					swipeListView.setAdapter(swipeAdapter);					
				} else {
					int tempPostion = 0;
					int tempOffsetY = 0;
					if (unit == null) {
						tempPostion = firstPagePosition;
						tempOffsetY = firstPageOffsetY;
					} else {
						tempPostion = unit.getPosition();
						tempOffsetY = unit.getOffset();
					}					
					swipeAdapter.updateList(list);
					final int postion = tempPostion;
					final int offsetY = tempOffsetY;
					swipeListView.post(new Runnable() {
						@Override
						public void run() {
							swipeListView.setSelectionFromTop(postion, offsetY);
						}
					});
				}
			}
		});
	}

	/**
	 * Handled only while the fragment is visible, and only for the four contact metas. A type's
	 * running flag is set when its task starts and cleared on completion or error; the progress
	 * bar is hidden and the dialog dismissed only when all four flags are clear.
	 */
	protected void onListenDeamonResult(DataDaemonTaskResult result) {
		if (isVisible()) {
			int resultCode = result.getResultCode();
			int completeCount = result.getCompleteCount();
			int serverCount = result.getInitiatedCount();
			if (LocalDataMeta.Unit.equals(result.getMetaData()) || LocalDataMeta.Employee.equals(result.getMetaData()) || LocalDataMeta.Organizational.equals(result.getMetaData()) || LocalDataMeta.B_Position.equals(result.getMetaData())) {
				String updateTime = "更新于" + DateUtils.rebuildTime(new Date()) + "\n";
				String type = "";
				if (LocalDataMeta.Unit.equals(result.getMetaData())){
					type = "部门";
				} else if (LocalDataMeta.Employee.equals(result.getMetaData())){
					type = "人员";
				} else if (LocalDataMeta.Organizational.equals(result.getMetaData())){
					type = "组织";
				} else{
					type = "职位";
				}
				switch (resultCode) {
				case DataDaemonTaskResult.DataSyncTasking:
					if (LocalDataMeta.Unit.equals(result.getMetaData())){
						mUnitDataSyncTasking = true;
					} else if (LocalDataMeta.Employee.equals(result.getMetaData())){
						mEmployeeDataSyncTasking = true;
					} else if (LocalDataMeta.Organizational.equals(result.getMetaData())){
						mOrganizationalSyncTasking = true;
					} else{
						mPositionSyncTasking = true;
					}
					
					if (!isAutoSyncContacts) {
						mProgressBar.setVisibility(View.VISIBLE);//同步组织架构时，显示组织架构的进度条
					}
					break;
				case DataDaemonTaskResult.DataInitiateSynchronized:
					int count = result.getInitiatedFrom();
					// Percentage of records synced so far, for example 250 of 1000 gives 25; this
					// relies on a nonzero initiated count.
					int progress = count * 100 / serverCount;
					contactSycDialog.setMessage(type+"数据同步中 " + count
							+ "/" + serverCount);
					contactSycDialog.setProgress(progress);
					if(!isCanceledShowSycDialog ){
						contactSycDialog.show();
					}				
					
					break;
				case DataDaemonTaskResult.DataIncrementalSynchronized:
					// Each incremental chunk refreshes only the current drilled-in level; the top
					// level is left as it is.
					if (selectedUnits != null && selectedUnits.size() != 0) {
						buildOrgList(selectedUnits.get(selectedUnits.size() - 1));
					}
					Log.d("通讯录", type+"增量同步中");
					break;
				case DataDaemonTaskResult.CompleteSynchronization:
					mPullRefeshView.onPullDownRefreshComplete();
					setLastUpdateTime();
					if (LocalDataMeta.Unit.equals(result.getMetaData())){
						mUnitDataSyncTasking = false;
					} else if (LocalDataMeta.Employee.equals(result.getMetaData())){
						mEmployeeDataSyncTasking = false;
					} else if (LocalDataMeta.Organizational.equals(result.getMetaData())){
						mOrganizationalSyncTasking = false;
					} else{
						mPositionSyncTasking = false;
					}					
					// The counter is incremented just before the check, so the check passes on
					// every completion and each finished type re-stamps the last-sync time used by
					// checkWifi.
					completedown++;
					if(completedown > 0){
						SharedPreferences.Editor editor = IMPreferencesUtil
								.getInstance(mActivity).getPreferences().edit();
						editor.putLong(SAVEDATE_KEY, System.currentTimeMillis());
						editor.commit();
					}
					if (!mEmployeeDataSyncTasking && !mUnitDataSyncTasking && !mOrganizationalSyncTasking && !mPositionSyncTasking) {
						mProgressBar.setVisibility(View.GONE);
						mShowProgress.setVisibility(View.GONE);
						contactSycDialog.dismiss();
						showToast("通讯录同步完成", Toast.LENGTH_SHORT);
					}
					// Refreshes what the user is viewing. With no path, FirstshowData runs again,
					// which also rebuilds the breadcrumb from the user's department.
					if (selectedUnits != null && selectedUnits.size() != 0) {
						buildOrgList(selectedUnits.get(selectedUnits.size() - 1));
					} else {
						FirstshowData();
					}
					break;
				case DataDaemonTaskResult.ErrorSynchronization:
					mPullRefeshView.onPullDownRefreshComplete();
					setLastUpdateTime();
					if (LocalDataMeta.Unit.equals(result.getMetaData())){
						mUnitDataSyncTasking = false;
					} else if (LocalDataMeta.Employee.equals(result.getMetaData())){
						mEmployeeDataSyncTasking = false;
					} else if (LocalDataMeta.Organizational.equals(result.getMetaData())){
						mOrganizationalSyncTasking = false;
					} else{
						mPositionSyncTasking = false;
					}					
					String infoError = String.format("获取" +type+ "数据出错: %s",
							result.getErrorThrowable().getMessage());
					// When some records arrived before the failure, the message states how many
					// were received.
					if (completeCount > 0) {
						infoError = String.format("获取%d条" +type+"数据，但出现错误: %s", completeCount,
								result.getErrorThrowable().getMessage());
					}
					showToast(updateTime + infoError, Toast.LENGTH_SHORT);
					if (!mEmployeeDataSyncTasking && !mUnitDataSyncTasking && !mOrganizationalSyncTasking && !mPositionSyncTasking) {
						mProgressBar.setVisibility(View.GONE);
						mShowProgress.setVisibility(View.GONE);
						contactSycDialog.dismiss();
					}
					break;
				// The first progress report of a type resets the dialog to zero, showing the
				// starting count against the server total.
				case DataDaemonTaskResult.DataInitiateStart:
					int count1 = result.getInitiatedFrom();
					contactSycDialog.setMessage(type+"数据同步中 " + count1
							+ "/" + serverCount);
					contactSycDialog.setProgress(0);
					if(!isCanceledShowSycDialog ){
						contactSycDialog.show();
					}
					break;
				default:
					break;
				}
			} 
		}
	}

	/**
	 * Safe to call from any thread because the toast is posted to the UI thread; nothing is shown
	 * during an automatic sync.
	 */
	protected void showToast(final String text, final int duration) {
		if (!isAutoSyncContacts) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mActivity, text, duration).show();
				}
			});
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Results reach onListenDeamonResult through OrganizationDeamonLoadListener, which was
		// given to the helper in setupView.
		mTaskHelper.listenDataSyncTask();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Auto-sync only on Wi-Fi, and only when a day has passed since the stored time; the default
	 * of 0 means the first run always qualifies. The new time is stored at once, so recreating the
	 * view within the day does not start a second auto-sync.
	 */
	private void checkWifi() {
		if  (NetUtils.isWifiAlive(mActivity)){
			long currDate = System.currentTimeMillis();
			long oldDate = IMPreferencesUtil.getInstance(mActivity)
					.getPreferences().getLong(SAVEDATE_KEY, 0);
			long date = currDate - oldDate;
			if(date >= oneDay){
				isAutoSyncContacts = true;
				getUserInfo();				
				SharedPreferences.Editor editor = IMPreferencesUtil
						.getInstance(mActivity).getPreferences().edit();
				editor.putLong(SAVEDATE_KEY, currDate);
				editor.commit();
			}
		}
	}

	/**
	 * Horizontal percentage bar; the number format is cleared so the count appears only in the
	 * message text set by the result handler.
	 */
	private void setupDialog(){
		contactSycDialog = new ProgressDialog(mActivity);
		contactSycDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		contactSycDialog.setTitle("通讯录初始化中");
		contactSycDialog.setIndeterminate(false);
	    contactSycDialog.setProgressNumberFormat(null);	  
	}
	
	
	/**
	 * Forwards every sync result from the task helper to the fragment's handler.
	 */
	protected class OrganizationDeamonLoadListener implements
			DataDaemonTaskListener {
		@Override
		public void onResult(DataDaemonTaskResult result) {
			onListenDeamonResult(result);
		}
	}

}
