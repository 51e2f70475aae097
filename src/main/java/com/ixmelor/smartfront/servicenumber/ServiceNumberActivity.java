/*
 * Service number home screen with two tabs, subscribed numbers and the admin list, plus buttons to
 * go back or add a subscription. Both tabs use the same fragment class, told apart by an integer
 * argument. FragmentTabAdapter swaps them in the content container as the radio group changes.
 */
package com.ixmelor.smartfront.servicenumber;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RadioGroup;

import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.main.adapter.FragmentTabAdapter;

import java.util.ArrayList;
import java.util.List;

public class ServiceNumberActivity extends MySecurityInterceptActivity implements View.OnClickListener {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_service_number);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_add).setOnClickListener(this);
		
		// The same fragment class serves both tabs; only the ARGUS_KEY argument differs.
		ServiceNumberFragment fragmentSubcribed = new ServiceNumberFragment() ;
		ServiceNumberFragment fragmentAdmin = new ServiceNumberFragment() ;
		Bundle bundleSubcribed = new Bundle();
		bundleSubcribed.putInt(ServiceNumberFragment.ARGUS_KEY, ServiceNumberFragment.ARGUS_SUBSCRIBED);
		fragmentSubcribed.setArguments(bundleSubcribed);
		
		Bundle bundleManage = new Bundle();
		bundleManage.putInt(ServiceNumberFragment.ARGUS_KEY, ServiceNumberFragment.ARGUS_ADMIN);
		fragmentAdmin.setArguments(bundleManage);
		List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(fragmentSubcribed);
		fragments.add(fragmentAdmin);
		
		
		RadioGroup radioGroup =  (RadioGroup) findViewById(R.id.radiogroup);
		
		// List order sets the tab index: index 0 is the subscribed tab and index 1 the admin tab,
		// so setCheck(0) opens on subscribed numbers.
		FragmentTabAdapter contentFragmentAdapter = new FragmentTabAdapter(this, fragments,R.id.content, radioGroup, getSupportFragmentManager());
		
		contentFragmentAdapter.setCheck(0);
	}
	
	 public static void handAction(Context context){
			Intent intent = new Intent(context, ServiceNumberActivity.class);
			context.startActivity(intent);
	 }

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_back:
			finish();
			break;
		// The add button opens the list of subscribable service numbers.
		case R.id.btn_add:
			SubscribableServiceNumberActivity.handAction(ServiceNumberActivity.this);
			break;
		default:
			break;
		}
		
	}
	
}
