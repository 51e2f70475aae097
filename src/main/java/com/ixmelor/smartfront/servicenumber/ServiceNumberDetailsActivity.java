/*
 * Detail screen for one service number passed in through handAction. It shows the number's name,
 * ID, telephone and description, and picks which action blocks to show from the subscribed and
 * admin flags. Subscribe and unsubscribe send background requests through OAAsyncTask with the
 * cached id, and on success they redraw the blocks through setViewVisiable. Entering the number
 * opens a chat with it.
 */
package com.ixmelor.smartfront.servicenumber;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.activity.ChatActivity;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.view.swicher.Switch;
import com.ixmelor.smartfront.deamon.OAAsyncTask;
import com.ixmelor.smartfront.deamon.OADeamonTaskListener;
import com.ixmelor.smartfront.deamon.OADeamonTaskResult;

public class ServiceNumberDetailsActivity extends MySecurityInterceptActivity implements View.OnClickListener {

	
	/**
	 * Intent extra key under which handAction stores the ServiceNumber and onCreate reads it back.
	 */
	public static final String SERVICE_NUMBER_KEY = "com.ixmelor.smartfront.servicenumber.SERVICE_NUMBER_KEY";
	
	private Switch mSetTopSetting;
	private Switch mShortcutSetting;
	private TextView mName;
	private TextView mId;
	private TextView mTelephone;
	private TextView mDescription;
	private TextView pushSetting;
	
	private View subscribedView;
	private View mImportantView;
	
	
	private ServiceNumber mServicenumber;
	/**
	 * Id cached at creation and sent with the subscribe and unsubscribe requests.
	 */
	private String mServicenumberId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_service_number_details);
		
		initView();
		
		// The extra is required, because its id is read right away, before setData's null check
		// can apply.
		mServicenumber = (ServiceNumber) getIntent().getSerializableExtra(
				SERVICE_NUMBER_KEY);
		mServicenumberId = mServicenumber.id;
		setData(mServicenumber);
	}
	
	
	private void initView() {
		findViewById(R.id.subscribe_service_number).setOnClickListener(this);
		findViewById(R.id.unsubscribe_service_number).setOnClickListener(this);
		findViewById(R.id.important_message).setOnClickListener(this);
		findViewById(R.id.enter_service_number).setOnClickListener(this);
		findViewById(R.id.push_setting).setOnClickListener(this);
		
		mSetTopSetting = (Switch) findViewById(R.id.settop_switch);
		mShortcutSetting = (Switch) findViewById(R.id.shortcut_switch);
		mName = (TextView) findViewById(R.id.name);
		mId = (TextView) findViewById(R.id.id);
		mTelephone = (TextView) findViewById(R.id.telephone);
		mDescription = (TextView) findViewById(R.id.description);
		pushSetting = (TextView) findViewById(R.id.push_setting);
		subscribedView = findViewById(R.id.subscribed_item);
		mImportantView = findViewById(R.id.important_message);
	}
	
	private void setData(ServiceNumber servicenumber){
		if(servicenumber == null){
			return;
		}
		
		// A flag counts as true only when it equals 1; any other value counts as false.
		setViewVisiable(servicenumber.subcribed == 1,servicenumber.isAdmin ==1);
		
		mName.setText(servicenumber.name);
		mId.setText("(ID:"+servicenumber.id+")");
		mTelephone.setText("故障电话："+servicenumber.telephone);
		mDescription.setText(servicenumber.description);
	}
	
	public static void handAction(Context context,ServiceNumber servicenumber){
		Intent intent = new Intent(context, ServiceNumberDetailsActivity.class);
		intent.putExtra(SERVICE_NUMBER_KEY, servicenumber);
		context.startActivity(intent);
	}
	 
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.enter_service_number:
			Intent intent=new Intent(this,ChatActivity.class);
			// The chat receives the number's key as the other party's uid, its id as appid, and
			// the service-number chat type.
			intent.putExtra("oppositeUid", mServicenumber.key);
			intent.putExtra("oppositeName", mServicenumber.name);
			intent.putExtra("appid", mServicenumber.id);
			intent.putExtra("chatType",  ChatMessage.ChatType.ServiceNumberChat.getDes());
			startActivity(intent);
			break;
		case R.id.unsubscribe_service_number:
			unSubscribeServiceNumber();
			break;
		case R.id.subscribe_service_number:
			subscribeServiceNumber();
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * The admin flag is applied second and overrides the subscribed result. For example, with
	 * subscribed false and isManager true, the subscribed block is still shown, the subscribe
	 * button stays hidden and the important-message item appears.
	 */
	private void setViewVisiable(boolean subscribed,boolean isManager){
		if(subscribed){
			subscribedView.setVisibility(View.VISIBLE);
			findViewById(R.id.subscribe_service_number).setVisibility(View.GONE);
		}else{
			subscribedView.setVisibility(View.GONE);
			findViewById(R.id.subscribe_service_number).setVisibility(View.VISIBLE);
		}
		
		if(isManager){
			subscribedView.setVisibility(View.VISIBLE);
			mImportantView.setVisibility(View.VISIBLE);
			findViewById(R.id.subscribe_service_number).setVisibility(View.GONE);
		}else{
			mImportantView.setVisibility(View.GONE);
		}
	}
	

	private void  subscribeServiceNumber(){
		
		OAAsyncTask.PostSubscribeServiceNumber(ServiceNumberDetailsActivity.this, new OADeamonTaskListener() {
			
			@Override
			public void onResult(OADeamonTaskResult result) {
				// result code 13: request succeeded
				if(result.getResultCode() == OADeamonTaskResult.TaskComplete){
					Toast.makeText(ServiceNumberDetailsActivity.this, "关注成功",Toast.LENGTH_SHORT).show();
					// On success the subscribed block replaces the subscribe button and the
					// important-message item is hidden.
					setViewVisiable(true,false);
				}else{
					// Any result other than complete is reported as a failure with the exception's
					// message.
					Toast.makeText(ServiceNumberDetailsActivity.this, "关注失败："+result.getE().getMessage(),Toast.LENGTH_SHORT).show();
				}
				
			}
		},mServicenumberId);
	}
	
	
	private void  unSubscribeServiceNumber(){
		OAAsyncTask.PostUnSubscribeServiceNumber(ServiceNumberDetailsActivity.this, new OADeamonTaskListener() {
			
			@Override
			public void onResult(OADeamonTaskResult result) {
				// result code 13: request succeeded
				if(result.getResultCode() == OADeamonTaskResult.TaskComplete){
					Toast.makeText(ServiceNumberDetailsActivity.this, "取消关注成功",Toast.LENGTH_SHORT).show();
					// The real admin flag is kept, so for an admin the subscribed block stays
					// visible after unsubscribing.
					setViewVisiable(false,mServicenumber.isAdmin ==1);
				}else{
					Toast.makeText(ServiceNumberDetailsActivity.this, "取消关注失败："+result.getE().getMessage(),Toast.LENGTH_SHORT).show();
				}
				
			}
		},mServicenumberId);
	}
	
	
}
