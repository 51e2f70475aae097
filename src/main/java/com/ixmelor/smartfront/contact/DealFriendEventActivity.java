/*
 * Shows one friend request passed in the intent and lets the user agree to it or reject it through
 * the bound IMService. onCreate fills in the name, origin and avatar, then shows either the
 * agree/reject bar for state W or a status line for Y, N or D. The service is bound in onResume
 * and unbound in onPause, and while it is bound its answer callback is routed to
 * anwserFriendRetUI. A tap sends the answer, sets the event's state locally and disables both
 * buttons until the reply arrives; the reply then shows the new status, or re-enables the buttons
 * on failure.
 */
package com.ixmelor.smartfront.contact;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.service.IMService;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.util.IMSessionManager;
import com.ixmelor.smartfront.contact.adapter.FriendEventListAdapter;

/**
 * 同意或拒绝加好友
 */
public class DealFriendEventActivity extends MySecurityInterceptActivity implements View.OnClickListener {
	private TextView mRequestStatus;
	private View mDealRequestView;
	private TextView mRejectBtn;
	private TextView mAgreeBtn;
	private TextView mFriendName;
	private TextView mFriendInfo;
	private View mFriendInfoView;
	private ImageView mAvatar;
	/**
	 * Read from the intent extra "event"; onClick changes its state before the server answers, and
	 * the reply handler reads that state.
	 */
	private FriendEvent mFriendEvent;
	private IMService mService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deal_friendevent_activity);

		mRequestStatus = (TextView) findViewById(R.id.request_status);
		mFriendName = (TextView) findViewById(R.id.name);
		mFriendInfo = (TextView) findViewById(R.id.info);
		mDealRequestView = findViewById(R.id.deal_request);
		mFriendInfoView = findViewById(R.id.friend_info);
		mRejectBtn = (TextView) findViewById(R.id.reject);
		mAgreeBtn = (TextView) findViewById(R.id.agree);
		mAvatar = (ImageView) findViewById(R.id.person_avatar);

		// handAction is the method that puts this extra into the intent.
		mFriendEvent = (FriendEvent) getIntent().getSerializableExtra("event");

		mFriendName.setText(mFriendEvent.name);
		// A request still waiting shows the agree/reject bar; other known states show only a fixed
		// status text, and an unknown state shows neither.
		if (FriendEvent.EVENTSTATE_WAIT.equals(mFriendEvent.state)) {
			mDealRequestView.setVisibility(View.VISIBLE);
		} else if (FriendEvent.EVENTSTATE_AGREED.equals(mFriendEvent.state)) {
			mRequestStatus.setVisibility(View.VISIBLE);
			mRequestStatus.setText("已同意该申请");
		} else if (FriendEvent.EVENTSTATE_REJECTED.equals(mFriendEvent.state)) {
			mRequestStatus.setVisibility(View.VISIBLE);
			mRequestStatus.setText("已拒绝该申请");
		} else if (FriendEvent.EVENTSTATE_DELETED.equals(mFriendEvent.state)) {
			mRequestStatus.setVisibility(View.VISIBLE);
			mRequestStatus.setText("已删除");
		}
		mFriendInfo.setText("来自：" + mFriendEvent.info);
		FriendEventListAdapter.handleAvatar(mFriendEvent.icon, mAvatar, ChatMessage.ChatType.Chat.getDes(), this);
		mRejectBtn.setOnClickListener(this);
		mAgreeBtn.setOnClickListener(this);
		findViewById(R.id.page_back).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		bindIMService();
		super.onResume();
	}

	@Override
	protected void onPause() {
		unBindIMService();
		super.onPause();
	}

	private void bindIMService() {
		Intent intent = new Intent(this, IMService.class);
		bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Removes the service callback first, so replies arriving after onPause no longer reach this
	 * activity; exceptions from unbinding are printed and ignored.
	 */
	private void unBindIMService() {
		try {
			if (mService != null) {
				mService.removeSendPacketCallback();
			}
			unbindService(mServiceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The binder is cast to IMService.IMBinder, so this connection is meant for the service bound
	 * in bindIMService.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((IMService.IMBinder) service).getService();

			mService.setSendPacketCallback(new IMService.SendPacketCallback() {

				@Override
				public void anwserAddFriendRet(boolean isSuccess, String result) {
					anwserFriendRetUI(isSuccess, result);
				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	/**
	 * The service callback may call this off the UI thread, so the view work is posted with
	 * runOnUiThread. On success the bar is hidden and the status follows the state set in onClick;
	 * on failure the buttons become clickable again. The server's result text is shown as a toast
	 * in both cases.
	 */
	private void anwserFriendRetUI(final boolean isSuccess, final String result) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isSuccess) {
					mDealRequestView.setVisibility(View.GONE);
					if (FriendEvent.EVENTSTATE_AGREED.equals(mFriendEvent.state)) {
						mRequestStatus.setVisibility(View.VISIBLE);
						mRequestStatus.setText("已同意该申请");
					} else if (FriendEvent.EVENTSTATE_REJECTED.equals(mFriendEvent.state)) {
						mRequestStatus.setVisibility(View.VISIBLE);
						mRequestStatus.setText("已拒绝该申请");
					} else if (FriendEvent.EVENTSTATE_DELETED.equals(mFriendEvent.state)) {
						mRequestStatus.setVisibility(View.VISIBLE);
						mRequestStatus.setText("已删除");
					}
				} else {
					mRejectBtn.setClickable(true);
					mAgreeBtn.setClickable(true);
				}
				Toast.makeText(DealFriendEventActivity.this, result, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void handAction(Context context, FriendEvent event) {
		Intent intent = new Intent(context, DealFriendEventActivity.class);
		intent.putExtra("event", event);
		context.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// While no service is bound only the back button works, and answer taps are ignored.
		if (mService == null && v.getId() != R.id.page_back) {
			return;
		}
		// Both buttons are disabled before sending, which blocks a second answer while one is
		// pending; this also happens for the back button, just before finish.
		mRejectBtn.setClickable(false);
		mAgreeBtn.setClickable(false);
		int id = v.getId();
		String uid = IMSessionManager.getIMUid(this);
		String sessionId = IMSessionManager.getIMSession(this);
		if (id == R.id.reject) {
			mService.answerAddFriend(sessionId, uid, mFriendEvent.uid, FriendEvent.EVENTSTATE_REJECTED, mFriendEvent.id);
			// The state is set right after sending, and the reply callback uses it to choose the
			// status text.
			mFriendEvent.state = FriendEvent.EVENTSTATE_REJECTED;
		} else if (id == R.id.agree) {
			mService.answerAddFriend(sessionId, uid, mFriendEvent.uid, FriendEvent.EVENTSTATE_AGREED, mFriendEvent.id);
			mFriendEvent.state = FriendEvent.EVENTSTATE_AGREED;
		} else if (id == R.id.page_back) {
			finish();
		}
	}
}
