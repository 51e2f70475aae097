/*
 * Lets the user walk a work item's process branches one level at a time. For each level it fetches
 * the branch choices through a daemon task helper and shows them as up to two single-choice radio
 * groups. On Next it either loads a deeper level, asks for confirmation and commits, or hands off
 * to participant selection. The chosen branch ids are kept as a colon-joined path in mBranchId,
 * which tags each request. mShownBranchId remembers the level on screen, so an offline or failed
 * request can roll the path back.
 */
package com.ixmelor.smartfront.oa;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.utils.DbUtils;
import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.deamon.Branches;
import com.ixmelor.smartfront.deamon.OAAsyncTask;
import com.ixmelor.smartfront.deamon.OADataDaemonTaskHelper;
import com.ixmelor.smartfront.deamon.OADeamonTaskListener;
import com.ixmelor.smartfront.deamon.OADeamonTaskResult;
import com.ixmelor.smartfront.oa.workitem.WorkItemActivity;
import com.ixmelor.smartfront.view.TopBar;

import java.util.List;

public class OANextBranches extends MySecurityInterceptActivity implements
		View.OnClickListener {

	/**
	 * Intent extra keys; handAction writes the same values for from and workitemid as literals, so
	 * the two must stay in step.
	 */
	public static final String FROM = "from";
	public static final String WORKITEMID = "workitemid";
	public static final String TITLE = "oa_title";

	private String from;
	private String workItemId;
	private String mTitle;

	private View mNetworkSetting;
	private View mRefresh;
	private ProgressBar mProgressBar;

	/**
	 * Both flags default to true when the extras are absent; participant gates enabling Next,
	 * commit gates the commit request.
	 */
	private boolean participant = true;
	private boolean commit = true;

	private Button mNextBtn;
	private Button mLastBtn;

	private RadioGroup mRadioGroup;
	private RadioGroup mRadioGroup1;
	private TextView mBranchName0;
	private TextView mBranchName1;
	private View mLine;

	/**
	 * Colon-joined path of chosen branch ids, null at the root; choosing "a" then "b" gives "a:b".
	 */
	private String mBranchId = null;
	/** Path of the level whose list is currently shown. */
	private String mShownBranchId = null;
	private OADataDaemonTaskHelper taskHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oa_branch_patcipant);
		Intent intent = getIntent();
		if (intent != null) {
			from = intent.getStringExtra(FROM);
			workItemId = intent.getStringExtra(WORKITEMID);
			mTitle = intent.getStringExtra(TITLE);
			participant = intent.getBooleanExtra("getparticipants", true);
			commit = intent.getBooleanExtra("commitworkitem", true);
		}

		mNetworkSetting = findViewById(R.id.oa_setting);
		mRefresh = findViewById(R.id.oa_refresh);
		mNetworkSetting.setOnClickListener(this);
		mRefresh.setOnClickListener(this);

		TextView oaTitle = (TextView) findViewById(R.id.oa_title);
		oaTitle.getPaint().setFakeBoldText(true);
		oaTitle.setText(mTitle);
		mNextBtn = (Button) findViewById(R.id.oa_next);
		mNextBtn.setVisibility(View.VISIBLE);
		mNextBtn.setOnClickListener(this);
		mLastBtn = (Button) findViewById(R.id.oa_last);
		mLastBtn.setOnClickListener(this);

		TopBar topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setPageTitle("流程分支");
		topBar.setTopBarListener(new TopBar.TopBarListener() {
			public void onPageHelpClick() {
			}

			public void onPageBackClick() {
				WorkItemActivity.closeWorkitemRunningActivities();
				overridePendingTransition(android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
			}
		});

		mBranchName0 = (TextView) findViewById(R.id.title);
		mBranchName1 = (TextView) findViewById(R.id.title1);
		mLine = findViewById(R.id.line);
		mRadioGroup1 = (RadioGroup) findViewById(R.id.radiogroup1);
		mRadioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		mRadioGroup.setVisibility(View.VISIBLE);
		mProgressBar = ((ProgressBar) findViewById(R.id.oa_progress));
		// Every fetch result comes back through onDeamonResult, which filters out responses that
		// no longer match the screen.
		taskHelper = new OADataDaemonTaskHelper(this,
				new OADeamonTaskListener() {
					@Override
					public void onResult(OADeamonTaskResult result) {
						onDeamonResult(result);
					}
				});
		// Next stays disabled until a result with branches arrives.
		mNextBtn.setEnabled(false);
		postTask();
		// Registers in the shared list of running work-item activities; onDestroy removes it, so
		// each add is paired with a remove.
		OASinglePageActivity.WORKITEM_RUNNING_ACTIVITIES.add(this);
	}

	protected void onDestroy() {
		super.onDestroy();
		OASinglePageActivity.WORKITEM_RUNNING_ACTIVITIES.remove(this);
	}

	/**
	 * Sends a request for the current path. When offline it resets mBranchId to the shown level,
	 * because next() appends the chosen id before calling here and the path would otherwise point
	 * at a level never loaded.
	 */
	protected void postTask() {
		if (isNetworkConnected()) { // 有网络
			mRefresh.setVisibility(View.GONE);
			mNetworkSetting.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
			// The root is requested as "000"; onDeamonResult expects the same value back when the
			// path is empty.
			String nullId = "000";
			if (StringUtils.hasText(mBranchId))
				nullId = mBranchId;
			taskHelper.postGetNextBranch(from, workItemId, nullId);
			mNextBtn.setEnabled(false);
		} else {
			mBranchId = mShownBranchId;
			mRefresh.setVisibility(View.VISIBLE);
			mNetworkSetting.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
		}
	}

	private void onDeamonResult(OADeamonTaskResult result) {
		if (isFinishing())
			return;
		// Drops a result for another work item.
		if (!workItemId.equals(result.getId()))
			return;
		// Drops a stale result for a path other than the current one. For example, if the user
		// goes back from "a:b" to "a" before the "a:b" response arrives, that response is ignored.
		if (!StringUtils.hasText(mBranchId)) {
			if (!"000".equals(result.getId2()))
				return;
		} else {
			if (!mBranchId.equals(result.getId2()))
				return;
		}
		mProgressBar.setVisibility(View.GONE);
		switch (result.getResultCode()) {
		case OADeamonTaskResult.TaskComplete: {
			mShownBranchId = mBranchId;
			// Listeners are detached first so clearing and removing buttons does not trigger the
			// cross-clearing handlers during the rebuild.
			mRadioGroup.setOnCheckedChangeListener(null);
			mRadioGroup1.setOnCheckedChangeListener(null);
			mRadioGroup.clearCheck();
			mRadioGroup1.clearCheck();
			mRadioGroup.removeAllViews();
			mRadioGroup1.removeAllViews();

			@SuppressWarnings("unchecked")
			List<Branches> branchesList = (List<Branches>) result.getResult();

			if (null == branchesList) {
				break;
			}

			// Only the first two entries of the list are displayed; any further entries are
			// ignored.
			int len = branchesList.size();

			if (len > 0) {
				Branches branches = branchesList.get(0);
				// A null first entry leaves both groups empty and Next disabled.
				if (null == branches) {
					break;
				}
				String name = branches.getName();

				if (!StringUtils.hasText(name)) {
					name = "流程分支选择";
				}
				mBranchName0.setText(name + "(单选)");
				List<Branches.Branche> brancheList = branches.getBrancheList();

				for (int n = 0; n < brancheList.size(); n++) {
					RadioButton radioButton = new RadioButton(this);
					// The first option of the first group is preselected, so Next works without a
					// tap.
					if (n == 0)
						radioButton.setChecked(true);
					// Ids are the indexes 0..n-1 in both groups; each lookup searches only its own
					// group, so the repeated ids do not collide.
					radioButton.setId(n);
					Branches.Branche item = brancheList.get(n);
					radioButton.setButtonDrawable(R.drawable.checkbox_background);
					radioButton.setText(item.getName());
					// The tag carries {branch id, ifend}, which next() reads to decide where to
					// go.
					radioButton.setTag(new String[] { item.getId(),
							item.getIfend() });
					mRadioGroup.addView(radioButton);
				}

				mRadioGroup
						.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(RadioGroup group,
									int checkedId) {
								System.out.println("checked id 0:" + checkedId);
								RadioButton rb = (RadioButton) group
										.findViewById(checkedId);

								// clearCheck reports -1, so this guard stops the two groups from
								// endlessly clearing each other.
								if (checkedId == -1 || rb == null
										|| !rb.isChecked()) {
									return;
								}

								// Checking in one group clears the other, keeping at most one
								// selection across both.
								mRadioGroup1.clearCheck();
							}
						});
			}

			if (len > 1) {
				mRadioGroup1.setVisibility(View.VISIBLE);
				mBranchName1.setVisibility(View.VISIBLE);
				mLine.setVisibility(View.VISIBLE);
				Branches branches = branchesList.get(1);
				// A null second entry breaks out before Next is enabled, so Next stays disabled
				// even with the first group filled.
				if (null == branches) {
					break;
				}
				String name = branches.getName();

				if (!StringUtils.hasText(name)) {
					name = "流程分支选择";
				}
				mBranchName1.setText(name + "(单选)");
				List<Branches.Branche> brancheList = branches.getBrancheList();

				for (int n = 0; n < brancheList.size(); n++) {
					RadioButton radioButton = new RadioButton(this);
					radioButton.setId(n);
					Branches.Branche item = brancheList.get(n);
					radioButton.setButtonDrawable(R.drawable.checkbox_background);
					radioButton.setText(item.getName());
					radioButton.setTag(new String[] { item.getId(),
							item.getIfend() });
					mRadioGroup1.addView(radioButton);
				}

				mRadioGroup1
						.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(RadioGroup group,
									int checkedId) {
								RadioButton rb = (RadioButton) group
										.findViewById(checkedId);

								if (checkedId == -1 || rb == null
										|| !rb.isChecked()) {
									return;
								}
								mRadioGroup.clearCheck();

							}
						});

			} else {
				mRadioGroup1.setVisibility(View.GONE);
				mBranchName1.setVisibility(View.GONE);
				mLine.setVisibility(View.GONE);
				mRadioGroup1.removeAllViews();
			}

			// Next is enabled only when participant selection is allowed.
			if ((branchesList.size() > 0) && participant) {

				mNextBtn.setEnabled(true);
			}
		}
			break;
		case OADeamonTaskResult.TaskError: {
			mRefresh.setVisibility(View.VISIBLE);
			if (!NetUtils.isNetworkAlive(this)) {
				mNetworkSetting.setVisibility(View.VISIBLE);
			}
			// Restores the path of the level still shown, whether the failed request went
			// deeper or back up.
			mBranchId = mShownBranchId;
			// The toast shows the exception message the failed task carried.
			Toast.makeText(this, result.getE().getMessage(), Toast.LENGTH_SHORT)
					.show();
		}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.oa_refresh: {
			postTask();
			break;
		}
		case R.id.oa_setting: {
			NetUtils.launchNetworkSetup(OANextBranches.this);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		}
		case R.id.oa_last: {
			// At the root this closes the screen; otherwise it drops the last id (e.g. "a:b"
			// becomes "a") and reloads that level.
			if (!StringUtils.hasText(mBranchId)) {
				finish();
				overridePendingTransition(android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
			} else {
				trimBranchId();
				postTask();
			}
			break;
		}
		case R.id.oa_next: {
			next();
			break;
		}
		}

	}

	@Override
	public void onBackPressed() {
		// Back works like the Last button: it leaves at the root, otherwise it moves up one level.
		if (!StringUtils.hasText(mBranchId)) {
			super.onBackPressed();
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		} else {
			trimBranchId();
			postTask();
		}
	}

	/**
	 * Appends the id to the path and returns the new path, e.g. null plus "x" gives "x", and "x"
	 * plus "y" gives "x:y".
	 */
	private String appendBranchId(String id) {
		if (StringUtils.hasText(mBranchId)) {
			mBranchId += ":" + id;
		} else {
			mBranchId = id;
		}
		return mBranchId;
	}

	/**
	 * Removes the last segment, e.g. "x:y" becomes "x" and "x" becomes null; a null path stays
	 * null.
	 */
	private void trimBranchId() {
		if (null != mBranchId) {
			if (mBranchId.lastIndexOf(":") != -1) {
				mBranchId = mBranchId.substring(0,
						mBranchId.lastIndexOf(":"));
			} else {
				mBranchId = null;
			}
		}
	}

	/**
	 * A selection in the first group takes precedence; the second group is consulted only when the
	 * first has nothing checked.
	 */
	protected void next() {
		if (!isNetworkConnected()) {
			return;
		}
		RadioButton rb = null;

		if (mRadioGroup.getChildCount() > 0
				&& mRadioGroup.getCheckedRadioButtonId() != -1) {
			rb = (RadioButton) mRadioGroup.findViewById(mRadioGroup
					.getCheckedRadioButtonId());

		} else if (mRadioGroup1.getChildCount() > 0
				&& mRadioGroup1.getCheckedRadioButtonId() != -1) {
			rb = (RadioButton) mRadioGroup1.findViewById(mRadioGroup1
					.getCheckedRadioButtonId());
		}

		if (null != rb) {
			String[] stringArray = (String[]) rb.getTag();

			if (null != stringArray && stringArray.length > 1) {
				final String branchId = stringArray[0];
				final String ifend = stringArray[1];
				final String title = rb.getText().toString();
				// The path is extended before branching. "nextto" keeps it so the reload asks for
				// the deeper level. The other two cases trim it back because this screen stays on
				// the current level.
				String nullTitle = appendBranchId(branchId);
				if (null != ifend
						&& ifend.toLowerCase().equals("yes")) {
					// The dialog captures the full path as a string, so the trim that follows does
					// not change what gets committed.
					showCommitDialog(nullTitle, title);

					trimBranchId();
				} else if (null != ifend
						&& ifend.toLowerCase().equals("nextto")) {
					postTask();
				} else {
					// Any ifend other than yes or nextto, including null, goes to participant
					// selection with the full path and the option's label.
					OAParticipant.handAction(this, from, workItemId,
							nullTitle, title, mTitle, commit);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
					trimBranchId();
				}
			}
		}

	}

	protected void showCommitDialog(final String branchId, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Confirming commits with the captured path; Cancel does nothing.
		builder.setMessage("流程将进入" + title + "环节\n是否确认提交？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				commit(branchId);
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	protected void commit(String branchId) {
		// Without commit permission only a toast is shown and no request is sent.
		if (commit) {
			mNextBtn.setEnabled(false);
			mProgressBar.setVisibility(View.VISIBLE);
			OAAsyncTask.PostCommitWorkItem(this, from, workItemId, branchId,
					null, new OADeamonTaskListener() {

						@Override
						public void onResult(OADeamonTaskResult result) {
							onCommitTaskResult(result);
						}
					});
		} else {
			Toast.makeText(this, "没有提交权限", Toast.LENGTH_SHORT).show();
		}
	}

	protected void onCommitTaskResult(final OADeamonTaskResult result) {
		// Handling is posted to the UI thread because it updates views and shows toasts.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Only the view updates are skipped when finishing; the switch still runs, so a
				// success is still written locally.
				if (!isFinishing()) {
					mProgressBar.setVisibility(View.GONE);
					if (participant)
						mNextBtn.setEnabled(true);
				}
				switch (result.getResultCode()) {
				case OADeamonTaskResult.TaskComplete: {

					// Marks the local remind row for this work item with status 1, keyed by the
					// work item id.
					ContentValues ctVls = new ContentValues();
					ctVls.put(LocalDataMeta.Remind.getIdentityName(),
							workItemId);
					ctVls.put("STATUS", Integer.valueOf(1));

					DbUtils.updateDataToTableByKeyValue(AgentDataDbHelper.get(
							OANextBranches.this).getWritableDatabase(),
							LocalDataMeta.Remind.getLocalName(),
							LocalDataMeta.Remind.getIdentityName(), ctVls);

					Toast.makeText(OANextBranches.this, "无需选择办理人，当前待办已处理完成",
							Toast.LENGTH_SHORT).show();
					WorkItemActivity.closeWorkitemRunningActivities();

					// Posts the work item state update with a listener that ignores its result.
					OAAsyncTask.PostUpdateWorkitemState(OANextBranches.this,
							new OADeamonTaskListener() {

								@Override
								public void onResult(
										OADeamonTaskResult result) {

								}
							}, workItemId, from);
				}
					break;
				case OADeamonTaskResult.TaskError:
					Toast.makeText(OANextBranches.this,
							result.getE().getMessage(), Toast.LENGTH_SHORT)
							.show();
					break;
				}
			}

		});
	}

	/**
	 * Shows the no-network toast as a side effect; postTask and next() both rely on it.
	 */
	protected boolean isNetworkConnected() {
		if (!NetUtils.isNetworkAlive(this)) {
			Toast.makeText(this, getString(R.string.no_network),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Static launcher whose extra keys match the ones onCreate reads.
	 */
	public static void handAction(Context context, String from,
			String workItemId, String title, boolean participant,
			boolean commit) {
		Intent intent = new Intent(context, OANextBranches.class);
		intent.putExtra("from", from);
		intent.putExtra("workitemid", workItemId);
		intent.putExtra(TITLE, title);
		intent.putExtra("getparticipants", participant);
		intent.putExtra("commitworkitem", commit);
		context.startActivity(intent);
	}
}
