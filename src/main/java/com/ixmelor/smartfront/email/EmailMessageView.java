/*
 * Shows one mail message fetched from the account's remote store on a background thread, and steps
 * to the previous or next entry of a reference list carried in the Intent. actionView packs the
 * current reference and the list into the Intent; onCreate reads them back, wires the views and
 * calls loadMessage. loadMessage sets the arrow visibility from the current reference's place in
 * the list, shows the progress view, fetches on a new thread and posts the result to the UI
 * thread, where showMessage fills the header and body or shows an error text. mReference is the
 * shared state: the arrows move it, and a fetch result is dropped when mReference has changed
 * since that fetch began.
 */
package com.ixmelor.smartfront.email;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Store;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.view.TopBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows one message, loaded from the mail server (it may not have been listed yet). When the
 * message is one of a list, previous / next step through that list.
 */
public class EmailMessageView extends MySecurityInterceptActivity {

	/**
	 * Intent key for the single MessageReference, stored as a Serializable extra.
	 */
	private static final String EXTRA_MESSAGE_REFERENCE = "com.ixmelor.smartfront.email.EmailMessageView.MESSAGE_REFERENCE";

	/**
	 * Intent key for the ArrayList of references, also a Serializable extra.
	 */
	private static final String EXTRA_MESSAGE_REFERENCES = "com.ixmelor.smartfront.email.EmailMessageView.MESSAGE_REFERENCES";

	private MessageReference mReference;

	/**
	 * Never null after onCreate; positions in it are found with indexOf, so the current reference
	 * is matched by equals.
	 */
	private ArrayList<MessageReference> mReferences;

	private TextView mFrom;

	private TextView mTo;

	private TextView mCc;

	private TextView mSubject;

	private TextView mDate;

	private TextView mContent;

	private View mProgress;

	private TextView mNoDataView;

	private View mPrevious;

	private View mNext;

	/**
	 * Only used from showMessage, which runs on the UI thread, so the one instance is not shared
	 * between threads.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

	/**
	 * @param context           starts the screen (a new task when it is not an Activity)
	 * @param messageReference  the message to show
	 * @param messageReferences the list previous / next step through; may be empty
	 * @param extras            added to the Intent as they are; may be null
	 */
	public static void actionView(Context context, MessageReference messageReference,
			ArrayList<MessageReference> messageReferences, Bundle extras) {
		Intent intent = new Intent(context, EmailMessageView.class);
		intent.putExtra(EXTRA_MESSAGE_REFERENCE, messageReference);
		intent.putExtra(EXTRA_MESSAGE_REFERENCES, messageReferences);
		if (extras != null) {
			intent.putExtras(extras);
		}
		// A Context that is not an Activity has no task to start into, so Android requires
		// FLAG_ACTIVITY_NEW_TASK there.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * The list extra comes back as a plain Serializable, so casting it to
	 * ArrayList<MessageReference> is unchecked.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_message_view);
		mReference = (MessageReference) getIntent().getSerializableExtra(EXTRA_MESSAGE_REFERENCE);
		mReferences = (ArrayList<MessageReference>) getIntent().getSerializableExtra(EXTRA_MESSAGE_REFERENCES);
		// With no list, indexOf always gives -1 and loadMessage hides both arrows, so the screen
		// shows the single message.
		if (mReferences == null) {
			mReferences = new ArrayList<MessageReference>();
		}

