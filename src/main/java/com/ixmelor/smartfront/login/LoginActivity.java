/*
 * Shows a username and password sign-in screen and runs the logon off the UI thread. A login click
 * checks connectivity and that both fields are filled, locks the inputs and starts an AsyncTask
 * that calls the shared ContextLogonManager. The task posts its result code and a cancelled flag
 * to this activity's Handler. handleMessage then either finishes with RESULT_OK, opens an SMS
 * validation screen, or unlocks the inputs and reports the error. The task writes mErrorCode and
 * mErrorMsg before posting, and the handler reads them afterwards. The activity starts with
 * RESULT_CANCELED, so a caller sees cancellation unless a logon succeeds.
 */
package com.ixmelor.smartfront.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixmelor.android.agents.AgentSecurityException;
import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.HttpClientLogonManager;
import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.agents.User;
import com.ixmelor.android.daemon.DataDaemonTaskHelper;
import com.ixmelor.android.daemon.DataDaemonTaskListener;
import com.ixmelor.android.daemon.DataDaemonTaskResult;
import com.ixmelor.android.uis.BaseActivity;
import com.ixmelor.android.utils.DateUtils;
import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.R;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class LoginActivity extends BaseActivity implements Handler.Callback{
   
    /**
     * Result codes used both as the AsyncTask result and as Message.what; handleMessage switches
     * on them, and any other value falls to its default branch.
     */
    public static final int LOGON_SUCCESS = 0;// 登录成功
    public static final int LOGON_ERR_USERPWD = 1;// 用户名或密码错误
    public static final int LOGON_ERR_NETWORK = 2;// 网络服务器不可用
    public static final int LOGON_ERR_OTHER = 3;// 其它错误
    
    /**
     * Request code for MessageValidateActivity; onActivityResult closes the screen on
     * RESULT_CANCELED and retries the logon on any other result.
     */
    public static final int REQUEST_SMS_VALIDATE = 1;
    
    private EditText edtUsername,edtPassword;
    private CheckBox cb_isShowPassWord;
    private ProgressBar progressBar;
    private Button btnLogin,btnCancel;
	private InputMethodManager mInputMethodManager;
    /**
     * The running logon task, or null when none is running; doCancelLogon and handleMessage change
     * it only while holding the activity's lock.
     */
    private AsyncLogonThread logonAsynTask;
    private Handler handler;
    /**
     * Set in onCreate when a logon history exists, so setLogonComponentStatus keeps the prefilled
     * username locked even when it re-enables the other inputs.
     */
    private boolean hasLoggedUser = false;
    private boolean onPause = false;
    /**
     * Code taken from AgentSecurityException; the value "14" sends handleMessage to SMS validation
     * instead of an error dialog.
     */
    private String mErrorCode;
    /**
     * Shown by the default branch of handleMessage and by the credentials dialog; the background
     * task overwrites it and falls back to this same text when a failure carries no message.
     */
    private String mErrorMsg = "加载用户信息失败";
    /**
     * Read from the boolean extra "sendIntentToLogin", which defaults to false.
     */
    private boolean isFromOtherApp = false;//判断是从别的应用还是本应用启动自己 true代表是其他应用启动自己

    protected static final int UpdateLogonProgressBar = 1;
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back calls BaseActivity.finishAllActivity, then cancels any logon and finishes;
        // returning true stops the default back handling from also running.
        if(KeyEvent.KEYCODE_BACK == keyCode){
        	BaseActivity.finishAllActivity();
            doCancelLogon();
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * cancel(true) interrupts the background thread; AsyncTask then calls onCancelled, whose
     * message reaches handleMessage with obj true, and that branch logs the user out.
     */
    protected void doCancelLogon() {
        synchronized(this) {
            if (logonAsynTask != null) {
                logonAsynTask.cancel(true);
                logonAsynTask = null;
            }
            finish();
        }

    }
    
    
    /**
     * 设置widget是否能够编辑 
     * @param enabled  false不能编辑，true能编辑
     */
    protected void setLogonComponentStatus(boolean enabled) {
    	
    	// The username stays disabled whenever a history user filled it, so re-enabling after a
    	// failed logon never unlocks it.
    	if(hasLoggedUser)
    		edtUsername.setEnabled(false);
    	else
    		edtUsername.setEnabled(enabled);
        edtPassword.setEnabled(enabled);
        btnLogin.setEnabled(enabled);
    }
    
    private View mRootView;
    private View mUidView;
    private View mPwdView;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
        mRootView = findViewById(R.id.rootView);
        mUidView = findViewById(R.id.uid_layout);
        mPwdView = findViewById(R.id.pwd_layout);
        
        // Only the first history entry is used, and only to prefill and lock the username.
        List<User> loggedHistory = ContextLogonManager.get(this).getHistoryLoggedUsers();
        edtUsername = (EditText) findViewById(R.id.user);
        edtPassword = (EditText) findViewById(R.id.userPassword);
        cb_isShowPassWord = (CheckBox)findViewById(R.id.cb_isShowPassword);
        mInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        
        
        // Returning false leaves the touch unconsumed, so the EditText still gets focus and moves
        // its cursor normally.
        edtUsername.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if(event.getAction()==MotionEvent.ACTION_UP ){
					
				}
				
				return false;
			}
		});
        
        edtPassword.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if(event.getAction() == MotionEvent.ACTION_UP){
					
				}
				
				return false;
			}
		});
        // The Handler is built on the main thread, so handleMessage runs on the UI thread and may
        // touch views.
        handler = new Handler(this);
        if (loggedHistory.size() > 0) {

            edtUsername.setText(loggedHistory.get(0).getUid());
            edtUsername.setEnabled(false);
            hasLoggedUser = true;

        }

        // Stays the result unless handleMessage sets RESULT_OK after a successful logon.
        setResult(RESULT_CANCELED);

        progressBar =(ProgressBar) findViewById(R.id.loadProgressBar);
        // The bar is indeterminate and INVISIBLE rather than GONE, so it keeps its space in the
        // layout while hidden.
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.INVISIBLE);
        
        btnLogin = (Button)findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a network, showDialog(0) opens the dialog built in onCreateDialog(int),
                // which offers the network settings.
                if(!NetUtils.isNetworkAlive(LoginActivity.this)){
                    showDialog(0);
                }else{
                	
                	// An empty username, as judged by StringUtils.hasText, is cleared and flagged;
                	// the password is only checked for zero length, so a password of spaces passes
                	// here.
                	if(!StringUtils.hasText(edtUsername.getText().toString())){
                		edtUsername.setText(null);
                		edtUsername.requestFocus();
                		edtUsername.setError("必须输入用户名");
                		
                	}else if(edtPassword.getText().toString().length() ==0){
                		
                		edtPassword.requestFocus();
                		edtPassword.setError("必须输入用户密码");
                		
                	}else{
                		// Inputs are locked and the keyboard hidden before the task starts.
                		// THREAD_POOL_EXECUTOR runs it in parallel instead of queueing behind
                		// other AsyncTasks. The username is trimmed and lowercased (" Alice "
                		// becomes "alice"); the password is passed exactly as typed.
                		setLogonComponentStatus(false);
                		progressBar.setVisibility(View.VISIBLE);
                		mInputMethodManager.hideSoftInputFromWindow(edtPassword.getWindowToken(), 0);
                		logonAsynTask = new AsyncLogonThread();
                		logonAsynTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                				edtUsername.getText().toString().trim().toLowerCase(),edtPassword.getText().toString());  
                	}
                	
                }
            }
        });
        // The button starts unclickable; the two text watchers below make it clickable only while
        // both fields have text.
        btnLogin.setClickable(false);
        
        edtUsername.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// Each watcher checks its own text plus the other field, swapping the background
				// between entrance_button and passwd_input as the button turns clickable or not.
				if(StringUtils.hasText(s.toString()) && StringUtils.hasText(edtPassword.getText().toString())){
					btnLogin.setBackgroundResource(R.drawable.entrance_button);
					btnLogin.setClickable(true);
				}else{
					btnLogin.setBackgroundResource(R.drawable.passwd_input);
					btnLogin.setClickable(false);
				}
			}
		});
        
        edtPassword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				if(StringUtils.hasText(s.toString()) && StringUtils.hasText(edtUsername.getText().toString())){
					btnLogin.setBackgroundResource(R.drawable.entrance_button);
					btnLogin.setClickable(true);
				}else{
					btnLogin.setBackgroundResource(R.drawable.passwd_input);
					btnLogin.setClickable(false);
				}
			}
		});
        
        btnCancel = (Button)findViewById(R.id.btn_logout);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCancelLogon();
            }
        });
        
        // Checked shows the password in plain text, unchecked masks it; either way the cursor is
        // put back at the end of the text.
        cb_isShowPassWord.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if(isChecked){
					edtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					edtPassword.setSelection(edtPassword.getText().toString().length());
				}else{
					edtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
					edtPassword.setSelection(edtPassword.getText().toString().length());
				}
				edtPassword.postInvalidate();
			}
		});
        
        isFromOtherApp = getIntent().getBooleanExtra("sendIntentToLogin", false);
    }
    
    private void getRemoteClientApp(){
    	
    	// Starts a data sync of LocalDataMeta.clientApp whose progress is reported to
    	// clientAppDeamonLoadListener.
    	LocalDataMeta mClientAppDM = LocalDataMeta.clientApp;
    	DataDaemonTaskHelper mDaemonTaskHelper = new DataDaemonTaskHelper(this,mClientAppDM,new clientAppDeamonLoadListener());
    	mDaemonTaskHelper.postDataSyncTask();
    	Log.d("lala", "获取应用");
    }
    
    protected class clientAppDeamonLoadListener implements DataDaemonTaskListener{

		@Override
		public void onResult(DataDaemonTaskResult result) {
			// Results that arrive after the activity began finishing are dropped, so no views or
			// toasts are touched on a closing screen.
			if (LoginActivity.this.isFinishing()) {
				return;
			}
			// Prefixed to the error toast, so the shown text reads as the update time followed by
			// a newline and the error.
			String updateTime = "更新于" + DateUtils.rebuildTime(new Date()) + "\n";
			
			switch (result.getResultCode()) {
			case DataDaemonTaskResult.DataSyncTasking:
				progressBar.setVisibility(View.VISIBLE);
				System.out.println("DataSyncTasking");

				break;
			case DataDaemonTaskResult.CancelSynchronization:
				progressBar.setVisibility(View.GONE);
				System.out.println("CancelSynchronization");

				break;
			case DataDaemonTaskResult.DataInitiateSynchronized:
				System.out.println("DataInitiateSynchronized");

				break;
			case DataDaemonTaskResult.DataIncrementalSynchronized:
				System.out.println("DataIncrementalSynchronized");

				break;
			// A finished sync closes this screen.
			case DataDaemonTaskResult.CompleteSynchronization:
				progressBar.setVisibility(View.GONE);

				finish();

				break;
			case DataDaemonTaskResult.ErrorSynchronization:

				// With a completeCount of 5 the toast reads "获取5条，但出现错误: " followed by the error
				// message; with 0 it uses the plain "获取数据出错: " form.
				int completeCount = result.getCompleteCount();
				String infoError = String.format("获取数据出错: %s", result
						.getErrorThrowable().getMessage());
				if (completeCount > 0)
					infoError = String.format("获取%d条，但出现错误: %s", completeCount,
							result.getErrorThrowable().getMessage());

				Toast.makeText(LoginActivity.this, updateTime + infoError, Toast.LENGTH_LONG)
						.show();
				progressBar.setVisibility(View.GONE);
				System.out.println("ErrorSynchronization");
				break;
			}
		}
    	
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	// Runs on every onStart, so the field animations replay each time the screen becomes
    	// visible again, for example after the SMS screen returns.
    	startAnimation();
    }
    
    private void startAnimation() {
    	Animation uidAnimation = AnimationUtils.loadAnimation(this, R.anim.uid_animation);
    	mUidView.startAnimation(uidAnimation);
    	Animation pwdAnimation = AnimationUtils.loadAnimation(this, R.anim.pwd_animation);
    	mPwdView.startAnimation(pwdAnimation);
	}

	@Override
    protected void onPause() {
        onPause = true;
        super.onPause();
    }

    /**
     * Builds the no-network dialog whatever the id; onCreateDialog(int, Bundle) delegates only id
     * 0 here. The negative button has no listener, so it just dismisses the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setMessage("当前无网络连接，是否进行网络设置");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                NetUtils.launchNetworkSetup(LoginActivity.this);
            }
        });
        builder.setNegativeButton("取消", null);

        return builder.create();
    }
    
    /**
     * Follows getCause() to the innermost throwable. For a RuntimeException caused by an
     * IOException caused by a SocketTimeoutException, it returns the timeout's message, which may
     * be null.
     */
    private String getRootCauseMessage(Throwable t){
        Throwable temp;
        do{
            temp = t.getCause();
            if(temp != null)
                t = temp;
        }while(temp != null);
        
        return t.getMessage();
    }
    
    /**
     * Takes the lowercased username and the password as its two parameters and returns one of the
     * LOGON_ codes.
     */
    private class AsyncLogonThread extends AsyncTask<String, Boolean, Integer>{

		@Override
		protected Integer doInBackground(String... paramArrayOfParams) {
			// Left as LOGON_ERR_OTHER when the failure is neither a security exception nor an
			// IOException.
			int result=LOGON_ERR_OTHER;
			try{
				ContextLogonManager.get(LoginActivity.this).logonAgent(paramArrayOfParams[0], paramArrayOfParams[1]);
				result=LOGON_SUCCESS;
			}
			catch(AgentSecurityException e){
 
				result = LOGON_ERR_USERPWD;
				mErrorCode = e.getCode();
				mErrorMsg = e.getMessage();
			}
			catch(IOException e){
				// Network failures leave mErrorMsg unchanged, because handleMessage shows a fixed
				// text for this code.
				result = LOGON_ERR_NETWORK;
			}
			catch(Throwable e){
				// The innermost cause's message is shown if it has text; otherwise the default
				// message is restored so an earlier attempt's text is not shown again.
				String msg = getRootCauseMessage(e);
				if(StringUtils.hasText(msg)){
					mErrorMsg = msg;
				}
				else{
					mErrorMsg = "加载用户信息失败";
				}
				
			}
			
			System.out.println("canceld:"+isCancelled());
			return result;
		}
		
		
		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the main thread only for a task that was not cancelled. The result becomes
			// Message.what and the Boolean cancelled flag becomes obj.
			Message message = handler.obtainMessage(result, isCancelled());
			handler.sendMessage(message);
		}

		@Override
		protected void onCancelled(Integer result) {
			// The result is null if doInBackground did not return one, so it falls back to
			// LOGON_ERR_OTHER; obj is true so handleMessage takes the cancelled branch.
			Message message = handler.obtainMessage(result == null ? LOGON_ERR_OTHER : result, true);
			handler.sendMessage(message);
		}
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// After SMS validation, RESULT_CANCELED closes the login screen. Any other result replays
    	// the login click with the uid and password still in the fields.
    	switch (requestCode) {
		case REQUEST_SMS_VALIDATE:
			if(resultCode==RESULT_CANCELED)
				finish();
			else
				btnLogin.performClick();//尝试再登录一次
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean handleMessage(Message msg) {
	       // Each outcome first hides the progress bar and forgets the task, so a later login
	       // click starts a fresh AsyncLogonThread.
	       progressBar.setVisibility(View.INVISIBLE);
	       
	       synchronized (this) {
	           logonAsynTask = null;
	       }
	       // A cancelled logon may still have signed the user in on the manager, so the user is
	       // logged out without a broadcast before the screen closes.
	       if((Boolean)msg.obj){
	           ContextLogonManager.get(LoginActivity.this).userLogoutWithoutSendBroadCast(); 
	           finish();
	       }
	       else{
	           switch (msg.what){
	               case LOGON_SUCCESS:
	            	   User loggedUser =  ContextLogonManager.get(LoginActivity.this).getLoggedUser();
	            	   String code = loggedUser.getUserStatus();
	            	   // A status other than the normal code only shows its message as a toast;
	            	   // the logon still completes.
	            	   if(!HttpClientLogonManager.USER_STATUS_NORMALCODE.equals(code)){
	            		   Toast.makeText(LoginActivity.this, ContextLogonManager.get(LoginActivity.this).getStatusMessage(code), Toast.LENGTH_SHORT).show();
	            	   }
	            	   mInputMethodManager.hideSoftInputFromWindow(edtPassword.getWindowToken(), 0);
	            	   // Both launch paths report RESULT_OK to the caller and close the screen.
	            	   if (isFromOtherApp) {
	            		   setResult(RESULT_OK);
	            		   finish();
	            	   } else {
	            		   setResult(RESULT_OK);
	            		   finish();
	            	   }
	            	   
			            break;
		           case LOGON_ERR_USERPWD:
		        	   // Code "14" opens the SMS validation screen with the phone and token read
		        	   // from the manager's status messages and the current credentials. The
		        	   // inputs stay locked until onActivityResult retries or finishes.
		        	   if("14".equals(mErrorCode)){//这里需要验证
		        		   String phone = ContextLogonManager.get(LoginActivity.this).getStatusMessage("phone");
		        		   String smsAuthToken = ContextLogonManager.get(LoginActivity.this).getStatusMessage("sms_auth_token");
		        		   Intent intent = MessageValidateActivity.handAction(LoginActivity.this, phone, smsAuthToken);
		 			      intent.putExtra("uid", edtUsername.getText().toString().trim().toLowerCase());
		 			      intent.putExtra("pwd", edtPassword.getText().toString());
		        		   startActivityForResult(intent, REQUEST_SMS_VALIDATE);
		        	   }else{
			               // A credentials failure unlocks the inputs, clears only the password
			               // and shows mErrorMsg through dialog 1, which onPrepareDialog fills
			               // from the bundle.
			               setLogonComponentStatus(true);
			               edtPassword.requestFocus();
			               edtPassword.setText(null);
			               Bundle bundle = new Bundle();
			               bundle.putString("message", mErrorMsg);
			               showDialog(1, bundle);
		        	   }
		               break;
		           case LOGON_ERR_NETWORK:
		               // The typed password is kept here, so the user can retry as soon as the
		               // network returns.
		               setLogonComponentStatus(true);
		               Toast.makeText(LoginActivity.this, "网络不可用或者服务器无法访问。", Toast.LENGTH_LONG).show();
		               break;
		           default:
		               setLogonComponentStatus(true);
		               Toast.makeText(LoginActivity.this, mErrorMsg, Toast.LENGTH_LONG).show();
		               break;
	           }
	           
	       }
	       
	        // Returning true marks the message as handled by this callback.
	        return true;
	    }    
    
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Id 0 reuses the no-network dialog. Any other id gets a message dialog with an empty text
        // that onPrepareDialog fills from the bundle on each show.
        if (id == 0) {
            return onCreateDialog(id);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setPositiveButton("确定", null);
        builder.setMessage("");
        return builder.create();
    }

    /**
     * showDialog(0) shows the network dialog and showDialog(1, bundle) the message dialog, each
     * cached under its own id. The message is replaced only when args carry one; otherwise the
     * last message stays.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // showDialog(id) without a bundle passes null args
        if(dialog instanceof AlertDialog && args != null){
            AlertDialog alertDialog = (AlertDialog)dialog;
            String message = args.getString("message");
            alertDialog.setMessage(message);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
