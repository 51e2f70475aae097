/*
 * Searches subscribable service numbers by keyword and lists the matches. Text from the search
 * view goes to postTask, which starts a background request through OAAsyncTask. The shared
 * listener then fills the adapter and switches between the list and a no-data view. Only the
 * latest request is tracked, in mAsyncTask, and tapping a result opens its detail screen.
 */
package com.ixmelor.smartfront.servicenumber;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.util.ChatSearchView;
import com.ixmelor.smartfront.deamon.OAAsyncTask;
import com.ixmelor.smartfront.deamon.OADeamonTaskListener;
import com.ixmelor.smartfront.deamon.OADeamonTaskResult;

import java.util.List;

public class SearchServiceNumberActivity  extends MySecurityInterceptActivity {
	

	private ChatSearchView mSearchView;
	private ProgressBar mProgressBar;
	private ListView mListView;
	private View mNodataAlert;
	
	/**
	 * Created with no list, so it stays empty until the first search result arrives.
	 */
	private SubscribableServiceNumberAdpater mAdapter;
	
	
	/**
	 * Most recent search request, kept so it can be cancelled when a newer one is posted.
	 */
	private OAAsyncTask mAsyncTask;
	
	
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_search_service_number);
			
			mSearchView = (ChatSearchView) findViewById(R.id.searchView);
			mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
			mListView = (ListView) findViewById(R.id.listview);
			mNodataAlert = findViewById(R.id.nodata_alert);
			
			mAdapter = new SubscribableServiceNumberAdpater(this,null);
			mListView.setAdapter(mAdapter);
			
			mSearchView.setHint("搜索公众服务号，添加关注");
			mSearchView.setSearchListener(new ChatSearchView.ChatSearchListener() {
				
				// Only an emptied search box acts here, clearing the results; non-empty text waits
				// for a commit.
				public void doSearchByTitle(String searchString) {
					if(!StringUtils.hasText(searchString)){
						postTask("");
					}
				}
				
				public void doCancel() {
					finish();
				}

				public void deleteAll() {
					postTask("");
				}

				public void doCommit(String searchString) {
					postTask(searchString);
				}
			});
			
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					ServiceNumberDetailsActivity.handAction(
							SearchServiceNumberActivity.this,mAdapter.getItem(position));
				}
			});
			
		  }

	  private void postTask(String searchKey){
			// A still-running request is cancelled so only the newest keyword's request remains.
			if(mAsyncTask!=null&&!mAsyncTask.isCancelled()){
				mAsyncTask.cancel(true);
			}
			
			if(StringUtils.hasText(searchKey)){
				mProgressBar.setVisibility(View.VISIBLE);
				mAsyncTask = OAAsyncTask.PostSearchSubscribableServiceNumber(SearchServiceNumberActivity.this, oaDeamonTaskListener,searchKey);
			}else{
				// For a key that hasText rejects, no request is sent: the list is emptied and both
				// the list and the no-data view are hidden.
				mAdapter.updateList(null);
				mListView.setVisibility(View.INVISIBLE);
				mNodataAlert.setVisibility(View.GONE);
			}
	  }

	  
	  
	  OADeamonTaskListener oaDeamonTaskListener = new OADeamonTaskListener() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onResult(OADeamonTaskResult result) {
				// The progress bar is hidden for every result code, even ones that are neither
				// complete nor error.
				mProgressBar.setVisibility(View.GONE);
				// result code 13: request succeeded, 14: request failed
				if(result.getResultCode() == OADeamonTaskResult.TaskComplete){
					List<ServiceNumber> serviceNumbers = (List<ServiceNumber>)result.getResult();
					mAdapter.updateList(serviceNumbers);
					// A null or empty result counts as no match and shows the no-data view instead
					// of the list.
					if(serviceNumbers==null||serviceNumbers.size() == 0){
						mListView.setVisibility(View.INVISIBLE);
						mNodataAlert.setVisibility(View.VISIBLE);
					}else{
						mListView.setVisibility(View.VISIBLE);
						mNodataAlert.setVisibility(View.GONE);
					}
				}else if(result.getResultCode() == OADeamonTaskResult.TaskError){
					// On error only a toast with the exception's message appears; the list and
					// no-data views keep their previous state.
					Toast.makeText(SearchServiceNumberActivity.this, result.getE().getMessage(),Toast.LENGTH_SHORT).show();
				}
				
			}
		};
		
		
	  public static void handAction(Context context){
			Intent intent = new Intent(context, SearchServiceNumberActivity.class);
			context.startActivity(intent);
	  }
}