		TopBar topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setPageTitle("邮件");
		topBar.setPageHelpVisible(View.GONE);
		topBar.setTopBarListener(new TopBar.TopBarListener() {

			@Override
			public void onPageHelpClick() {
			}

			@Override
			public void onPageBackClick() {
				finish();
			}
		});
		mFrom = (TextView) findViewById(R.id.from);
		mTo = (TextView) findViewById(R.id.to);
		mCc = (TextView) findViewById(R.id.cc);
		mSubject = (TextView) findViewById(R.id.subject);
		mDate = (TextView) findViewById(R.id.date);
		mContent = (TextView) findViewById(R.id.message_content);
		mProgress = findViewById(R.id.email_refresh_progress);
		mNoDataView = (TextView) findViewById(R.id.no_data_message);
		mPrevious = findViewById(R.id.previous);
		mNext = findViewById(R.id.next);
		mPrevious.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With list [A, B, C] and B shown, indexOf gives 1 and this asks for index 0 (A);
				// showReference ignores an index that falls outside the list.
				showReference(mReferences.indexOf(mReference) - 1);
			}
		});
		mNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showReference(mReferences.indexOf(mReference) + 1);
			}
		});
		loadMessage();
	}

	private void showReference(int index) {
		// Out-of-range requests do nothing, so mReference stays put and no fetch starts.
		if (index >= 0 && index < mReferences.size()) {
			mReference = mReferences.get(index);
			loadMessage();
		}
	}

	private void loadMessage() {
		int index = mReferences.indexOf(mReference);
		// With three references, index 0 hides previous and shows next, while index 2 shows
		// previous and hides next.
		mPrevious.setVisibility(index > 0 ? View.VISIBLE : View.GONE);
		// The index != -1 test is needed because -1 is less than size - 1 and would otherwise show
		// next for a reference not in the list.
		mNext.setVisibility(index != -1 && index < mReferences.size() - 1 ? View.VISIBLE : View.GONE);
		mProgress.setVisibility(View.VISIBLE);
		mNoDataView.setVisibility(View.GONE);
		// Captured so the thread fetches the reference current at this moment and the UI callback
		// can compare it by identity with mReference.
		final MessageReference reference = mReference;
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message message = null;
				String error = null;
				// A null reference, or an account uuid no longer known to Preferences, ends as the
				// no-account error.
				Account account = reference == null ? null
						: Preferences.getPreferences(EmailMessageView.this).getAccount(reference.accountUuid);
				if (account == null) {
					error = "没有邮箱账户";
				} else {
					try {
						// A network fetch, which is why it runs on this thread and not on the UI
						// thread.
						message = Store.getRemoteInstance(EmailMessageView.this, account)
								.getMessage(reference.folderName, reference.uid);
						if (message == null) {
							error = "邮件不存在或已被删除";
						}
					} catch (MessagingException e) {
						// Only MessagingException is caught; its message is appended to the fixed
						// error prefix.
						error = "收取邮件失败：" + e.getMessage();
					}
				}
				final Message result = message;
				final String resultError = error;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// A later step through the list has replaced this one.
						if (reference == mReference) {
							showMessage(result, resultError);
						}
					}
				});
			}
		}).start();
	}

	private void showMessage(Message message, String error) {
		mProgress.setVisibility(View.GONE);
		// Every field is cleared so that a failed step through the list does not leave the
		// previous message's content on screen.
		if (message == null) {
			mFrom.setText("");
			mTo.setText("");
			mCc.setVisibility(View.GONE);
			mSubject.setText("");
			mDate.setText("");
			mContent.setText("");
			mNoDataView.setText(error);
			mNoDataView.setVisibility(View.VISIBLE);
			return;
		}
		mFrom.setText(Address.toString(message.getFrom()));
		mTo.setText(Address.toString(message.getTo()));
		mCc.setText(Address.toString(message.getCc()));
		// The Cc row is shown only when the message has at least one Cc address.
		mCc.setVisibility(message.getCc().length > 0 ? View.VISIBLE : View.GONE);
		mSubject.setText(message.getSubject());
		// A message with no sent date shows an empty date instead of a formatted one.
		mDate.setText(message.getSentDate() != null ? mDateFormat.format(message.getSentDate()) : "");
		if (message.getText() == null) {
			mContent.setText("");
		} else if (message.isHtml()) {
			mContent.setText(Html.fromHtml(message.getText()));
		} else {
			mContent.setText(message.getText());
		}
	}
}
