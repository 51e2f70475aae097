/*
 * Shows a drill-down browser of project teams, where each level lists its sub-teams and a paged
 * list of members. Two async tasks fetch that data, and their listeners store results in caches
 * keyed by team id. loadData is the entry point for every navigation: it cancels pending tasks,
 * then serves each half from its cache or posts a request. setLoadDataComplete feeds the caches
 * into the adapter only once both running flags are false. mTeamList holds the path of opened team
 * ids and drives the breadcrumb bar and the back key.
 */
package com.ixmelor.smartfront.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.utils.DateUtils;
import com.ixmelor.android.utils.MathUtil;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.QueryContact;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.contact.adapter.ProjectTeamAdapter;
import com.ixmelor.smartfront.deamon.OAAsyncTask;
import com.ixmelor.smartfront.deamon.OADeamonTaskListener;
import com.ixmelor.smartfront.deamon.OADeamonTaskResult;
import com.ixmelor.smartfront.view.pullrefreshview.PullRefreshHeaderSwipeListView;
import com.ixmelor.smartfront.view.pullrefreshview.PullToRefreshBase;
import com.ixmelor.smartfront.view.pullrefreshview.PullToRefreshBase.OnRefreshListener;
import com.ixmelor.smartfront.view.swipelistview.HeaderSwipeListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectTeamActivity extends MySecurityInterceptActivity {
	/**
	 * Page size sent with every member request; it also divides the cached member count to derive
	 * the next page number.
	 */
	public static final int PAGESIZE = 20;
	/**
	 * Id of the root level: no member request is sent for it, the footer is removed when it loads,
	 * and it is never pushed onto mTeamList.
	 */
	private String mTopTeamId = "-1";
	/**
	 * Each listener clears its own flag, and setLoadDataComplete refreshes the list only when both
	 * are false, so with both tasks posted the first result alone does not update the screen.
	 */
	private boolean isProjectTeamTaskRunning = false;
	private boolean isTeamMemberTaskRunning = false;
	private PullRefreshHeaderSwipeListView mPullView;
	private ListView mListView;
	private ProgressBar mProgressBar;

	private ProjectTeamAdapter mAdapter;

	private OAAsyncTask mTeamAsyncTask;
	private OAAsyncTask mTeamMemberAsyncTask;
	private String mUid;
	/**
	 * Member page number read by postTeamMemberAsyncTask; set to 1 for a fresh team or pull-down,
	 * and recomputed from the cache before loading more.
	 */
	private int mPageId = 1;
	/**
	 * Opened team ids below the root; the last entry is the team on screen, or the root when
	 * empty.
	 */
	private List<String> mTeamList = new ArrayList<String>();
	/**
	 * Sub-team lists per team id; once filled, loadProjectTeamData reads them instead of
	 * requesting, and only a pull-down refetches.
	 */
	private Map<String, List<ProjectTeam>> projectTeamMap = new HashMap<String, List<ProjectTeam>>();
	/**
	 * Member pages per team id; pull-up pages are appended to the stored page.
	 */
	private Map<String, TeamMemberPage> teamMemberMap = new HashMap<String, TeamMemberPage>();

	private LinearLayout mSelectedUnitView;
	private View mFirstPageBtn;
	private View mDivierLine;

	/**
	 * ProjectTeam objects tapped by the user, keyed by id, so setOrgName can show the names on the
	 * path.
	 */
	private Map<String, ProjectTeam> selectedTeam = new HashMap<String, ProjectTeam>();
	/**
	 * Define footer view
	 */
	View mFooterView;
	private static int REFRESHTYPE_PULL_UP = 1;
	private static int REFRESHTYPE_PULL_DOWN = 2;
	/**
	 * Pull-up appends an incoming member page to the cached one, while pull-down replaces it.
	 */
	private int refreshType = REFRESHTYPE_PULL_UP;
	private View mTitleView;

	private OADeamonTaskListener projectTeamListener = new OADeamonTaskListener() {
		@Override
		public void onResult(OADeamonTaskResult result) {
			// Results arriving after the activity started finishing are dropped.
			if (!isFinishing()) {
				isProjectTeamTaskRunning = false;
				int resultCode = result.getResultCode();
				String teamId = result.getId();
				if (resultCode == OADeamonTaskResult.TaskComplete) {
					List<ProjectTeam> projectTeams = (List<ProjectTeam>)result.getResult();

					projectTeamMap.put(teamId, projectTeams);
				} else if (resultCode == OADeamonTaskResult.TaskError) {
					Toast.makeText(ProjectTeamActivity.this, result.getE().getMessage(), Toast.LENGTH_SHORT)
					.show();
				}
				// Also reached on error so the spinner is hidden; the adapter then gets whatever
				// the cache holds for that id.
				setLoadDataComplete(teamId);
			}
		}
	};

	/**
	 * Merges or stores a member page, keeps the footer only while the page reports more data, then
	 * tries to finish the load.
	 */
	private OADeamonTaskListener teamMemberListener = new OADeamonTaskListener() {
		@Override
		public void onResult(OADeamonTaskResult result) {
			if (!isFinishing()) {
				String teamId;
				isTeamMemberTaskRunning = false;
				int resultCode = result.getResultCode();
				teamId = result.getId();
				if (resultCode == OADeamonTaskResult.TaskComplete) {
					TeamMemberPage page = (TeamMemberPage) result.getResult();
					List<TeamMember> teamMembers = page.getTeamMembers();

					// A page without a member list is treated as empty so addTeamMembers always
					// gets a list.
					if(teamMembers == null) {
						teamMembers = new ArrayList<TeamMember>();
					}

					// Example: with 20 members cached and a pull-up, the next 20 are appended and
					// the total updated; a pull-down or a first load stores the new page instead.
					if (teamMemberMap.containsKey(teamId) && refreshType == REFRESHTYPE_PULL_UP) {
						teamMemberMap.get(teamId).addTeamMembers(teamMembers);
						teamMemberMap.get(teamId).setTotalCount(page.getTotalCount());
					} else {
						teamMemberMap.put(teamId, page);
					}

					// Removing first keeps the footer from being added twice; it returns only when
					// more pages remain, with its spinner hidden until tapped.
					mListView.removeFooterView(mFooterView);

					if(teamMemberMap.get(teamId).hasMoreData()) {
						mListView.addFooterView(mFooterView);

						FooterViewHolder holder = (FooterViewHolder) mFooterView.getTag();
						holder.progressBar.setVisibility(View.GONE);
					}
				} else if (resultCode == OADeamonTaskResult.TaskError) {
					Toast.makeText(ProjectTeamActivity.this, result.getE().getMessage(), Toast.LENGTH_SHORT)
					.show();

					// On error the spinner stops but the footer stays, so it can be tapped again.
					FooterViewHolder holder = (FooterViewHolder) mFooterView.getTag();
					holder.progressBar.setVisibility(View.GONE);
				}
				setLoadDataComplete(teamId);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.project_team_activity);

		// This user id is sent with every sub-team request.
		mUid = ContextLogonManager.get(this).getLoggedUser().getUid();
		mPullView = (PullRefreshHeaderSwipeListView) findViewById(R.id.pull_view);
		mListView = mPullView.getRefreshableView();

		//关闭ListView顶部和底部阴影
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		//添加mFooterView
		mListView.addFooterView(getFooterView());

		//关闭ListView顶部和底部阴影
		mListView.setFadingEdgeLength(0);
		//开启下拉刷新
		mPullView.setPullRefreshEnabled(true);
		mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
		mSelectedUnitView = (LinearLayout) findViewById(R.id.txt_org_all);
		mFirstPageBtn = findViewById(R.id.btn_org_back);
		mDivierLine = findViewById(R.id.divider_line);


		mTitleView = (LinearLayout) findViewById(R.id.org_position_info);
		mAdapter = new ProjectTeamAdapter(this);
		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.btn_search).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SearchTeammemberActivity.handAction(ProjectTeamActivity.this);
			}
		});

		mListView.setAdapter(mAdapter);
		// Loads the root level before any list interaction.
		loadData(mTopTeamId);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping the footer requests the next member page of the team on screen.
				if(view == mFooterView) {
					refreshType = REFRESHTYPE_PULL_UP;

					String teamId = mTopTeamId;
					int size = mTeamList.size();
					if(size > 0) {
						teamId = mTeamList.get(size - 1);
					}
					// With the path still empty, the team being opened adds itself when its load ends.
					if (mTopTeamId.equals(teamId)) {
						return;
					}


					// Next page from the cached count: 40 members with PAGESIZE 20 gives 40 / 20 +
					// 1 = 3, and 25 members gives 2; with no cache entry the counter just
					// advances.
					if (teamMemberMap.containsKey(teamId)) {
						List<TeamMember> teamMembers = teamMemberMap.get(teamId).getTeamMembers();

						if(teamMembers == null) {
							mPageId = 0;
						} else {
							mPageId = teamMembers.size() / PAGESIZE + 1;
						}
					} else {
						mPageId++;

					}

					// Only the sub-team flag is reset here; postTeamMemberAsyncTask sets the
					// member flag again.
					if(mTeamAsyncTask != null && !mTeamAsyncTask.isCancelled()) {
						mTeamAsyncTask.cancel(true);
						isProjectTeamTaskRunning = false;
					}

					if(mTeamMemberAsyncTask != null && !mTeamMemberAsyncTask.isCancelled()) {
						mTeamMemberAsyncTask.cancel(true);
					}

					postTeamMemberAsyncTask(teamId);

					FooterViewHolder holder = (FooterViewHolder) mFooterView.getTag();
					// The footer spinner shows until the member listener hides it.
					holder.progressBar.setVisibility(View.VISIBLE);
				} else {
					// The adapter reports type 0 for sub-team rows and 1 for member rows.
					int viewType = mAdapter.getItemViewType(position);
					Object object = mAdapter.getItem(position);
					if (viewType == 0) {
						ProjectTeam projectTeam = (ProjectTeam) object;
						String teamId = projectTeam.getTeam_id();
						loadData(teamId);
						// Recorded so the breadcrumb can show this team's name.
						selectedTeam.put(teamId, projectTeam);
					} else if (viewType == 1) {
						TeamMember teamMember = (TeamMember) object;

						String uid = teamMember.getUser_id();

						// Looks the member up in the local contact database by user id.
						Employee employee = QueryContact.getInstance(AgentDataDbHelper.get(ProjectTeamActivity.this)).getEmployeeByUid(uid);

						// A member not found locally opens as a bare Employee carrying only the
						// uid, flagged as not a colleague.
						if(employee == null) {
							//非我的同事
							employee = new Employee();
							employee.setUid(uid);
							employee.isWorkFriend = false;

						}
						ContactDetail.handAction(ProjectTeamActivity.this, employee, false, false);
					}

				}
			}
		});

		// Pull-down refetches both halves of the current team from page 1, replacing cached data
		// when results arrive.
		mPullView.setOnRefreshListener(new OnRefreshListener<HeaderSwipeListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<HeaderSwipeListView> refreshView) {

				refreshType = REFRESHTYPE_PULL_DOWN;
				String teamId = mTopTeamId;
				if (mTeamList.size() > 0)
					teamId = mTeamList.get(mTeamList.size() - 1);
				cancelTask();
				postTeamAsyncTask(teamId);
				//下拉刷新从第一页开始加载数据
				mPageId = 1;

				// mPageId is reset before this call because only the member request reads it.
				postTeamMemberAsyncTask(teamId);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<HeaderSwipeListView> refreshView) {
				//上拉刷新

				refreshType = REFRESHTYPE_PULL_UP;

				int size = mTeamList.size();
				String teamId = mTeamList.get(size - 1);
				if (teamMemberMap.containsKey(teamId)) {
					List<TeamMember> teamMembers = teamMemberMap.get(teamId).getTeamMembers();

					if(teamMembers == null) {
						mPageId = 0;
					} else {
						mPageId = teamMembers.size() / PAGESIZE + 1;
					}
				} else {
					mPageId++;

				}

				cancelTask();
				postTeamMemberAsyncTask(mTeamList.get(size - 1));
			}
		});


		// Clears the whole path and returns to the root level.
		mFirstPageBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mTeamList.clear();
				setOrgName();
				loadData(mTopTeamId);
			}
		});

	}

	//取消没有执行完成task
	private void cancelTask() {
		// Cancels any posted task and clears both flags, so a later load starts with no request
		// marked as running.
		if(mTeamAsyncTask != null && !mTeamAsyncTask.isCancelled()) {
			mTeamAsyncTask.cancel(true);
		}

		if(mTeamMemberAsyncTask != null && !mTeamMemberAsyncTask.isCancelled()) {
			mTeamMemberAsyncTask.cancel(true);
		}

		isProjectTeamTaskRunning = false;
		isTeamMemberTaskRunning = false;
	}

	/**
	 * Cancels pending tasks, loads both halves of teamId from cache or network, then rebuilds the
	 * breadcrumb.
	 */
	private void loadData(String teamId) {
		// The root level has no members, so it never shows the footer.
		if(mTopTeamId.equals(teamId)) {
			mListView.removeFooterView(mFooterView);
		}
		//取消没有完成的task
		cancelTask();
		loadProjectTeamData(teamId);
		loadTeamMemberData(teamId);
		// Ends any pull-down animation here, since a fully cached load posts no task whose result
		// would end it.
		mPullView.onPullDownRefreshComplete();
		setOrgName();
	}

	private void loadProjectTeamData(String teamId) {
			if (projectTeamMap.containsKey(teamId)) {
				// A cached team joins the path here, since no sub-team result will arrive to add
				// it.
				if (!mTeamList.contains(teamId) && !teamId.equals(mTopTeamId))
					mTeamList.add(teamId);

				mAdapter.setProjectTeamData(teamId, projectTeamMap.get(teamId));
			} else {
				postTeamAsyncTask(teamId);
			}
	}


	/**
	 * Shows cached members and the footer when more pages remain; otherwise requests page 1.
	 */
	private void loadTeamMemberData(String teamId) {
		if (teamMemberMap.containsKey(teamId)) {
			List<TeamMember> teamMembers = teamMemberMap.get(teamId).getTeamMembers();
			mAdapter.setTeamMember(teamId, teamMembers);
			mListView.removeFooterView(mFooterView);
			if(teamMemberMap.get(teamId).hasMoreData()){
				mListView.addFooterView(mFooterView);
				FooterViewHolder holder = (FooterViewHolder) mFooterView.getTag();
				holder.progressBar.setVisibility(View.GONE);
			}
		} else {
			mPageId = 1;
			postTeamMemberAsyncTask(teamId);
		}
	}

	/**
	 * While this request is out the main spinner shows and pull-up loading is disabled.
	 */
	private void postTeamAsyncTask(String teamId) {
		mTeamAsyncTask = OAAsyncTask.PostGetProjectTeam(this, projectTeamListener, teamId, mUid);
		isProjectTeamTaskRunning = true;
		mProgressBar.setVisibility(View.VISIBLE);
		//当请求数据的时候不允许用户上拉加载
    	mPullView.setPullLoadEnabled(false);
	}

	private void postTeamMemberAsyncTask(String teamId) {
		// The root has no members, so nothing is posted and the member flag is left unchanged.
		if (!mTopTeamId.equals(teamId)) {
			mTeamMemberAsyncTask = OAAsyncTask.PostGetTeamMember(this, teamMemberListener, teamId, String.valueOf(mPageId), String.valueOf(PAGESIZE));
			isTeamMemberTaskRunning = true;
		}
	}

	/**
	 * Runs after each task result but acts only when neither task is running: it adds a newly
	 * opened team to the path, hides the spinner, feeds both caches into the adapter and stamps
	 * the pull header with the current time.
	 */
	private void setLoadDataComplete(String teamId) {
		if (!isProjectTeamTaskRunning && !isTeamMemberTaskRunning) {
			if (!mTeamList.contains(teamId) && !teamId.equals(mTopTeamId)) {
				mTeamList.add(teamId);
				setOrgName();
			}
			mProgressBar.setVisibility(View.GONE);
			mPullView.onPullDownRefreshComplete();
			mAdapter.setProjectTeamData(teamId, projectTeamMap.get(teamId));
			TeamMemberPage page = teamMemberMap.get(teamId);
			// No member page is cached for the root, so the member update is skipped there.
			if(page != null){
				mAdapter.setTeamMember(teamId, page.getTeamMembers());
			}
			String text = DateUtils.rebuildTime(new Date());
			mPullView.setLastUpdatedLabel(text);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back climbs one level while the path is non-empty; at the root the key gets default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && canBack()) {
			goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private boolean canBack() {
		return mTeamList.size() > 0;
	}

	/**
	 * Drops the team on screen, then pops its parent too, because loading the parent adds it back.
	 * Example: path [A, B, C] becomes [A], and loading B restores [A, B].
	 */
	private void goBack() {
		//当前部门ID
		mTeamList.remove(mTeamList.size() - 1);

		String teamId = mTopTeamId;
		if (mTeamList.size() > 0)
			teamId = mTeamList.remove(mTeamList.size() - 1);
		loadData(teamId);
	}


	/**
	 * Opens this screen from any context.
	 */
	public static void handAction(Context context) {
		Intent intent = new Intent(context, ProjectTeamActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Rebuilds the breadcrumb from mTeamList with names from selectedTeam. It is hidden for an
	 * empty path. One or two levels show each name, with earlier ones clickable. Deeper paths show
	 * a back arrow and only the last team's name.
	 */
	private void setOrgName() {
		mSelectedUnitView.removeAllViews();
		if (mTeamList == null || mTeamList.size() == 0) {
			mTitleView.setVisibility(View.GONE);
		} else {
			int unitSize = mTeamList.size();
			mTitleView.setVisibility(View.VISIBLE);
			// The divider is hidden when only one level is shown.
			if (unitSize == 1)
				mDivierLine.setVisibility(View.GONE);
			else
				mDivierLine.setVisibility(View.VISIBLE);

			if (unitSize > 2) {
				// Sizes are given in dp and converted to pixels.
				LayoutParams paramsBack = new LayoutParams(MathUtil.dip2px(this, 49f), MathUtil.dip2px(this, 25f));
				paramsBack.leftMargin = MathUtil.dip2px(this, 6f);
				paramsBack.rightMargin = MathUtil.dip2px(this, 6f);
				paramsBack.gravity = Gravity.CENTER_VERTICAL;
				TextView txtBack = new TextView(this);
				txtBack.setBackgroundResource(R.drawable.arrow_return);
				txtBack.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						goBack();
					}
				});
				mSelectedUnitView.addView(txtBack, paramsBack);

				LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.weight = 1;
				params.gravity = Gravity.BOTTOM;

				params.bottomMargin = 1;
				String lastTeamId = mTeamList.get(unitSize - 1);
				ProjectTeam projectTeam = selectedTeam.get(lastTeamId);
				TextView txtLast = new TextView(this);
				txtLast.setSingleLine();
				txtLast.setText(projectTeam.getTeam_name());
				txtLast.setGravity(Gravity.CENTER);
				txtLast.setTextColor(getResources().getColor(R.color.text_color));
				txtLast.setBackgroundResource(R.drawable.department_bar);
				mSelectedUnitView.addView(txtLast, params);
			} else {
				for (int i = 0; i < unitSize; i++) {
					String teamId = mTeamList.get(i);
					ProjectTeam projectTeam = selectedTeam.get(teamId);
					TextView txtUnitName = new TextView(this);
					txtUnitName.setSingleLine();
					LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.weight = 1;
					params.gravity = Gravity.BOTTOM;
					params.bottomMargin = 1;
					txtUnitName.setLayoutParams(params);
					txtUnitName.setText(projectTeam.getTeam_name());
					// The view id is the team's index in the path; the click handler cuts the path
					// at that index.
					txtUnitName.setId(i);
					txtUnitName.setTag(projectTeam);
					txtUnitName.setBackgroundResource(R.drawable.department_bar);
					txtUnitName.setTextColor(getResources().getColor(R.color.text_color));
					txtUnitName.setGravity(Gravity.CENTER);
					// Every name except the last, which is the team on screen, can be tapped.
					if (i < mTeamList.size() - 1) {
						// 点中间部门，切换到该部门
						txtUnitName.setBackgroundColor(0);
						txtUnitName.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								int id = v.getId();
								// Example: with path [A, B] and A tapped, id 0 keeps [A], and
								// loadData(A) finds A already on the path and adds no duplicate.
								mTeamList = mTeamList.subList(0, id + 1);
								ProjectTeam projectTeam = (ProjectTeam) v.getTag();
								loadData(projectTeam.getTeam_id());
							}
						});
					}
					mSelectedUnitView.addView(txtUnitName);
				}
			}

		}

		// Forces the pull view to lay out and redraw after the breadcrumb changes.
		mPullView.requestLayout();
		mPullView.invalidate();
	}


	/**
	 *  Get table footer view
	 *
	 *  @return the footer view, created on first call
	 */
	protected View getFooterView() {
		// Inflated without attaching, so the same view can be added and removed as a footer
		// repeatedly; the listeners read the holder from its tag to toggle the spinner.
		if (null == mFooterView) {
			mFooterView = getLayoutInflater().inflate(R.layout.listview_footer_view, mListView, false);

			FooterViewHolder holder = new FooterViewHolder();
			holder.progressBar = (ProgressBar) mFooterView.findViewById(R.id.footer_list_progress);
			holder.textView = (TextView) mFooterView.findViewById(R.id.footer__text);

			mFooterView.setTag(holder);
		}

		return mFooterView;
	}

	/**
	 * Table footer view holder
	 *
	 */
	private class FooterViewHolder {
		/**
		 * Footer views found once at inflate time and kept in the footer's tag.
		 */
		ProgressBar progressBar;
		TextView textView;
	}
}
