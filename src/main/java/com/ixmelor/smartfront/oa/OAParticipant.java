/*
 * Lets the user pick the handlers for one branch of a work item and then commits the work item to
 * them. onCreate reads the extras that handAction writes, and postTask asks OADataDaemonTaskHelper
 * for the candidate participants. onGetPaticipantTaskResult then builds checkboxes when the
 * selection is "multi" and radio buttons otherwise. A participant of type "0" instead shows a
 * button that opens EmailAddressChose, and onActivityResult adds the chosen person as another
 * option tagged "0:uid". submit joins the "type:id" tags of the picked options, showCommitDialog
 * asks for confirmation, and commit sends them through OAAsyncTask; on success onCommitTaskResult
 * marks the local Remind row and closes the work-item activities.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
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
import com.ixmelor.smartfront.deamon.OAAsyncTask;
import com.ixmelor.smartfront.deamon.OADataDaemonTaskHelper;
import com.ixmelor.smartfront.deamon.OADeamonTaskListener;
import com.ixmelor.smartfront.deamon.OADeamonTaskResult;
import com.ixmelor.smartfront.deamon.Participants;
import com.ixmelor.smartfront.email.EmailAddressChose;
import com.ixmelor.smartfront.oa.workitem.WorkItemActivity;
import com.ixmelor.smartfront.view.TopBar;

import java.util.List;

public class OAParticipant extends MySecurityInterceptActivity
		implements View.OnClickListener {
	public static final String FROM = "from";
	public static final String WORKITEMID = "workitemid";
	public static final String BRANCHID = "branchid";
	public static final String BRANCHNAME = "branchname";
	private OADataDaemonTaskHelper taskHelper;
	private String workItemId;
	private String branchId;
	private String from;
	private ProgressBar mProgressBar;
	private TextView mTitle;
	/**
	 * Starts true and is only cleared when the server's selection is not "multi", so until a
	 * result arrives both submit and onActivityResult read the checkbox group.
	 */
	private boolean multi = true;
	private String mTitleString;
	private LinearLayout mCheckBoxGroup;
	private RadioGroup mRadioGroup;
	public static final int CHOSE_LOCAL_PERSON_REQUEST_CODE = 2;
	private TextView mPaticipantName;
	private LinearLayout mChoseLocalPersonContainer;
	private Button mBtnAddLocalPersion;
	/**
	 * Comes from the "commitworkitem" extra; when false, neither result handler enables the submit
	 * button, so the user can browse candidates but not commit.
	 */
	private boolean mCommit = true;
	private View mNetworkSetting;
	private View mRefresh;
	private Button mSubmitBtn;
	private Button mSubmitLastBtn;
	private String branchName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oa_branch_patcipant);
		Intent intent = getIntent();
		if (null != intent) {
			this.from = intent.getStringExtra(FROM);
			this.workItemId = intent.getStringExtra(WORKITEMID);
			this.branchId = intent.getStringExtra(BRANCHID);
			this.mTitleString = intent.getStringExtra("oa_title");
			this.branchName = intent.getStringExtra(BRANCHNAME);
			// Defaults to true when the caller did not set the extra.
			mCommit = intent.getBooleanExtra("commitworkitem", true);
		}
		mNetworkSetting = findViewById(R.id.oa_setting);
		mRefresh = findViewById(R.id.oa_refresh);
		mNetworkSetting.setOnClickListener(this);
		mRefresh.setOnClickListener(this);
		TextView oaTitle = (TextView) findViewById(R.id.oa_title);
		oaTitle.getPaint().setFakeBoldText(true);
		oaTitle.setText(mTitleString);
		final TopBar topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setPageTitle("办理人");
		topBar.setTopBarListener(new TopBar.TopBarListener() {

			@Override
			public void onPageHelpClick() {
			}

			@Override
			public void onPageBackClick() {
				WorkItemActivity.closeWorkitemRunningActivities();
				overridePendingTransition(android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
			}
		});
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText("办理人选择");
		mSubmitBtn = (Button) findViewById(R.id.oa_submit);
		// Stays disabled until a non-empty participant list arrives and mCommit allows committing.
		mSubmitBtn.setEnabled(false);
		mSubmitBtn.setVisibility(View.VISIBLE);
		mSubmitBtn.setOnClickListener(this);
		mSubmitLastBtn = (Button) findViewById(R.id.oa_last);
		mSubmitLastBtn.setVisibility(View.VISIBLE);
		mSubmitLastBtn.setOnClickListener(this);
		this.mRadioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		this.mCheckBoxGroup = (LinearLayout) findViewById(R.id.checkbox);
		this.mProgressBar = (ProgressBar) findViewById(R.id.oa_progress);
		mChoseLocalPersonContainer = (LinearLayout) findViewById(R.id.chose_local_person_container);
		mPaticipantName = (TextView) findViewById(R.id.paticipant_name);
		mBtnAddLocalPersion = (Button) findViewById(R.id.add_local_person);
		// Every participant result is routed to onGetPaticipantTaskResult, which itself drops
		// results for other work items.
		this.taskHelper = new OADataDaemonTaskHelper(this,
				new OADeamonTaskListener() {

					@Override
					public void onResult(OADeamonTaskResult result) {
						onGetPaticipantTaskResult(result);
					}
				});
		postTask();
		// Added to the shared running-activity list here and removed in onDestroy, so the list
		// only holds activities that are still alive.
		OASinglePageActivity.WORKITEM_RUNNING_ACTIVITIES.add(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		OASinglePageActivity.WORKITEM_RUNNING_ACTIVITIES.remove(this);
	}

	/**
	 * With a network, shows the progress bar and hides the retry controls before requesting.
	 * Without one, isNetworkConnected has already shown a toast, and the refresh and settings
	 * controls are shown so onClick can retry.
	 */
	protected void postTask() {
		if (isNetworkConnected()) {
			this.mProgressBar.setVisibility(View.VISIBLE);
			mRefresh.setVisibility(View.GONE);
			mNetworkSetting.setVisibility(View.GONE);
			this.taskHelper
					.postGetParticipant(from, workItemId, branchId);
		} else {
			this.mProgressBar.setVisibility(View.GONE);
			mRefresh.setVisibility(View.VISIBLE);
			mNetworkSetting.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CHOSE_LOCAL_PERSON_REQUEST_CODE
				&& resultCode == RESULT_OK && data != null) {
			// The keys must match the ones the address chooser writes, spelling included.
			String name = data
					.getStringExtra("emial.person.name");
			String uid = data
					.getStringExtra("email.person.uid");
			// A person already present is not added twice. For example, choosing uid 42 again
			// finds the existing tag "0:42" and returns. An empty uid skips this check.
			if (multi) {
				for (int i = 0; i < mCheckBoxGroup.getChildCount(); i++) {
					CheckBox checkBox = (CheckBox) mCheckBoxGroup.getChildAt(i);
					if (StringUtils.hasText(uid) && ("0:" + uid).equals(checkBox.getTag()))
						return;
				}
				CheckBox checkBox = new CheckBox(this);
				// The id is the current child count, so it follows the ids of the boxes already in
				// the group.
				checkBox.setId(mCheckBoxGroup.getChildCount());
				checkBox.setButtonDrawable(R.drawable.checkbox_background);
				checkBox.setText(name);
				checkBox.setTag("0:" + uid);
				checkBox.setChecked(true);
				mCheckBoxGroup.addView(checkBox);
			} else {
				// Single selection replaces every radio option, including the ones from the
				// server, with the chosen person, who is preselected.
				mRadioGroup.removeAllViews();
				RadioButton radioButton = new RadioButton(this);
				radioButton.setId(0);
				radioButton.setChecked(true);
				radioButton.setButtonDrawable(R.drawable.checkbox_background);
				radioButton.setText(name);
				radioButton.setTag("0:" + uid);
				mRadioGroup.addView(radioButton);
			}
		}

	}

	private void onGetPaticipantTaskResult(OADeamonTaskResult result) {
		// Results that arrive after the activity is finishing, or that belong to another work
		// item, are ignored.
		if (!this.isFinishing() && this.workItemId.equals(result.getId())) {
			this.mProgressBar.setVisibility(View.GONE);
			switch (result.getResultCode()) {
			case OADeamonTaskResult.TaskComplete:
				Participants participants = (Participants) result.getResult();
				if (null != participants) {
					List<Participants.Participant> participantList = participants.getParticipantList();
					// An empty list leaves submit disabled and builds no options.
					if (participantList.size() > 0) {
						if(mCommit)
							mSubmitBtn.setEnabled(true);
						if ("multi".equals(participants.getSelection())) {
							mCheckBoxGroup.setVisibility(View.VISIBLE);
							mRadioGroup.setVisibility(View.GONE);
							mTitle.append("（多选）");
							for (int i = 0; i < participantList.size(); i++) {
								Participants.Participant participant = participantList
										.get(i);
								// A type "0" entry is not an option itself. It reveals the
								// local-person picker, labelled with its name, and people chosen
								// there are added through onActivityResult.
								if ("0".equals(participant.getType())) {
									mChoseLocalPersonContainer
											.setVisibility(View.VISIBLE);
									this.mPaticipantName.setText(participant
											.getName());
									mBtnAddLocalPersion
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													Intent intent = EmailAddressChose.handleAddressChoseAction(
															OAParticipant.this, CHOSE_LOCAL_PERSON_REQUEST_CODE);
													startActivityForResult(intent, CHOSE_LOCAL_PERSON_REQUEST_CODE);
												}
											});
								} else {
									CheckBox checkBox = new CheckBox(this);
									checkBox.setId(i);
									checkBox.setButtonDrawable(R.drawable.checkbox_background);
									checkBox.setText(participant.getName());
									// This "type:id" tag is exactly what submit sends. For
									// example, type "1" and id "7" give "1:7".
									checkBox.setTag(participant.getType() + ":" + participant.getId());
									mCheckBoxGroup.addView(checkBox);
								}
							}
						} else {
							// Switches submit and onActivityResult over to the radio group for the
							// rest of this activity's life.
							multi = false;
							this.mRadioGroup.setVisibility(View.VISIBLE);
							mTitle.append("（单选）");
							for (int i = 0; i < participantList.size(); i++) {
								Participants.Participant participant = participantList
										.get(i);
								if ("0".equals(participant.getType())) {
									mChoseLocalPersonContainer
											.setVisibility(View.VISIBLE);
									this.mPaticipantName.setText(participant
											.getName());
									mBtnAddLocalPersion
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													Intent intent = EmailAddressChose.handleAddressChoseAction(
															OAParticipant.this,
															CHOSE_LOCAL_PERSON_REQUEST_CODE);
													startActivityForResult(
															intent,
															CHOSE_LOCAL_PERSON_REQUEST_CODE);
												}
											});
								} else {
									RadioButton radioButton = new RadioButton(
											this);
									radioButton.setId(i);
									// Only index 0 is preselected. If the first entry is type "0",
									// nothing is checked until the user taps, and submit catches
									// that case.
									if (i == 0)
										radioButton.setChecked(true);
									radioButton
											.setButtonDrawable(R.drawable.checkbox_background);
									radioButton
											.setText(participant.getName());
									radioButton.setTag(participant.getType()
											+ ":" + participant.getId());
									mRadioGroup.addView(radioButton);
								}
							}
						}
					}
				}

				break;
			case OADeamonTaskResult.TaskError:
				mRefresh.setVisibility(View.VISIBLE);
				// Refresh is offered after every error; network settings only when the network is
				// down.
				if (!NetUtils.isNetworkAlive(this))
					mNetworkSetting.setVisibility(View.VISIBLE);
				Toast.makeText(this, result.getE().getMessage(),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.oa_refresh:
			postTask();
			break;
		case R.id.oa_setting:
			NetUtils.launchNetworkSetup(this);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case R.id.oa_last:
			finish();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			break;
		case R.id.oa_submit:
			submit();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	/**
	 * Builds two parallel comma-separated strings: tags for the server and names for the
	 * confirmation text. For example, checked tags "1:7" and "0:42" give "1:7,0:42". When offline
	 * it does nothing beyond the toast from isNetworkConnected.
	 */
	protected void submit() {
		if (isNetworkConnected()) {
			StringBuffer pList = new StringBuffer();
			StringBuffer pNameList = new StringBuffer();
			if (multi) {
				int childCount = mCheckBoxGroup.getChildCount();
				if (childCount <= 0) {
					Toast.makeText(this, "您必须至少选择一个办理人",
							Toast.LENGTH_SHORT).show();
					return;
				}

				boolean hasChecked = false;
				for (int i = 0; i < childCount; i++) {
					CheckBox checkBox = (CheckBox) mCheckBoxGroup.getChildAt(i);
					if (checkBox.isChecked()) {
						hasChecked = true;
						String tag = checkBox.getTag().toString();
						pList.append(tag + ",");
						pNameList.append(checkBox.getText() +",");
					}
				}
				if (!hasChecked) {
					Toast.makeText(this, "您必须至少选择一个办理人",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Removes the trailing comma. hasChecked guarantees at least one entry was
				// appended, so both buffers are non-empty here.
				pList.deleteCharAt(pList.length() - 1);
				pNameList.deleteCharAt(pNameList.length() - 1);
			} else {
				if (mRadioGroup.getChildCount() <= 0) {
					Toast.makeText(this, "您必须至少选择一个办理人",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// When nothing is checked the id is -1, findViewById finds no view, and the null
				// case below shows the toast.
				int id = mRadioGroup.getCheckedRadioButtonId();
				RadioButton radioBtn = (RadioButton) mRadioGroup
						.findViewById(id);
				// no radio button checked yet
				if (radioBtn == null) {
					Toast.makeText(this, "您必须至少选择一个办理人",
							Toast.LENGTH_SHORT).show();
					return;
				}
				String tag = radioBtn.getTag().toString();
				pList.append(tag);
				pNameList.append(radioBtn.getText().toString());
			}
			showCommitDialog(branchName, pNameList.toString(), pList.toString());
		}
	}

	/**
	 * Only the positive button calls commit; the negative button just dismisses the dialog.
	 */
	protected void showCommitDialog(String branchName, String pNameList,
			final String pList) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("流程将进入" + branchName + "环节，办理人为：" + pNameList
				+ "\n是否确认提交？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				commit(pList);
			}

		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	protected void commit(String pList) {
		// Progress is shown and submit is disabled while the commit runs so it cannot be sent
		// twice; onCommitTaskResult restores both.
		this.mProgressBar.setVisibility(View.VISIBLE);
		mSubmitBtn.setEnabled(false);
		OAAsyncTask.PostCommitWorkItem(this, from, workItemId, branchId,
				pList.toString(), new OADeamonTaskListener() {

					@Override
					public void onResult(OADeamonTaskResult result) {
						onCommitTaskResult(result);
					}
				});
	}

	protected void onCommitTaskResult(final OADeamonTaskResult result) {
		// Switched to the UI thread because the handler touches views and shows toasts.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// View state is only restored if the activity is not finishing, but the result
				// switch below runs either way.
				if (!OAParticipant.this.isFinishing()) {
					if(OAParticipant.this.mCommit)
						OAParticipant.this.mSubmitBtn.setEnabled(true);
					OAParticipant.this.mProgressBar.setVisibility(View.GONE);
				}
				switch (result.getResultCode()) {
				case OADeamonTaskResult.TaskComplete: {
					// Marks the local Remind row for this work item with STATUS 1, matched on the
					// identity column.
					ContentValues ctVls = new ContentValues();
					ctVls.put(LocalDataMeta.Remind.getIdentityName(),
							OAParticipant.this.workItemId);
					ctVls.put("STATUS", 1);
					DbUtils
							.updateDataToTableByKeyValue(
									AgentDataDbHelper
											.get(OAParticipant.this)
											.getWritableDatabase(),
									LocalDataMeta.Remind.getLocalName(),
									LocalDataMeta.Remind.getIdentityName(),
									ctVls);
					Toast.makeText(OAParticipant.this, "提交成功",
							Toast.LENGTH_SHORT).show();
					WorkItemActivity.closeWorkitemRunningActivities();
					// After the local update, the server is asked to update the work item state;
					// the result of that request is ignored.
					OAAsyncTask.PostUpdateWorkitemState(
							OAParticipant.this,
							new OADeamonTaskListener() {
								@Override
								public void onResult(
										OADeamonTaskResult result) {

								}
							}, workItemId, from);
					break;
				}

				case OADeamonTaskResult.TaskError:
					Toast.makeText(OAParticipant.this, result.getE().getMessage(),
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}

			}
		});
	}

	@Override
	protected boolean isNetworkConnected() {
		boolean conntected = false;
		if (!NetUtils.isNetworkAlive(this)) {
			Toast.makeText(this, getString(R.string.no_network),
					Toast.LENGTH_SHORT).show();
		} else {
			conntected = true;
		}
		return conntected;
	}
	
	/**
	 * Fills the extras that onCreate reads. Passing commit as false opens a page whose submit
	 * button is never enabled.
	 */
	public static void handAction(Context context, String from, String workItemId,
			String branchId, String branchName, String title, boolean commit) {
		Intent intent = new Intent(context, OAParticipant.class);
		intent.putExtra(OAParticipant.FROM, from);
		intent.putExtra(OAParticipant.WORKITEMID, workItemId);
		intent.putExtra(OAParticipant.BRANCHID, branchId);
		intent.putExtra(OAParticipant.BRANCHNAME, branchName);
		intent.putExtra("oa_title", title);
		intent.putExtra("commitworkitem", commit);
		context.startActivity(intent);

	}
}
