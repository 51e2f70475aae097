/*
 * Screen where the user enters an SMS verification code to complete a logon. A background Timer
 * counts down from 60 and posts each remaining second to handler, which updates the resend label
 * and re-enables it at zero. Enter sends the stored SMS auth token and the typed code through
 * AsyncSMSAuth, whose outcome reaches smsAuthHandler. Resend repeats doPostLogon with the uid and
 * pwd extras on a plain thread, and resendSMSCodeHandler treats error code "14" as a freshly sent
 * code. It refreshes the token and restarts the countdown on the same Timer. The activity reports
 * RESULT_OK only when it finishes after a successful step, and RESULT_CANCELED otherwise.
 */
package com.ixmelor.smartfront.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.android.agents.AgentSecurityException;
import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.uis.BaseActivity;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MessageValidateActivity extends BaseActivity implements View.OnClickListener{
	private static String PHONE_KEY = "com.ixmelor.smartfront.login.PHONE_KEY";
	private static String SMSAUTHTOKEN_KEY = "com.ixmelor.smartfront.login.SMSAUTHTOKEN_KEY";
	/**
	 * Result codes carried as Message.what from the worker threads to the handlers below.
	 */
	private static int AUTH_OK = 0;
	private static int AUTH_ERROR = 1;
	private static int NET_ERROR = 2;
	
	private EditText		mVerificationCodeEditText;
	private TextView		mEnterButton;
	private TextView		mResendButton;
	private TextView		mPhoneText;
	private String			smsAuthToken = "";
	private Timer  mTimer;  
    private TimerTask mTask;
    /**
     * Written on the AsyncTask worker thread and read later on the main thread by smsAuthHandler.
     */
    private String   						mErrorCode;
    private String 							uid;
    private String 							pwd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_validate_activity);
		mVerificationCodeEditText = (EditText)findViewById(R.id.verification_code);
		mEnterButton = (TextView)findViewById(R.id.enter);
		mResendButton = (TextView)findViewById(R.id.resend_verification_code);
		mPhoneText  = (TextView)findViewById(R.id.phone);
		mEnterButton.setOnClickListener(this);
		mResendButton.setOnClickListener(this);
		mResendButton.setEnabled(false);
		this.smsAuthToken = this.getIntent().getStringExtra(SMSAUTHTOKEN_KEY);
		String phone = this.getIntent().getStringExtra(PHONE_KEY);
		mPhoneText.setText(this.getResources().getString(R.string.sms_auth,phone));
		// handAction does not add the uid and pwd extras, so a caller that wants resend to work
		// must add them itself.
		uid = MessageValidateActivity.this.getIntent().getStringExtra("uid");
		pwd = MessageValidateActivity.this.getIntent().getStringExtra("pwd");
		mTimer = new Timer();
		mTask = new TimerTask() {  
			// The first tick, one second after scheduling, sends 59; the sixtieth sends 0, which
			// makes handler cancel the task and restore the resend button.
			int seconds =60 ;
            public void run() {  
            	seconds -- ;
            	handler.sendEmptyMessage(seconds);
            }  
        };  
        mTimer.schedule(mTask, 1000, 1000);
        // Defaults to cancelled so leaving by back reports failure; only the success paths
        // overwrite it with RESULT_OK.
        this.setResult(RESULT_CANCELED);
	}
	public static Intent handAction(Context context,String phone,String smsAuthToken) {
		Intent intent = new Intent(context, MessageValidateActivity.class);
		intent.putExtra(PHONE_KEY, phone);
		intent.putExtra(SMSAUTHTOKEN_KEY, smsAuthToken);
		return intent;
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.enter){
			String smsCode = mVerificationCodeEditText.getText().toString().trim();
			if(!StringUtils.hasText(smsCode)){
				mVerificationCodeEditText.setText(null);
				mVerificationCodeEditText.requestFocus();
				mVerificationCodeEditText.setError("请输入短信验证码");
			}else{
				// Disabled to block duplicate submissions and re-enabled in onPostExecute whatever
				// the outcome.
				mEnterButton.setEnabled(false);
				AsyncSMSAuth codeandpwd = new AsyncSMSAuth();
				codeandpwd.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, smsAuthToken,smsCode);
			}
		}else if(id == R.id.resend_verification_code){
			mResendButton.setEnabled(false);
			resendSMSCode();
		}
	}
	
	/**
	 * params[0] is the SMS auth token and params[1] the typed code; an IOException maps to
	 * NET_ERROR and an AgentSecurityException to AUTH_ERROR with its code kept in mErrorCode.
	 */
	private class AsyncSMSAuth extends AsyncTask<String,Boolean,Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			int result=AUTH_OK;
			try{
				ContextLogonManager.get(MessageValidateActivity.this).validateMessageCode(params[0], params[1]);
				// Runs only if validation did not throw, so the account status is fetched after a
				// successful code check.
				ContextLogonManager.get(MessageValidateActivity.this).getAccountStatus();
			}catch(IOException e){
				e.printStackTrace();
				result=NET_ERROR;
			}catch(AgentSecurityException e){
				result=AUTH_ERROR;
				mErrorCode = e.getCode();
				
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The result becomes Message.what; the cancelled flag rides in obj but the handler
			// reads only what.
			Message message = smsAuthHandler.obtainMessage(result,isCancelled());
			smsAuthHandler.sendMessage(message);
			mEnterButton.setEnabled(true);
			super.onPostExecute(result);
		}
	}
	
	
	Handler smsAuthHandler = new Handler() {
        public void handleMessage(Message message) {
        	int result=message.what;
        	if (result==AUTH_OK) {
        		MessageValidateActivity.this.setResult(RESULT_OK);
        		MessageValidateActivity.this.finish();
        	}else if(result==AUTH_ERROR){
        		// For code "15" the status message is shown but the resend button and countdown
        		// are left as they are; any other code re-enables resend at once.
        		if("15".equals(mErrorCode)){
        			Toast.makeText(MessageValidateActivity.this,ContextLogonManager.get(MessageValidateActivity.this).getStatusMessage(mErrorCode), Toast.LENGTH_SHORT).show();
				}else{
					resetResendButton(true);
					Toast.makeText(MessageValidateActivity.this,ContextLogonManager.get(MessageValidateActivity.this).getStatusMessage(mErrorCode), Toast.LENGTH_SHORT).show();
				}
        	}else{
            	resetResendButton(true);
        		Toast.makeText(MessageValidateActivity.this,"网络超时，验证失败",Toast.LENGTH_SHORT).show();
        	}
        }
    };
    
    /**
     * Runs on the main thread and receives remaining seconds from the timer task as msg.what.
     */
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){  
        
        @Override  
        public void handleMessage(Message msg) {  
            if(msg.what == 0){  
                mTask.cancel();
                resetResendButton(true);
            }else{  
                mResendButton.setText("再次获取短信验证码(" + msg.what + "秒)");  
             }  
        }  
          
    };  
    
    /**
     * Passing false only disables the button; true also cancels the countdown task and swaps the
     * timer text for the plain underlined label.
     */
    private void resetResendButton(boolean ebnable){
    	mResendButton.setEnabled(ebnable);
    	if(ebnable){
    		if(mTask!=null){
    			mTask.cancel();
    		}
    		mResendButton.setText(Html.fromHtml("<u>再次获取短信验证码</u>"));
    		
    	}
    }
    
	protected void onDestroy(){
		// Cancelling the task and the Timer stops ticks from posting after destroy; nulling mTimer
		// makes a late resend reply skip rescheduling.
		if(mTask!=null){
			mTask.cancel();
		}
		if(mTimer!= null){
			mTimer.cancel();
			mTimer = null;
		}
		super.onDestroy();
	}
	
	private void resendSMSCode(){
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				int result=AUTH_OK;
				// Stays empty on success and on network failure; only AUTH_ERROR carries a server
				// code.
				String code="";
				try{
					ContextLogonManager.get(MessageValidateActivity.this).doPostLogon(uid,pwd);
				}catch(AgentSecurityException e){
					result=AUTH_ERROR;
					code=e.getCode();
					e.printStackTrace();
				}catch(IOException e){
					e.printStackTrace();
					result=NET_ERROR;
				}
				Message message = resendSMSCodeHandler.obtainMessage(result,code);
				resendSMSCodeHandler.sendMessage(message);
			}
		});
		thread.start();
	}
	
	Handler resendSMSCodeHandler = new Handler() {
		public void handleMessage(Message message) {
			int result=message.what;
			// doPostLogon returning without an exception is treated as full success and closes the
			// screen with RESULT_OK.
			if (result==AUTH_OK) {
				MessageValidateActivity.this.setResult(RESULT_OK);
				MessageValidateActivity.this.finish();
        	}else if(result==AUTH_ERROR){
        		String errCode = (String)message.obj;
        		// code "14" means a new SMS code was sent
        		if("14".equals(errCode)){
        			// The new token replaces the one the next Enter press sends.
        			smsAuthToken = ContextLogonManager.get(MessageValidateActivity.this).getStatusMessage("sms_auth_token");
        			Toast.makeText(MessageValidateActivity.this,"验证码已发送",Toast.LENGTH_SHORT).show();
        			mResendButton.setText("再次获取短信验证码(60秒)"); 
        			// A fresh TimerTask is needed because a cancelled TimerTask cannot be
        			// scheduled again.
        			mTask= new TimerTask() {  
        				int seconds =60 ;
                        public void run() {  
                        	seconds -- ;
                        	handler.sendEmptyMessage(seconds);
                        }  
                    };  
                    // Skipped after onDestroy has cancelled and cleared the Timer, since a
                    // cancelled Timer rejects new tasks.
                    if(mTimer!=null){
                    	mTimer.schedule(mTask, 1000, 1000);
                    }
        		}else{
        			resetResendButton(true);
        			Toast.makeText(MessageValidateActivity.this,ContextLogonManager.get(MessageValidateActivity.this).getStatusMessage(errCode), Toast.LENGTH_SHORT).show();
        		}
        	}else{
        		resetResendButton(true);
        		Toast.makeText(MessageValidateActivity.this,"网络超时，重发验证码失败",Toast.LENGTH_SHORT).show();
        	}
		}
	};
	
}
