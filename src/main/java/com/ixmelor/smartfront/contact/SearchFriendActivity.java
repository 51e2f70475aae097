/*
 * Searches employees by keyword, opens a contact detail on tap, and shows IMService add-friend
 * replies as toasts. A search starts from the key handAction passes in or from the search view's
 * listener, and both go through postTask, whose task reports to oaDeamonTaskListener. The service
 * is bound in onResume and unbound in onPause, and while connected it routes addFriendRet to
 * addFriendRetUI.
 */
package com.ixmelor.smartfront.contact;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.service.IMService;
import com.ixmelor.smartfront.chat.smack.AddFriendResult;
import com.ixmelor.smartfront.chat.util.ChatSearchView;
import com.ixmelor.smartfront.contact.adapter.SearchFriendAdapter;
import com.ixmelor.smartfront.deamon.OAAsyncTask;
import com.ixmelor.smartfront.deamon.OADeamonTaskListener;
import com.ixmelor.smartfront.deamon.OADeamonTaskResult;

import java.util.List;

/**
 * 搜索联系人页面
 * 	layout:
 * 		search_friend_activity
 */
public class SearchFriendActivity extends MySecurityInterceptActivity{
	/**
	 * Intent extra key written by handAction and read in onCreate; a missing or blank value opens
	 * the page in typing mode instead of searching.
	 */
	private static final String SEARCHKEY = "contact.friends.searchkey";
	
	private OAAsyncTask mAsyncTask;
	private SearchFriendAdapter mAdapter;
	private IMService mService;
	private ChatSearchView mSearchView;
	private ProgressBar mProgressBar;
	private ListView mListView;
	private View mNodataAlert;

	@Override
	protected void onResume() {
		super.onResume();
		bindIMService();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unBindIMService();
	}
	
	/**
	 * Posts to the UI thread so the toast can be shown whatever thread the service calls back on.
	 */
	private void addFriendRetUI(final boolean isSuccess,final List<AddFriendResult> addFriendResults){
		SearchFriendActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Falls back to the failure text when the request failed or the list is null or
				// empty; otherwise only the first result's code is turned into a message.
				String msg = "请求好友失败";
				if(isSuccess && addFriendResults!=null && addFriendResults.size()>0){
					AddFriendResult result = addFriendResults.get(0);
					msg = ContactDetail.getAddFriendRsultInfo(result.result);
				}
				Toast.makeText(SearchFriendActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	
	private void bindIMService(){
		Intent intent = new Intent(this, IMService.class);  
		// BIND_AUTO_CREATE creates the service if needed; the binding is redone on every resume to
		// pair with the unbind in onPause.
		bindService(intent,mServiceConnection, Context.BIND_AUTO_CREATE); 
	}
	private void unBindIMService(){
		// Exceptions from clearing the callback or unbinding are printed and swallowed so onPause
		// carries on.
		try {
			if(mService!=null){
				mService.removeSendPacketCallback();
			}
			unbindService(mServiceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private ServiceConnection mServiceConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((IMService.IMBinder)service).getService();
			mService.setSendPacketCallback(new IMService.SendPacketCallback() {
				
				@Override
				public void addFriendRet(boolean isSuccess, List<AddFriendResult> addFriendResults) {
					addFriendRetUI(isSuccess, addFriendResults);
				}
			});
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_friend_activity);
		String searchKey = getIntent().getStringExtra(SEARCHKEY);
		mSearchView = (ChatSearchView) findViewById(R.id.searchView);

		TextView titleView = (TextView)findViewById(R.id.top_bar_title);
		mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
		mListView = (ListView) findViewById(R.id.listview);
		mNodataAlert = findViewById(R.id.nodata_alert);
		
		mAdapter = new SearchFriendAdapter(this, null);
		mListView.setAdapter(mAdapter);
        // With a key, the title shows it in quotes and the search runs at once; without one, the
        // search view is shown and the spinner hidden so the user can type.
        if(StringUtils.hasText(searchKey)){
        	titleView.setText("搜索"+"\""+searchKey+"\"");
        	postTask(searchKey);
        }else{
        	mSearchView.setViewVisibility(true);
        	mProgressBar.setVisibility(View.GONE);
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Employee employee = mAdapter.getItem(position);
				ContactDetail.handAction(SearchFriendActivity.this, employee, true, false);
			}
		});
		
		findViewById(R.id.contact_page_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchFriendActivity.this.finish();
			}
		});
		 mSearchView.setButtonText("搜索");
		 mSearchView.setSearchListener(new ChatSearchView.ChatSearchListener() {
			@Override
			public void doSearchByTitle(String searchString) {
				// Only a cleared input is acted on here, which empties the list; typed text waits
				// for doCommit.
				if(!StringUtils.hasText(searchString)){
					postTask("");
				}
			}
			@Override
			public void doCancel() {
				// Cancel reruns the search with whatever text is still in the input.
				postTask(mSearchView.getInputContent());
			}
			@Override
			public void deleteAll() {
				postTask("");
			}
			@Override
			public void doCommit(String searchString) {
				postTask(searchString);
			}
		});
	}
	

	
    OADeamonTaskListener oaDeamonTaskListener = new OADeamonTaskListener() {
		@Override
		public void onResult(OADeamonTaskResult result) {
			// The spinner is hidden for every result code; codes other than complete and error
			// change nothing else.
			mProgressBar.setVisibility(View.GONE);
			if(result.getResultCode()==OADeamonTaskResult.TaskComplete){
				@SuppressWarnings("unchecked")
				List<Employee> friends = (List<Employee>) result.getResult();
				
				// The adapter takes the list even when it is null or empty, in which case the list
				// is hidden and the no-data alert shown.
				mAdapter.resetData(friends);
				if(friends!=null && friends.size()!=0){
					mListView.setVisibility(View.VISIBLE);
					mNodataAlert.setVisibility(View.GONE);
				}else{
					mListView.setVisibility(View.INVISIBLE);
					mNodataAlert.setVisibility(View.VISIBLE);
				}
			}else if(result.getResultCode()==OADeamonTaskResult.TaskError){
				Toast.makeText(SearchFriendActivity.this, result.getE().getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	};
	

	private void postTask(final String searchKey) {	
		// Cancels any earlier search still running before starting another.
		if(mAsyncTask!=null && !mAsyncTask.isCancelled()){
			mAsyncTask.cancel(true);
		}
		if(StringUtils.hasText(searchKey)){
			mProgressBar.setVisibility(View.VISIBLE);
			mAsyncTask = OAAsyncTask.PostSearchEmployee(this, oaDeamonTaskListener, searchKey);
		}else{
			// A blank key clears the results and hides both the list and the no-data alert,
			// leaving an empty page rather than a nothing-found message.
			mAdapter.resetData(null);
			mListView.setVisibility(View.INVISIBLE);
			mNodataAlert.setVisibility(View.GONE);
		}

	}
	/**
	 * Starts this page with the given key; a null or blank key opens it in typing mode.
	 */
	public static void handAction(Context activity, String searchKey){
		Intent intent = new Intent(activity, SearchFriendActivity.class);
		intent.putExtra(SEARCHKEY, searchKey);
		activity.startActivity(intent);
	}
}
