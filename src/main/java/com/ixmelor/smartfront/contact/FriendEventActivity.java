/*
 * Shows the user's incoming friend requests and lets them agree to, delete or clear them through a
 * bound IMService. The service is bound in onResume and unbound in onPause, so it is held only
 * while the screen is in front. Once bound, the connection registers a packet callback and a
 * connect listener, then fetches the request list. Results come back through the callback and are
 * moved onto the UI thread before the adapter is reset. Each agree or delete action goes through
 * answerAddFriend, and a successful answer triggers a fresh fetch.
 */
package com.ixmelor.smartfront.contact;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.ixmelor.android.utils.MathUtil;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.service.IMService;
import com.ixmelor.smartfront.chat.smack.IMConnectListener;
import com.ixmelor.smartfront.chat.util.IMSessionManager;
import com.ixmelor.smartfront.contact.adapter.FriendEventListAdapter;
import com.ixmelor.smartfront.contact.adapter.SearchFriendAdapter;
import com.ixmelor.smartfront.view.pullrefreshview.PullRefreshHeaderSwipeListView;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenu;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenuCreator;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenuItem;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenuListView;

import java.util.List;

public class FriendEventActivity extends MySecurityInterceptActivity{
    private SwipeMenuListView mListView;
    private FriendEventListAdapter mAdapter;
    private View mMoreOptions;
    private IMService mService;
    /**
     * Binding happens on every resume, so both the callback and the listener are registered again
     * on each connection; onPause removes the packet callback.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((IMService.IMBinder) service).getService();
            // Both handlers post their work to the UI thread before they touch the adapter or show
            // a toast.
            mService.setSendPacketCallback(new IMService.SendPacketCallback() {
                @Override
                public void addFriendRequestArrived(List<FriendEvent> events) {
                    addFriendRequestArrivedUI(events);
                }

                @Override
                public void anwserAddFriendRet(boolean isSuccess, String resultInfo) {
                    anwserFriendRetUI(isSuccess, resultInfo);
                }
            });
            // A connection event re-runs the same fetch as the already-connected branch below, so
            // the list is loaded once the service finishes connecting; a disconnect leaves the
            // list as it is.
            mService.setConnectListener(new IMConnectListener() {
                @Override
                public void onDisConnection() {
                    
                }

                @Override
                public void onConnection() {
                    final String uid = IMSessionManager.getIMUid(FriendEventActivity.this);
                    final String sessionId = IMSessionManager.getIMSession(FriendEventActivity.this);
                    mService.getAddFriendReq(sessionId, uid, 1, 20);
                }
            });
            // When the bound service is already connected and authenticated, the list is requested
            // at once instead of waiting for a connection event.
            if (mService.isConnect() && mService.isAuthenticated()) {
                final String uid = IMSessionManager.getIMUid(FriendEventActivity.this);
                final String sessionId = IMSessionManager.getIMSession(FriendEventActivity.this);
                mService.getAddFriendReq(sessionId, uid, 1, 20);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes the click handlers below skip their requests until the
            // next bind.
            mService = null;
        }
    };
    /**
     * After a successful answer the list is fetched again, so the changed request shows its new
     * state; the result text is shown as a toast whether the answer succeeded or failed.
     */
    private void anwserFriendRetUI(final boolean isSuccess, final String result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isSuccess) {
                    final String uid = IMSessionManager.getIMUid(FriendEventActivity.this);
                    final String sessionId = IMSessionManager.getIMSession(FriendEventActivity.this);
                    mService.getAddFriendReq(sessionId, uid, 1, 20);
                } 
                Toast.makeText(FriendEventActivity.this, result, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Gives each row a swipe menu with a single delete item, which is therefore index 0 in the
     * click listener below.
     */
    private void setSwipeList() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem itemDelete = new SwipeMenuItem(FriendEventActivity.this);
                // set item background
                itemDelete.setBackground(new ColorDrawable(Color.rgb(0x41, 0x75,
                        0x05)));
                // set item width
                itemDelete.setWidth(MathUtil.dip2px(FriendEventActivity.this, 70));
                // set item title
                itemDelete.setTitle("删除");
                // set item title font color
                itemDelete.setTitleColor(Color.WHITE);
                // set item title fontsize
                itemDelete.setTitleSize(18);
                // add to menu
                menu.addMenuItem(itemDelete);
            }
        };
        mListView.setMenuCreator(creator);

        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                case 0:
                    // The row position indexes the adapter directly: the requester's uid is the
                    // target of the answer, and the record id names the request being deleted.
                    final String addUid = mAdapter.getItem(position).uid;
                    final String recordId = mAdapter.getItem(position).id;
                    final String uid = IMSessionManager.getIMUid(FriendEventActivity.this);
                    final String sessionId = IMSessionManager
                            .getIMSession(FriendEventActivity.this);
                    if (mService != null) {
                        // The row is not removed locally; it only disappears when the success
                        // callback triggers the refetch.
                        mService.answerAddFriend(sessionId, uid, addUid,
                                FriendEvent.EVENTSTATE_DELETED, recordId);
                    }
                    break;
                }
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_event_activity);
        PullRefreshHeaderSwipeListView pullview = (PullRefreshHeaderSwipeListView)findViewById(R.id.listview);
        mListView = (SwipeMenuListView) pullview.getRefreshableView();
        findViewById(R.id.contact_page_back).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
               finish();                
            }
        });
        mMoreOptions = findViewById(R.id.moreoptions);
        mMoreOptions.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDeleteOptions();
            }
        });
        // The adapter starts with no data and is filled later by resetData when the service
        // delivers requests.
        mAdapter = new FriendEventListAdapter(FriendEventActivity.this, null);
        mAdapter.setAddBtnClickListener(new SearchFriendAdapter.OnAddBtnClickListener() {

            @Override
            public void onClick(String addUid, String record) {
                final String uid = IMSessionManager.getIMUid(FriendEventActivity.this);
                final String sessionId = IMSessionManager.getIMSession(FriendEventActivity.this);
                if (mService != null) {
                    // The row's add button accepts the request, using the same call as delete but
                    // with the agreed state.
                    mService.answerAddFriend(sessionId, uid, addUid, FriendEvent.EVENTSTATE_AGREED, record);
                }
            }

        });
        mListView.setAdapter(mAdapter);
        // Sets the button from the adapter's count before any data has arrived, and is called
        // again after every reset.
        setMoreoptionsVisiable();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row opens the detail screen for that single request.
                FriendEvent friendEvent = mAdapter.getItem(position);
                DealFriendEventActivity.handAction(FriendEventActivity.this, friendEvent);
            }
            
        });
        setSwipeList();

    }

    /**
     * INVISIBLE keeps the button's space in the layout, so the header does not shift as the list
     * fills or empties.
     */
    private void setMoreoptionsVisiable(){
        if (mAdapter.getCount() > 0) {
            mMoreOptions.setVisibility(View.VISIBLE);
        } else {
            mMoreOptions.setVisibility(View.INVISIBLE);
        }
    }
    @Override
    protected void onResume() {
        bindIMService();
        super.onResume();
    }

    @Override
    protected void onPause() {
        unBindIMService();
        super.onPause();
    }

    private void bindIMService() {
        Intent serviceIntent = new Intent(FriendEventActivity.this, IMService.class);
        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }
    private void unBindIMService() {
        try{
            if (mService != null) {
                // The callback is removed before unbinding, so the service stops calling back into
                // a paused screen. Android's unbindService throws IllegalArgumentException when
                // the connection is not bound, which the catch absorbs.
                mService.removeSendPacketCallback();
            }
            unbindService(mServiceConnection);
        } catch (Exception e){
            e.printStackTrace();
        }
        
    }
    /**
     * 展示好友请求删除方案
     */
    private void showDeleteOptions() {
        // Request code 1 is used here, but onActivityResult does not check it, so any OK result
        // that carries data is handled as this dialog's answer.
        Intent intent = new Intent(this, ItemChoseDialog.class);
        intent.putExtra(ItemChoseDialog.SOURCEID, R.array.delete_friendevent_options);
        startActivityForResult(intent, 1);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            // The dialog returns the chosen index under the same SOURCEID key. A missing extra
            // defaults to 0, which is treated the same as picking the first option.
            int id = data.getIntExtra(ItemChoseDialog.SOURCEID, 0);
            if (id == 0) {
                final String uid = IMSessionManager.getIMUid(FriendEventActivity.this);
                final String sessionId = IMSessionManager.getIMSession(FriendEventActivity.this);
                if (mService != null) {
                    // Clearing everything sends the delete-all state with an empty requester uid
                    // and an empty record id, because no single request is targeted.
                    mService.answerAddFriend(sessionId, uid, "", FriendEvent.EVENTSTATE_DELETED_ALL, "");
                }
            }
        }
    }

    private void addFriendRequestArrivedUI(final List<FriendEvent> events) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Replaces the whole list rather than appending, so each fetch result is the
                // complete current set.
                mAdapter.resetData(events);
                setMoreoptionsVisiable();
            }
        });
    }

    /**
     * Static entry point that other screens use to open this list without building the intent
     * themselves.
     */
    public static void handAction(Context context){
        Intent intent = new Intent(context, FriendEventActivity.class);
        context.startActivity(intent);
    }
}
