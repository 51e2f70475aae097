/*
 * Builds the "me" tab: it shows the logged-in user's name and uid and sends clicks on eight
 * entries to their screens. It keeps two badge counts current. Each time the fragment resumes or
 * is shown again, refreshCounts reads the reminder count from the local database at once and
 * starts a server request for the work-item count. An unfinished request is cancelled when a new
 * one starts and again in onDestroyView. Both counts are drawn by showCount, which caps the text
 * at "99+".
 */
package com.ixmelor.smartfront.main;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.User;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.db.DbDataQueryHelper;
import com.ixmelor.android.myentity.Channel;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.activity.FavouriteActivity;
import com.ixmelor.smartfront.chat.activity.MyDiskActivity;
import com.ixmelor.smartfront.deamon.OAAsyncTask;
import com.ixmelor.smartfront.deamon.OADeamonTaskListener;
import com.ixmelor.smartfront.deamon.OADeamonTaskResult;
import com.ixmelor.smartfront.email.Email;
import com.ixmelor.smartfront.newCms.NewCmsDocActivity;
import com.ixmelor.smartfront.oa.OARemind;
import com.ixmelor.smartfront.oa.workitem.WorkItemActivity;
import com.ixmelor.smartfront.qrcodescan.MyQrcodeActivity;

/**
 * The "me" tab: the user, the QR code card, to-do items (the unified work items with their count
 * from the server, and the reminders kept on the phone with their local count), mail, meeting
 * notices, the personal disk, favourites, and the settings panel.
 */
public class MineFragment extends Fragment implements View.OnClickListener {
	private Activity mActivity;
	private TextView mWorkitemCount;
	private TextView mRemindCount;
	private OAAsyncTask mCountTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept from onCreate because onCreateView, refreshCounts, the click handlers and the async
		// listener all need the host activity.
		mActivity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mine, container, false);
		User user = ContextLogonManager.get(mActivity).getLoggedUser();
		((TextView) view.findViewById(R.id.name)).setText(user.getName());
		((TextView) view.findViewById(R.id.uid)).setText(user.getUid());
		mWorkitemCount = (TextView) view.findViewById(R.id.txtDaibanNewDot_new);
		mRemindCount = (TextView) view.findViewById(R.id.txtDaibanNewDot);
		// Both to-do badges start hidden and are shown only by showCount. Nothing in this class
		// ever shows the email and meeting badges again.
		mWorkitemCount.setVisibility(View.GONE);
		mRemindCount.setVisibility(View.GONE);
		view.findViewById(R.id.txtEmailNewDot).setVisibility(View.GONE);
		view.findViewById(R.id.txtMeetingNewDot).setVisibility(View.GONE);
		// Every id here has a case in onClick. An id added here without a case falls to default
		// and does nothing.
		int[] clickable = { R.id.my_qrcode, R.id.work_view, R.id.work_view_new, R.id.email_view,
				R.id.meeting_view, R.id.my_disk, R.id.my_favourite, R.id.frontSet_view };
		for (int id : clickable) {
			view.findViewById(id).setOnClickListener(this);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Counts reload on every resume, for example on returning from the reminder or work item
		// screen opened from this tab.
		refreshCounts();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			refreshCounts();
		}
	}

	/**
	 * Pending work items come from the server; pending reminders from the local table.
	 */
	private void refreshCounts() {
		// Before onCreateView and after onDestroyView there is no view, and the badge fields would
		// be null or stale.
		if (getView() == null) {
			return;
		}
		String uid = ContextLogonManager.get(mActivity).getLoggedUser().getUid();
		if (uid != null) {
			DbDataQueryHelper queryHelper = new DbDataQueryHelper(AgentDataDbHelper.get(mActivity)
					.getReadableDatabase());
			Cursor cursor = queryHelper.newRemindCursor(uid, false, true);
			// The reminder count is the row count of the cursor, and the cursor is closed straight
			// after. A null cursor counts as 0.
			int count = cursor != null ? cursor.getCount() : 0;
			if (cursor != null) {
				cursor.close();
			}
			showCount(mRemindCount, count);
		}
		// The earlier request is cancelled before mCountTask is replaced, so only the newest
		// request is kept and cancelled later in onDestroyView.
		if (mCountTask != null) {
			mCountTask.cancel(true);
		}
		mCountTask = OAAsyncTask.PostGetWorkitemCount(mActivity, new OADeamonTaskListener() {
			@Override
			public void onResult(OADeamonTaskResult result) {
				// The result can arrive after the view is destroyed, so it is dropped then.
				if (getView() == null) {
					return;
				}
				if (result.getResultCode() == OADeamonTaskResult.TaskComplete) {
					// On success the result is unboxed from Integer. Any other result code hides
					// the work-item badge instead of showing an old number.
					showCount(mWorkitemCount, (Integer) result.getResult());
				} else {
					mWorkitemCount.setVisibility(View.GONE);
				}
			}
		});
	}

	private void showCount(TextView view, int count) {
		// Zero or a negative count hides the badge. For example, 5 shows "5" and 150 shows "99+".
		if (count > 0) {
			view.setVisibility(View.VISIBLE);
			view.setText(count > 99 ? "99+" : String.valueOf(count));
		} else {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_qrcode:
			MyQrcodeActivity.handAction(mActivity);
			break;
		case R.id.work_view_new:
			WorkItemActivity.handAction(mActivity);
			break;
		case R.id.work_view:
			// work_view opens the reminders, whose badge is mRemindCount. work_view_new opens the
			// work items counted by the server.
			startActivity(new Intent(mActivity, OARemind.class));
			break;
		case R.id.email_view:
			startActivity(new Intent(mActivity, Email.class));
			break;
		case R.id.meeting_view:
			openMeetings();
			break;
		case R.id.my_disk:
			MyDiskActivity.handAction(mActivity);
			break;
		case R.id.my_favourite:
			startActivity(FavouriteActivity.handActionForManage(mActivity));
			break;
		case R.id.frontSet_view:
			((MainActivity) mActivity).openPanel();
			break;
		default:
			break;
		}
	}

	/**
	 * Meeting notices are the documents of the meeting channel, the same channel the "meeting"
	 * conversation opens.
	 */
	private void openMeetings() {
		DbDataQueryHelper queryHelper = new DbDataQueryHelper(AgentDataDbHelper.get(mActivity)
				.getReadableDatabase());
		// The channel stored under this code is preferred. When none is stored, a channel is built
		// with fixed values so the entry still opens.
		Channel meetingChannel = queryHelper.getChannelByCode("comeeting");
		if (meetingChannel == null) {
			meetingChannel = new Channel();
			meetingChannel.setCurrentId("10101");
			meetingChannel.setParentId("101");
			meetingChannel.setCode("comeeting");
			meetingChannel.setName("会议通知");
			meetingChannel.setOwnerApp("company");
			meetingChannel.setTypeLable("meeting,");
			meetingChannel.setFidList("1010103");
			meetingChannel.setHasSubType(0);
			meetingChannel.setLevl(1);
		}
		// beClicked is given NewCmsDocActivity as the screen to open for this channel.
		meetingChannel.beClicked(mActivity, NewCmsDocActivity.class, true);
	}

	@Override
	public void onDestroyView() {
		// The pending count request is cancelled as the views it would update go away.
		if (mCountTask != null) {
			mCountTask.cancel(true);
		}
		super.onDestroyView();
	}
}
