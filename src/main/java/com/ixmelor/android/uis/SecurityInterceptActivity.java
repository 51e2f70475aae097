package com.ixmelor.android.uis;

import android.content.Intent;
import android.os.Bundle;

import com.ixmelor.android.agents.AgentSecurityException;
import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.utils.LogUtils;

import java.io.IOException;

/**
 * Base of the screens that need a logged user. Once per instance, when its creation is complete:
 * <ul>
 * <li>without a logged user, even after restoring the remembered session, the logon activity of
 * {@link #resolveLogonActivityClass()} is started for a result. RESULT_OK runs
 * {@link #onLocalSessionLogged()}, {@link #onFirstSuccessAgentLogged()} and
 * {@link #onSuccessAgentLogged()}; any other result finishes this screen.</li>
 * <li>with a logged user, {@link #onLocalSessionLogged()} runs at once, then the agent session is
 * kept alive in the background; when that succeeds {@link #onSuccessAgentLogged()} runs on the UI
 * thread. A refused session leads to the logon activity; a network failure leaves the screen
 * working on the local data.</li>
 * </ul>
 */
public abstract class SecurityInterceptActivity extends BaseActivity {

	/**
	 * Request code of the logon activity; other request codes go to the subclasses.
	 */
	protected static final int LOGON_REQUEST_CODE = 0x7f01;

	private boolean securityIntercepted = false;

	/**
	 * The check runs here, after the subclass's onCreate and onStart, so the hooks find the
	 * screen built.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (!securityIntercepted) {
			securityIntercepted = true;
			doSecurityIntercept();
		}
	}

	protected void doSecurityIntercept() {
		ContextLogonManager logonManager = ContextLogonManager.get(this);
		if (!logonManager.isUserLogged()) {
			logonManager.restoreRememberedLoggedSession();
		}
		if (logonManager.isUserLogged()) {
			onLocalSessionLogged();
			doKeepAliveLogged();
		} else {
			startLogonActivity();
		}
	}

	protected void startLogonActivity() {
		startActivityForResult(new Intent(this, resolveLogonActivityClass()), LOGON_REQUEST_CODE);
	}

	/**
	 * Runs {@code keepAliveLogged()} on a worker thread; the manager logs in again when the agent
	 * session is older than the configured timeout.
	 */
	protected void doKeepAliveLogged() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ContextLogonManager.get(SecurityInterceptActivity.this).keepAliveLogged();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isFinishing()) {
								onSuccessAgentLogged();
							}
						}
					});
				} catch (AgentSecurityException e) {
					LogUtils.error("Agent session refused: " + e.getMessage());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isFinishing()) {
								startLogonActivity();
							}
						}
					});
				} catch (IOException e) {
					LogUtils.error("Agent not reachable, working offline: " + e.getMessage());
				}
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == LOGON_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				onLocalSessionLogged();
				onFirstSuccessAgentLogged();
				onSuccessAgentLogged();
			} else {
				finish();
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The activity that logs the user on and answers RESULT_OK or RESULT_CANCELED.
	 */
	protected abstract Class<?> resolveLogonActivityClass();

	/**
	 * A logged user is known locally (remembered session or fresh logon). Subclasses call super.
	 */
	protected void onLocalSessionLogged() {
	}

	/**
	 * The user has just logged on through the logon activity. Subclasses call super.
	 */
	protected void onFirstSuccessAgentLogged() {
	}

	/**
	 * The agent accepted the session. Subclasses call super.
	 */
	protected void onSuccessAgentLogged() {
	}

}
