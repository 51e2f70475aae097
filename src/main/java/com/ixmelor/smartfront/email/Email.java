package com.ixmelor.smartfront.email;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Store;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.email.adapter.EmailMessageListAdapter;
import com.ixmelor.smartfront.main.MainActivity;
import com.ixmelor.smartfront.view.TopBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Mail home: the INBOX of the default mail account, newest first (as many messages as the
 * account's display count). A tap opens the message; the top bar's button writes a new one.
 * Opened from a chat (boolean extra {@link #FROM_CHAT}), back returns to that chat; otherwise it
 * returns to the main screen.
 */
public class Email extends MySecurityInterceptActivity {

	public static final String FROM_CHAT = "fromChat";

	public static final String INBOX = "INBOX";

	private Account mAccount;

	private boolean mFromChat;

	private ListView mListView;

	private View mProgress;

	private TextView mNoDataView;

	private EmailMessageListAdapter mAdapter;

	private boolean mLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_inbox);
		mFromChat = getIntent().getBooleanExtra(FROM_CHAT, false);
		mAccount = Preferences.getPreferences(this).getDefaultAccount();

		TopBar topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setPageTitle("收件箱");
		topBar.mPageHelp.setText("写邮件");
		topBar.setPageHelpVisible(View.VISIBLE);
		topBar.setTopBarListener(new TopBar.TopBarListener() {

			@Override
			public void onPageHelpClick() {
				MessageCompose.actionCompose(Email.this, mAccount);
			}

			@Override
			public void onPageBackClick() {
				goBack();
			}
		});

		mListView = (ListView) findViewById(R.id.message_list);
		mProgress = findViewById(R.id.email_refresh_progress);
		mNoDataView = (TextView) findViewById(R.id.no_data_message);
		mAdapter = new EmailMessageListAdapter(this, null);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The whole list goes along, so the message view can step to the neighbours.
				ArrayList<MessageReference> references = new ArrayList<MessageReference>();
				for (int i = 0; i < mAdapter.getCount(); i++) {
					MessageReference reference = new MessageReference();
					reference.accountUuid = mAccount.getUuid();
					reference.folderName = INBOX;
					reference.uid = mAdapter.getItem(i).getUid();
					references.add(reference);
				}
				EmailMessageView.actionView(Email.this, references.get(position), references, null);
			}
		});
		findViewById(R.id.email_refresh).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isNetworkConnected()) {
					loadMessages();
				}
			}
		});
	}

	/**
	 * The list is read again each time the screen shows, so messages read meanwhile lose their
	 * unread mark.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		loadMessages();
	}

	private void loadMessages() {
		if (mAccount == null) {
			mNoDataView.setText("没有邮箱账户");
			mNoDataView.setVisibility(View.VISIBLE);
			return;
		}
		if (mLoading) {
			return;
		}
		mLoading = true;
		mProgress.setVisibility(View.VISIBLE);
		final Account account = mAccount;
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<Message> messages = null;
				String error = null;
				try {
					messages = Store.getRemoteInstance(Email.this, account).getMessages(INBOX,
							account.getDisplayCount());
				} catch (MessagingException e) {
					error = e.getMessage();
				}
				final List<Message> result = messages;
				final String resultError = error;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mLoading = false;
						showMessages(result, resultError);
					}
				});
			}
		}).start();
	}

	/**
	 * On an error the rows already shown stay.
	 */
	private void showMessages(List<Message> messages, String error) {
		mProgress.setVisibility(View.GONE);
		if (error != null) {
			Toast.makeText(this, "收取邮件失败：" + error, Toast.LENGTH_SHORT).show();
		} else {
			mAdapter.updateData(messages);
		}
		if (mAdapter.getCount() == 0) {
			mNoDataView.setText(error != null ? "收取邮件失败" : "没有邮件");
			mNoDataView.setVisibility(View.VISIBLE);
		} else {
			mNoDataView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	private void goBack() {
		if (!mFromChat) {
			MainActivity.handMainActivityAction(this);
		}
		finish();
	}
}
