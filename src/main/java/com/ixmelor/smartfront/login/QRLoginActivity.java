/*
 * Screen that answers a login request from a desktop or web client, identified by a token and a
 * login type read from the intent. Every answer goes to ContextLogonManager.doConfirmLogin on a
 * background thread: "1" confirms, "0" declines, and "2" is sent as soon as the screen is created
 * when it was opened through handActionFromQr. The confirm result reaches doConfirmLoginHandler,
 * which either closes the screen or swaps the buttons for an error message and a close button.
 * Once the activity has been stopped, needToFinish makes its next onStart finish it, so the
 * request screen is not shown again after the user leaves.
 */
package com.ixmelor.smartfront.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.android.agents.AgentSecurityException;
import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.service.IMService;
import com.ixmelor.smartfront.view.TopBar;

import java.io.IOException;

public class QRLoginActivity extends MySecurityInterceptActivity  implements View.OnClickListener{
    private TextView mLoginButton;

	private TextView mCancelButton;

	private static String TOKEN_KEY = "com.ixmelor.smartfront.login.QRLoginActivity.TOKEN_KEY";

	private static String LOGIN_TYPE_KEY = "com.ixmelor.smartfront.login.QRLoginActivity.LOGIN_TYPE_KEY";
	private static String LOGIN_FROM_KEY = "com.ixmelor.smartfront.login.QRLoginActivity.LOGIN_FROM_KEY";

	private static int AUTH_OK = 0;

	private static int AUTH_ERROR = 1;

	private static int NET_ERROR = 2;

	private String mToken;

	private String mLoginType;

	private IMService mService;

	private TextView mErrorInfo;

	private TextView mCloseButton;

	private TextView mLoginTypeView;

	private ProgressBar mProgressBar;

	/**
	 * Set in onStop and checked in onStart; it is never reset, so the first stop makes the screen
	 * one-shot.
	 */
	private boolean needToFinish=false;

