/*
 * Lists the user's chat clubs from the local ChatDBHelper groups and teams, and opens either a
 * group chat or a forward dialog when a club is tapped. The list is loaded in onCreateView and
 * reloaded through ChatClubObserver whenever ChatProvider reports a change under CONTENT_CLUB_URI.
 * Meanwhile the fragment binds IMService and, once connected, asks it for the club list using the
 * current uid and session id. onDestroy removes both the binding and the observer registration.
 */
package com.ixmelor.smartfront.chat.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ixmelor.android.utils.MathUtil;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.service.IMService;
import com.ixmelor.smartfront.chat.smack.ChatClub;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.chat.util.ChatProvider;
import com.ixmelor.smartfront.chat.util.IMSessionManager;
import com.ixmelor.smartfront.contact.ContactAndChatGroup;
import com.ixmelor.smartfront.contact.adapter.ChatClubListAdpter;
import com.ixmelor.smartfront.view.pullrefreshview.PullRefreshHeaderSwipeListView;
import com.ixmelor.smartfront.view.swipelistview.HeaderSwipeListView;

public class ChatClubListFragment extends Fragment
{
    private Activity mActivity;
    private ChatClubListAdpter adapter;
    private ChatDBHelper dbHelper;
    private IMService mService;

    /**
     * Stays 2 unless the host intent supplies FUNCTION_TYPE; a value of 1 makes a tapped club open
     * the forward dialog instead of a chat.
     */
    private int mFunctionType = 2;
    private String forwardText;
    private String forward_type;

    private ContentObserver mChatClubObserver;
    private ContentResolver mContentResolver;
    /**
     * Set in initData and sent with the club-list request.
     */
    private String sessionId;
    private PullRefreshHeaderSwipeListView mPullToRefreshSwipeListView;
    private HeaderSwipeListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mActivity = getActivity();
        View fragment = inflater.inflate(R.layout.fragment_chatclublist, container, false);

        dbHelper = ChatDBHelper.getInstant(mActivity);

        // initView must come before initData, because initClubs fills the adapter that initView
        // creates.
        initView(fragment);
        initData();

        mContentResolver = mActivity.getContentResolver();
        mChatClubObserver = new ChatClubObserver();

        // Binding completes later, so mService stays null until onServiceConnected, which also
        // sends the club-list request.
        bindIMService();

        // notifyForDescendants is true, so changes to URIs below the club URI also trigger a
        // reload.
        mContentResolver.registerContentObserver(ChatProvider.CONTENT_CLUB_URI, true, mChatClubObserver);

        return fragment;
    }

    private void initView(View fragment) {
        mPullToRefreshSwipeListView = (PullRefreshHeaderSwipeListView)fragment.findViewById(R.id.group_list);

        listView = mPullToRefreshSwipeListView.getRefreshableView();
        // The adapter starts with no data; initClubs supplies it.
        adapter = new ChatClubListAdpter(mActivity, null, null);

        listView.setAdapter(adapter);

        View view = mActivity.getLayoutInflater().inflate(R.layout.group_header_item, null);
        // The header height is 32 dp converted to pixels for this device.
        listView.setHeaderView(view, MathUtil.dip2px(mActivity, 32.0F));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows whose adapter view type is 2 are not treated as clubs; every other row is
                // cast to ChatClub.
                if (adapter.getItemViewType(position) != 2) {
                    ChatClub club = (ChatClub)adapter.getItem(position);

                    if (mFunctionType == 1)
                    {
                        // The dialog receives the club name and id, the forwarded text and type
                        // from the host intent, and the group chat type.
                        ContactAndChatGroup.showDialog(club.getClubName(), club.getClubId(), mActivity, forwardText, forward_type, ChatMessage.ChatType.GroupChat.getDes());

                    } else {
                        // The club id is passed as the opposite uid, with group chat as the chat
                        // type.
                        Intent intent = new Intent(mActivity, ChatActivity.class);
                        intent.putExtra("oppositeUid", club.getClubId());
                        intent.putExtra("oppositeName", club.getClubName());
                        intent.putExtra("chatType", ChatMessage.ChatType.GroupChat.getDes());
                        startActivity(intent);
                    }
                }
            }
        });
    }

    private void initData() {
        forwardText = mActivity.getIntent().getStringExtra("forward_msg_content");
        forward_type = mActivity.getIntent().getStringExtra("forward_msg_type");
        mFunctionType = mActivity.getIntent().getIntExtra("com.ixmelor.smartfront.contact.ContactAndChatGroup.FUNCTION_TYPE", 2);

        // On the first onCreateView call binding has not started yet, so mService is null and the
        // session comes from IMSessionManager.
        if (mService != null)
            sessionId = mService.getSessionId();
        else {
            sessionId = IMSessionManager.getIMSession(mActivity);
        }

        initClubs();
    }

    private void initClubs() {
        // Reloads both groups and teams from the database each time; called from initData and on
        // every observer change.
        adapter.refleshData(dbHelper.getClubGroups(), dbHelper.getClubTeams());
    }

    private void sendRequestClueList()
    {
        String uid = IMSessionManager.getIMUid(mActivity);
        // Called only from onServiceConnected, after mService has been assigned.
        if (mService != null)
            mService.sendRequestForClubList(uid, sessionId);
    }

    private void bindIMService()
    {
        Intent serviceIntent = new Intent(mActivity, IMService.class);

        // The flag 1 is the value of Context.BIND_AUTO_CREATE, so the service is created if it is
        // not running.
        mActivity.bindService(serviceIntent, mServiceConnection, 1);
    }

    private void unBindIMService()
    {
        try
        {
            // unbindService throws IllegalArgumentException when the connection is not bound; the
            // empty catch absorbs it.
            mActivity.unbindService(mServiceConnection);
        }
        catch (Exception localException)
        {
        }
    }

    ServiceConnection mServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mService = ((IMService.IMBinder)service).getService();
            sendRequestClueList();
        }

        public void onServiceDisconnected(ComponentName name)
        {
        }
    };

    @Override
    public void onDestroy() {
        unBindIMService();
        mContentResolver.unregisterContentObserver(mChatClubObserver);

        super.onDestroy();
    }

    private class ChatClubObserver extends ContentObserver
    {
        public ChatClubObserver()
        {
            // A Handler created on the constructing thread (the main thread, in onCreateView)
            // makes onChange run there, where the adapter can be updated.
            super(new Handler());
        }

        public void onChange(boolean selfChange)
        {
            // selfChange is ignored; every notification reloads the full list.
            initClubs();
        }
    }
}
