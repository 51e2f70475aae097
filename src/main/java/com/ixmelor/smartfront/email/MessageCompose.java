/*
 * Writes a new message and sends it through the account's outgoing transport on a background
 * thread. The two actionCompose methods build the Intent through createIntent with an account
 * uuid, one of them adding a mailto: URI; onCreate resolves the account, falling back to the
 * default one and finishing when there is none, wires the views and fills the fields from mailto
 * only on a fresh start. The add button opens the address picker, and onActivityResult puts the
 * picked addresses into the To field. send parses the three address fields, builds a Message and
 * hands it to a thread; mSending blocks a second send until the result returns on the UI thread,
 * which closes the screen on success.
 */
package com.ixmelor.smartfront.email;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Transport;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.view.TopBar;

/**
 * Writes a new message and sends it through the account's outgoing server. The recipients are
 * typed (comma separated) or picked from the organisation with
 * {@link EmailAddressMultiChoseActivity}; a mailto: URI fills the fields in advance.
 */
public class MessageCompose extends MySecurityInterceptActivity {

	/**
	 * Intent key for the sending account's uuid; its value may be null.
	 */
	private static final String EXTRA_ACCOUNT = "com.ixmelor.smartfront.email.MessageCompose.ACCOUNT";

	/**
	 * Request code that ties the picker's result to the To field in onActivityResult.
	 */
	private static final int REQUEST_CHOSE_TO = 1;

	private Account mAccount;

	private EditText mTo;

	private EditText mCc;

	private EditText mBcc;

	private EditText mSubject;

	private EditText mContent;

	private View mProgress;

	/**
	 * Read and written only on the UI thread: set in send and cleared in the result callback.
	 */
	private boolean mSending = false;

	/**
	 * @param account the sending account; null for the default one
	 */
	public static void actionCompose(Context context, Account account) {
		// A null account passes a null uuid, which onCreate answers with the default account.
		context.startActivity(createIntent(context, account != null ? account.getUuid() : null));
	}

	/**
	 * @param mailto e.g. {@code mailto:"Name" <a@corp.example>?subject=Hello}
	 */
	public static void actionCompose(Context context, String accountUuid, Uri mailto) {
		Intent intent = createIntent(context, accountUuid);
		// onCreate fills the fields from this URI only when its scheme is mailto.
		intent.setData(mailto);
		context.startActivity(intent);
	}