	private ServiceConnection mServiceConnection = new ServiceConnection() {

		// mService is set only once the binding is delivered, and unBindIMService relies on it
		// being non-null before unbinding.
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = ((IMService.IMBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	private void bindIMService() {
		try {
			// Binds only when a user is logged in; any exception, including from the logon check,
			// is printed and swallowed.
			if (ContextLogonManager.get(QRLoginActivity.this).isUserLogged()) {
				Intent serviceIntent = new Intent(QRLoginActivity.this,IMService.class);
				bindService(serviceIntent, mServiceConnection,Context.BIND_AUTO_CREATE);
			}
		} catch (Exception e) {
			System.out.println("bindIMService");
			e.printStackTrace();
		}
	}

	private void unBindIMService() {
		try {
			if (mService != null) {
				unbindService(mServiceConnection);
			}
		} catch (Exception e) {
			System.out.println("unBindIMService");
			e.printStackTrace();
		}
	}

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.qr_login_activity);
		
		mToken = this.getIntent().getStringExtra(TOKEN_KEY);
		mLoginType = this.getIntent().getStringExtra(LOGIN_TYPE_KEY);
		TopBar topBar = (TopBar)findViewById(R.id.top_bar);
		topBar.setPageTitle("");
		topBar.setTopBarListener(new TopBar.TopBarListener() {
			@Override
			public void onPageHelpClick() {

			}
			@Override
			public void onPageBackClick() {
				// Declining sends "0" in the background and closes the screen without waiting for
				// the reply.
				doCancelAndNotify("0");
				QRLoginActivity.this.finish();
			}
		});
		topBar.setBackButtonBackground(R.drawable.btn_shutdownpage);
		mLoginButton = (TextView)findViewById(R.id.login);
		mCancelButton = (TextView)findViewById(R.id.cancel);
		mErrorInfo = (TextView)findViewById(R.id.login_errorinfo);
		mCloseButton = (TextView)findViewById(R.id.close);
		mLoginButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		mCloseButton.setOnClickListener(this);
		mLoginTypeView = (TextView)findViewById(R.id.login_type);
		mProgressBar = (ProgressBar)findViewById(R.id.progressbar);
		// "D" picks the desktop label; any other value, including null, shows the web label.
		if("D".equals(mLoginType)){
			mLoginTypeView.setText("和信•桌面端请求登录");
		}else{
			mLoginTypeView.setText("和信•网页端请求登录");
		}
		// Defaults to 0, so only intents from handActionFromQr, which put 1, send the "2" notice.
		if(this.getIntent().getIntExtra(LOGIN_FROM_KEY, 0) == 1){
			doCancelAndNotify("2");
		}
	}
	/**
	 * The delivered intent is ignored, so mToken and mLoginType keep the values read in onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent){
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(needToFinish){
			finish();
		}
	}


	@Override
	protected void onStop() {
		super.onStop();
		needToFinish=true;
	}


	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		if(R.id.login == id){
			doConfirmLogin();
		}else if(R.id.cancel == id){
			doCancelAndNotify("0");
			finish();
		}else if(R.id.close ==id){
			finish();
		}
	}
	
	/**
	 * Fire-and-forget: failures are only printed and the user gets no feedback.
	 */
	private void doCancelAndNotify(final String confirm){
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					ContextLogonManager.get(QRLoginActivity.this).doConfirmLogin(mToken,confirm,mLoginType);
				} catch (AgentSecurityException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}
	
	private void doConfirmLogin(){
		mProgressBar.setVisibility(View.VISIBLE);
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				int result = AUTH_OK;
				String code="";
				try {
					ContextLogonManager.get(QRLoginActivity.this).doConfirmLogin(mToken,"1",mLoginType);
					// Reached only when doConfirmLogin did not throw, so a confirmed login closes
					// the screen from the worker thread.
					QRLoginActivity.this.finish();
				} catch (AgentSecurityException e) {
					result = AUTH_ERROR;
					code = e.getCode();
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					result = NET_ERROR;
				}
				// After a success finish() has already been requested, so isFinishing() is
				// normally true and in practice only failures reach the handler.
				if(!isFinishing()){
					Message msg = doConfirmLoginHandler.obtainMessage(result,code);
					doConfirmLoginHandler.sendMessage(msg);
				}
			}
		});
		thread.start();
	}
	
	Handler doConfirmLoginHandler = new Handler() {
		public void handleMessage(Message message) {
			mProgressBar.setVisibility(View.GONE);
			int result = message.what;
			String code = (String)message.obj;
			if(result==AUTH_OK){
				QRLoginActivity.this.setResult(RESULT_OK);
				QRLoginActivity.this.finish();
			}else if(result==AUTH_ERROR){
				// After a server rejection the login cannot be retried from this screen; only the
				// close button remains.
				setView(true);
				mErrorInfo.setText(ContextLogonManager.get(QRLoginActivity.this).getStatusMessage(code));
			}else{
				Toast.makeText(QRLoginActivity.this, "请检查您的网络设置，恢复网络通畅后再试", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * true hides cancel and login and shows the error text and close button; false restores the
	 * initial layout.
	 */
	private void setView(boolean error){
		if(error){
			mCancelButton.setVisibility(View.INVISIBLE);
			mLoginButton.setEnabled(false);
			mLoginButton.setVisibility(View.GONE);
			mErrorInfo.setVisibility(View.VISIBLE);
			mCloseButton.setVisibility(View.VISIBLE);
		}else{
			mCancelButton.setVisibility(View.VISIBLE);
			mLoginButton.setEnabled(true);
			mLoginButton.setVisibility(View.VISIBLE);
			mErrorInfo.setVisibility(View.INVISIBLE);
			mCloseButton.setVisibility(View.INVISIBLE);
		}
	}
	
	public static void handActionFromQr(Context context,String token,String loginType){
		Intent intent = new Intent(context,QRLoginActivity.class);
		intent.putExtra(TOKEN_KEY, token);
		intent.putExtra(LOGIN_TYPE_KEY, loginType);
		// The value 1 makes onCreate send the "2" notice immediately.
		intent.putExtra(LOGIN_FROM_KEY, 1);
		context.startActivity(intent);
	}
	
	public static void handAction(Context context,String token,String loginType){
		Intent intent = new Intent(context,QRLoginActivity.class);
		intent.putExtra(TOKEN_KEY, token);
		intent.putExtra(LOGIN_TYPE_KEY, loginType);
		context.startActivity(intent);
	}
	
	public static void handActionClearTop(Context context,String token,String loginType){
		Intent intent = new Intent(context,QRLoginActivity.class);
		intent.putExtra(TOKEN_KEY, token);
		intent.putExtra(LOGIN_TYPE_KEY, loginType);
		// FLAG_ACTIVITY_NEW_TASK lets the screen be started from a context that is not an
		// activity, such as a service.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

}
