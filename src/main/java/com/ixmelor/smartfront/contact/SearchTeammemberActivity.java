/*
 * Searches team members by keyword and opens a contact detail for the tapped member. The page
 * opens straight into the search view with the top bar hidden. The view's listener calls postTask,
 * which cancels any running query and starts a team-member query for non-blank text. The result
 * page goes to oaDeamonTaskListener, which fills the adapter and swaps the list and no-data views.
 */
package com.ixmelor.smartfront.contact;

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
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.chat.util.ChatSearchView;
import com.ixmelor.smartfront.contact.adapter.SearchTeammemberAdapter;
import com.ixmelor.smartfront.deamon.OAAsyncTask;
import com.ixmelor.smartfront.deamon.OADeamonTaskListener;
import com.ixmelor.smartfront.deamon.OADeamonTaskResult;

import java.util.List;

/**
 * 搜索联系人页面
 * 	layout:
 * 		search_friend_activity
 */
public class SearchTeammemberActivity extends MySecurityInterceptActivity{
	private static final String SEARCHKEY = "contact.friends.searchkey";

	private OAAsyncTask mAsyncTask;
	private SearchTeammemberAdapter mAdapter;
	private ChatSearchView mSearchView;
	private ProgressBar mProgressBar;
	private ListView mListView;
	private View mNodataAlert;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_friend_activity);
		mSearchView = (ChatSearchView) findViewById(R.id.searchView);
		mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
		mListView = (ListView) findViewById(R.id.listview);
		mNodataAlert = findViewById(R.id.nodata_alert);
		
		mAdapter = new SearchTeammemberAdapter(this, null);
		mListView.setAdapter(mAdapter);
        // No key is passed in, so the search view is shown and the spinner and top bar are hidden
        // from the start.
        mSearchView.setViewVisibility(true);
        mProgressBar.setVisibility(View.GONE);
        findViewById(R.id.top_bar).setVisibility(View.GONE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TeamMember teamMember = mAdapter.getItem(position);
				// The detail page takes an Employee, so one is looked up in the local chat
				// database by the member's user id; if none is stored, a bare Employee with that
				// uid and isWorkFriend false is built so the detail page still opens.
				Employee employee = ChatDBHelper.getInstant(SearchTeammemberActivity.this).getEmployeeByUid(teamMember.getUser_id());
				if(employee==null){
					employee = new Employee();
					employee.setUid(teamMember.getUser_id());
					employee.isWorkFriend = false;
				}
				ContactDetail.handAction(SearchTeammemberActivity.this, employee, true, false);
			}
		});
		
		findViewById(R.id.contact_page_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchTeammemberActivity.this.finish();
			}
		});
		 mSearchView.setButtonText("搜索");
		 mSearchView.setSearchListener(new ChatSearchView.ChatSearchListener() {
			@Override
			public void doSearchByTitle(String searchString) {
				// Only a cleared input is acted on, which empties the list; typed text is searched
				// on doCommit.
				if(!StringUtils.hasText(searchString)){
					postTask("");
				}
			}
			@Override
			public void doCancel() {
				// Cancel reruns the query with the text still in the input.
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
			// Hidden for every result code before the result is read.
			mProgressBar.setVisibility(View.GONE);
			if(result.getResultCode()==OADeamonTaskResult.TaskComplete){
				// A completed query yields a page object; its member list, possibly null or empty,
				// replaces the adapter data and decides between the list and the no-data alert.
				TeamMemberPage page = (TeamMemberPage)result.getResult();
				List<TeamMember> teamMembers = page.getTeamMembers();
				mAdapter.resetData(teamMembers);
				if(teamMembers!=null && teamMembers.size()!=0){
					mListView.setVisibility(View.VISIBLE);
					mNodataAlert.setVisibility(View.GONE);
				}else{
					mListView.setVisibility(View.INVISIBLE);
					mNodataAlert.setVisibility(View.VISIBLE);
				}
			}else if(result.getResultCode()==OADeamonTaskResult.TaskError){
				// On error only a toast with the exception message is shown; the adapter is not
				// reset, so the previous list stays.
				Toast.makeText(SearchTeammemberActivity.this, result.getE().getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	};
	

	private void postTask(final String searchKey) {	
		// Cancels any earlier query still running before the next one.
		if(mAsyncTask!=null && !mAsyncTask.isCancelled()){
			mAsyncTask.cancel(true);
		}
		if(StringUtils.hasText(searchKey)){
			mProgressBar.setVisibility(View.VISIBLE);
			mAsyncTask = OAAsyncTask.PostQueryTeamMember(this, oaDeamonTaskListener, "0", searchKey);
		}else{
			// A blank key clears the results and hides both the list and the no-data alert.
			mAdapter.resetData(null);
			mListView.setVisibility(View.INVISIBLE);
			mNodataAlert.setVisibility(View.GONE);
		}

	}
	/**
	 * Starts the page with no extras; all searching happens on the page itself.
	 */
	public static void handAction(Context activity){
		Intent intent = new Intent(activity, SearchTeammemberActivity.class);
		activity.startActivity(intent);
	}
}