	private static Intent createIntent(Context context, String accountUuid) {
		Intent intent = new Intent(context, MessageCompose.class);
		intent.putExtra(EXTRA_ACCOUNT, accountUuid);
		// Starting from a Context that is not an Activity requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_compose);
		String accountUuid = getIntent().getStringExtra(EXTRA_ACCOUNT);
		Preferences preferences = Preferences.getPreferences(this);
		mAccount = accountUuid != null ? preferences.getAccount(accountUuid) : null;
		if (mAccount == null) {
			// An unknown uuid also lands here, so a stale account id falls back to the default
			// account.
			mAccount = preferences.getDefaultAccount();
		}
		if (mAccount == null) {
			Toast.makeText(this, "没有邮箱账户", Toast.LENGTH_SHORT).show();
			finish();
			// Returning stops the view setup below from running for a screen that is already
			// finishing.
			return;
		}

		TopBar topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setPageTitle("写邮件");
		// The top bar's help button is relabelled and reused as the send button.
		topBar.mPageHelp.setText("发送");
		topBar.setPageHelpVisible(View.VISIBLE);
		topBar.setTopBarListener(new TopBar.TopBarListener() {

			@Override
			public void onPageHelpClick() {
				send();
			}

			@Override
			public void onPageBackClick() {
				finish();
			}
		});
		mTo = (EditText) findViewById(R.id.to);
		mCc = (EditText) findViewById(R.id.cc);
		mBcc = (EditText) findViewById(R.id.bcc);
		mSubject = (EditText) findViewById(R.id.subject);
		mContent = (EditText) findViewById(R.id.message_content);
		mProgress = findViewById(R.id.email_refresh_progress);
		findViewById(R.id.email_addMore).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker starts with the addresses already typed checked.
				startActivityForResult(EmailAddressMultiChoseActivity.handleAddressChoseAction(
						MessageCompose.this, Address.parse(mTo.getText().toString())),
						REQUEST_CHOSE_TO);
			}
		});

		Uri data = getIntent().getData();
		// The savedInstanceState check fills from mailto only on the first start, so recreating
		// the screen does not overwrite what was typed since.
		if (savedInstanceState == null && data != null && "mailto".equalsIgnoreCase(data.getScheme())) {
			fillFromMailto(data);
		}
	}

	/**
	 * The recipients come before "?", then the parameters to, cc, bcc, subject and body, each
	 * %-encoded.
	 */
	private void fillFromMailto(Uri mailto) {
		String part = mailto.getEncodedSchemeSpecificPart();
		int query = part.indexOf('?');
		String to = Uri.decode(query == -1 ? part : part.substring(0, query));
		String cc = "";
		String bcc = "";
		if (query != -1) {
			for (String param : part.substring(query + 1).split("&")) {
				int equals = param.indexOf('=');
				// A parameter without '=' has no value and is skipped.
				if (equals == -1) {
					continue;
				}
				String name = Uri.decode(param.substring(0, equals));
				String value = Uri.decode(param.substring(equals + 1));
				if ("to".equalsIgnoreCase(name)) {
					// to parameters are joined with commas onto the recipients before '?', so both
					// end up in the To field.
					to = to.length() > 0 ? to + "," + value : value;
				} else if ("cc".equalsIgnoreCase(name)) {
					// A repeated cc or bcc parameter keeps only its last value, unlike to.
					cc = value;
				} else if ("bcc".equalsIgnoreCase(name)) {
					bcc = value;
				} else if ("subject".equalsIgnoreCase(name)) {
					mSubject.setText(value);
				} else if ("body".equalsIgnoreCase(name)) {
					mContent.setText(value);
				}
			}
		}
		// Each field gets the text Address.toString gives for the parsed list, not the raw decoded
		// string.
		mTo.setText(Address.toString(Address.parse(to)));
		mCc.setText(Address.toString(Address.parse(cc)));
		mBcc.setText(Address.toString(Address.parse(bcc)));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CHOSE_TO && resultCode == RESULT_OK && data != null) {
			// The two arrays pair by index: names[i] is the display name for emails[i]; with no
			// names array the addresses get no name.
			String[] emails = data.getStringArrayExtra(EmailAddressMultiChoseActivity.EMAIL_ADDRESS);
			String[] names = data.getStringArrayExtra(EmailAddressMultiChoseActivity.EMAIL_PERSON_NAME);
			if (emails != null) {
				Address[] addresses = new Address[emails.length];
				for (int i = 0; i < emails.length; i++) {
					addresses[i] = new Address(emails[i], names != null ? names[i] : null);
				}
				// The whole To field is replaced by the picked list.
				mTo.setText(Address.toString(addresses));
			}
		}
	}

	private void send() {
		// A tap while a send is running does nothing.
		if (mSending) {
			return;
		}
		Address[] to = Address.parse(mTo.getText().toString());
		Address[] cc = Address.parse(mCc.getText().toString());
		Address[] bcc = Address.parse(mBcc.getText().toString());
		// One recipient in any of To, Cc or Bcc is enough; an empty subject or body is allowed.
		if (to.length + cc.length + bcc.length == 0) {
			Toast.makeText(this, R.string.message_compose_error_no_recipients, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!isNetworkConnected()) {
			// Nothing is sent here and mSending stays false, so a later tap can try again.
			return;
		}
		// The message is built from the field text on the UI thread, so the thread below does not
		// touch any view.
		final Message message = new Message();
		message.setTo(to);
		message.setCc(cc);
		message.setBcc(bcc);
		message.setSubject(mSubject.getText().toString());
		message.setText(mContent.getText().toString());
		mSending = true;
		mProgress.setVisibility(View.VISIBLE);
		final Account account = mAccount;
		new Thread(new Runnable() {

			@Override
			public void run() {
				String error = null;
				try {
					// A network send, which is why it runs on this thread.
					Transport.getInstance(account).sendMessage(message);
				} catch (MessagingException e) {
					error = e.getMessage();
				}
				final String resultError = error;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Cleared before the outcome is shown, so a failed send can be retried
						// with the same fields.
						mSending = false;
						mProgress.setVisibility(View.GONE);
						if (resultError != null) {
							Toast.makeText(MessageCompose.this, "发送失败：" + resultError,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(MessageCompose.this, "发送成功", Toast.LENGTH_SHORT).show();
							// The screen closes only on success; on failure the draft stays for
							// another attempt.
							finish();
						}
					}
				});
			}
		}).start();
	}
}
