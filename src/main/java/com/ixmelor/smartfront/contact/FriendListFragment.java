/*
 * Shows the friend list loaded from the local contact database and keeps it in step with the IM
 * service, in one of three modes chosen by the hosting activity's FUNCTION_TYPE extra. onResume
 * binds IMService and onPause unbinds it. Once bound, the connection registers callbacks and asks
 * the server for friends. Server replies come back through friendArrivedUI and deleteFriendRetUI,
 * which apply them on the UI thread. Mode 2 offers a swipe menu to chat with or delete a friend,
 * mode 0 lets the user pick email addresses and returns them as the activity result, and other
 * modes forward a message to the tapped friend. setViewVisable swaps the list for a no-data view
 * whenever the adapter is empty.
 */
package com.ixmelor.smartfront.contact;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.fsck.k9.mail.Address;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.utils.DateUtils;
import com.ixmelor.android.utils.MathUtil;
import com.ixmelor.android.utils.PreferenceUtils;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.QueryContact;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.activity.ChatActivity;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMGetFriendParket;
import com.ixmelor.smartfront.chat.service.IMService;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.smack.IMConnectListener;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.chat.util.IMSessionManager;
import com.ixmelor.smartfront.contact.adapter.FriendListAdapter;
import com.ixmelor.smartfront.view.pullrefreshview.PullRefreshHeaderSwipeListView;
import com.ixmelor.smartfront.view.pullrefreshview.PullToRefreshBase;
import com.ixmelor.smartfront.view.swipelistview.HeaderSwipeListView;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenu;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenuCreator;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenuItem;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

public class FriendListFragment extends Fragment implements View.OnClickListener {

    private Activity mActivity;
    private HeaderSwipeListView mListView;
    private FriendListAdapter mAdapter;
    /**
     * Screen mode read from the intent in onCreateView: 2 (also the default) is the plain friend
     * list with swipe menu, 0 picks email addresses, and other values forward a message; item taps
     * and the buttons shown depend on it.
     */
    private int mFunctionType = 2;
    private PullRefreshHeaderSwipeListView mPullView;
    private SharedPreferences mPreferences;
    private IMService mService;
    /**
     * Friend whose delete request is waiting for a server reply; deleteFriendRetUI removes it from
     * the adapter and database only if this is still set when a success reply arrives.
     */
    private Employee mBeDeletedEmplyee;
    private QueryContact mDbHelper;
    private ChatDBHelper mChatDbHelper;
    private View mNodataAlertView;
    /**
     * Message type and content read from the intent in forward mode and passed to the confirm
     * dialog when a friend is tapped.
     */
    private String forward_type;
    private String forwardText;
    /**
     * Addresses preselected by the caller in mode 0; it is handed to the adapter constructor, and
     * btn_ok builds the returned arrays from this list.
     */
    private ArrayList<Address> checkedEmailAddress = new ArrayList<Address>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the callbacks below, which use it for preferences, IM session data and
        // runOnUiThread.
        mActivity = this.getActivity();
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {// 服务
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stored so pull refresh, deletion and unbinding can reach the service; it is null
            // before this point and after a disconnect.
            mService = ((IMService.IMBinder) service).getService();
            // Friend lists and delete replies from the service are passed to helpers that post
            // their work to the UI thread.
            mService.setSendPacketCallback(new IMService.SendPacketCallback() {

                @Override
                public void friendArrived(List<Employee> listFriend) {
                    friendArrivedUI(listFriend);
                }

                @Override
                public void deleteFriendRet(boolean isSuccess,
                                            String strServerInfo) {
                    deleteFriendRetUI(isSuccess, strServerInfo);
                }
            });
            String updateTime = mPreferences.getString(FRIEND_UPDATE_TIME, "");
            // An empty stored time selects GETTYPE_OWN, a full request; a stored time selects
            // GETTYPE_INC and is sent along with the request.
            final String getType = StringUtils.hasText(updateTime) ? IMGetFriendParket.GETTYPE_INC
                    : IMGetFriendParket.GETTYPE_OWN;
            // The request goes out now only if the service is already connected and authenticated;
            // otherwise the connect listener below sends the same request once a connection is
            // made.
            if (mService.isConnect() && mService.isAuthenticated()) {
                String uid = IMSessionManager.getIMUid(mActivity);
                String sessionId = IMSessionManager.getIMSession(mActivity);
                if (StringUtils.hasText(updateTime)) {
                }
                mService.getFriend(sessionId, uid, getType, updateTime);
            }
            // Uses the getType and updateTime read when the service was bound, so every reconnect
            // sends those same values.
            mService.setConnectListener(new IMConnectListener() {

                @Override
                public void onConnection() {
                    String uid = IMSessionManager.getIMUid(mActivity);
                    String sessionId = IMSessionManager.getIMSession(mActivity);
                    mService.getFriend(sessionId, uid, getType, updateTime);
                }

                @Override
                public void onDisConnection() {
                }
            });

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    /**
     * On success, drops the pending friend from the adapter, then from the chat database with its
     * references, and refreshes the empty-state view. On failure, shows the server's message as a
     * toast and leaves mBeDeletedEmplyee set.
     */
    private void deleteFriendRetUI(final boolean isSuccess,
                                   final String strServerInfo) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isSuccess) {
                    if (mBeDeletedEmplyee != null) {
                        mAdapter.removeData(mBeDeletedEmplyee);
                        mChatDbHelper.deleteFriendAndReference(mBeDeletedEmplyee.getUid());
                        // Cleared so a later success reply with no new delete request changes
                        // nothing.
                        mBeDeletedEmplyee = null;
                        mAdapter.notifyDataSetChanged();
                        setViewVisable();
                    }
                } else {
                    Toast.makeText(mActivity, strServerInfo, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
    }

    /**
     * Preference key for the last friend update time; it chooses between a full and an incremental
     * request and feeds the last-updated label.
     */
    public static final String FRIEND_UPDATE_TIME = "com.ixmelor.smartfront.contact.FRIEND_UPDATE_TIME";

    /**
     * Ends any running pull refresh, rebuilds the last-updated label from the stored time, adds
     * the arrived friends to the adapter and updates the empty-state view.
     */
    private void friendArrivedUI(final List<Employee> listFriend) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPullView.onPullDownRefreshComplete();
                String updateTime = mPreferences.getString(FRIEND_UPDATE_TIME, "");
                mPullView
                        .setLastUpdatedLabel(DateUtils.rebuildChatListTime(updateTime));
                mAdapter.addData(listFriend);
                setViewVisable();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The mode comes from the activity's intent, so every fragment in the same activity sees
        // the same value.
        mFunctionType = mActivity.getIntent().getIntExtra("com.ixmelor.smartfront.contact.ContactAndChatGroup.FUNCTION_TYPE",
                2);
        mPreferences = PreferenceUtils.getPreferences(mActivity);
        mDbHelper = QueryContact.getInstance(AgentDataDbHelper.get(mActivity));
        mChatDbHelper = ChatDBHelper.getInstant(mActivity);
        View view = inflater.inflate(R.layout.friend_list_fragment,
                container, false);
        mNodataAlertView = view.findViewById(R.id.nodata_alert);
        mPullView = (PullRefreshHeaderSwipeListView) view
                .findViewById(R.id.friend_list);
        // Pull-down refresh is switched off for this list, while the label and refresh listener
        // are still set up.
        mPullView.setPullRefreshEnabled(false);
        String updateTime = mPreferences.getString(FRIEND_UPDATE_TIME, "");

        mPullView.setLastUpdatedLabel(DateUtils.rebuildChatListTime(updateTime));
        mPullView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<HeaderSwipeListView>() {

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<HeaderSwipeListView> refreshView) {
                        // With no bound service nothing can be requested, so the refresh indicator
                        // is stopped at once; otherwise friendArrivedUI stops it when friends
                        // arrive.
                        if (mService == null) {
                            refreshView.onPullDownRefreshComplete();
                            return;
                        }
                        String uid = IMSessionManager.getIMUid(mActivity);
                        String sessionId = IMSessionManager
                                .getIMSession(mActivity);
                        String updateTime = mPreferences.getString(FRIEND_UPDATE_TIME,
                                "");
                        final String getType = StringUtils.hasText(updateTime) ? IMGetFriendParket.GETTYPE_INC
                                : IMGetFriendParket.GETTYPE_OWN;
                        mService.getFriend(sessionId, uid, getType, updateTime);
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<HeaderSwipeListView> refreshView) {
                    }
                });
        mListView = mPullView.getRefreshableView();
        View v = mActivity.getLayoutInflater().inflate(R.layout.group_header_item,
                null);
        // The header view is fixed at 32dp, converted to pixels for the current screen density.
        mListView.setHeaderView(v, MathUtil.dip2px(mActivity, 32));
        mListView.setScrollingCacheEnabled(false);
        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Only the plain friend-list mode gets the swipe menu and the add and search buttons.
        if (mFunctionType == 2) {
            mAdapter = new FriendListAdapter(mActivity, mDbHelper.getFriends(null));
            setSwipeList();
            View bntAddFriend = view.findViewById(R.id.btn_addFriend);
            bntAddFriend.setVisibility(View.VISIBLE);
            bntAddFriend.setOnClickListener(this);
            View btnSearch = view.findViewById(R.id.btn_search);
            btnSearch.setVisibility(View.VISIBLE);
            btnSearch.setOnClickListener(this);
        } else {
            // Rebuilds the preselected addresses from two parallel arrays, pairing address i with
            // name i. Both arrays must be present, and the names array needs at least as many
            // entries as the addresses array.
            if (mFunctionType == 0) {
                Intent chosed_intent = mActivity.getIntent();
                String[] emailAddresses = chosed_intent.getStringArrayExtra("email.address");
                String[] personNames = chosed_intent.getStringArrayExtra("emial.person.name");
                if ((emailAddresses != null) && (personNames != null)) {
                    int length = emailAddresses.length;
                    for (int i = 0; i < length; i++) {
                        checkedEmailAddress
                                .add(new Address(emailAddresses[i], personNames[i]));
                    }
                }
                mAdapter = new FriendListAdapter(mActivity, mDbHelper.getFriends(null), checkedEmailAddress);
                // The confirm button exists only in address-picking mode; its click returns the
                // checked addresses.
                view.findViewById(R.id.btn_ok).setOnClickListener(this);
                view.findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
            } else {
                // In forward mode the message text and type to forward are taken from the intent.
                mAdapter = new FriendListAdapter(mActivity, mDbHelper.getFriends(null));
                forwardText = mActivity.getIntent().getStringExtra("forward_msg_content");
                forward_type = mActivity.getIntent().getStringExtra("forward_msg_type");
            }
        }
        view.findViewById(R.id.btn_back).setOnClickListener(this);
        mListView.setAdapter(mAdapter);
        // Shows the no-data view right away if the local database holds no friends.
        setViewVisable();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Group header rows ignore taps; every other row is cast to Employee.
                if (!(mAdapter.getItem(position) instanceof GroupHead)) {
                    Employee employee = (Employee) mAdapter.getItem(position);
                    if (mFunctionType == 1) {
                        ContactAndChatGroup.showDialog(employee.getName(), employee.getUid(), mActivity, forwardText, forward_type, ChatMessage.ChatType.Chat.getDes());
                    } else {
                        if (mFunctionType == 0) {
                            // In picking mode a tap adds the friend's email and name through the
                            // adapter, and the list is redrawn to show it.
                            mAdapter.addAddress(employee.getEmail(), employee.getName());
                            mAdapter.notifyDataSetChanged();
                        } else {
                            // Marked as not a work friend before the detail screen opens.
                            employee.isWorkFriend = false;
                            ContactDetail.handAction(mActivity, employee, true, false);
                        }
                    }

                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding on each resume makes onServiceConnected run again, which re-registers the
        // callbacks and requests friends afresh.
        bindIMService();
    }

    @Override
    public void onPause() {
        super.onPause();
        unBindIMService();
    }

    /**
     * 绑定IM service
     */
    private void bindIMService() {
        Intent intent = new Intent(mActivity, IMService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        mActivity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 取消绑定IM service
     */
    private void unBindIMService() {
        // Any exception here is only logged, so onPause still completes.
        try {
            if (mService != null) {
                // The reply callback is removed before unbinding, so server replies stop reaching
                // the fragment while it is paused.
                mService.removeSendPacketCallback();
            }
            mActivity.unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each row gets two 70dp swipe items with the same green background: index 0 is the message
     * item and index 1 is the delete item. The click listener below switches on that index.
     */
    private void setSwipeList() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem openItem = new SwipeMenuItem(mActivity);
                openItem.setBackground(new ColorDrawable(Color.rgb(0x41, 0x75,
                        0x05)));
                openItem.setWidth(MathUtil.dip2px(mActivity, 70));
                openItem.setTitle("消息");
                openItem.setTitleColor(Color.WHITE);
                openItem.setTitleSize(18);
                menu.addMenuItem(openItem);

                SwipeMenuItem deleteItem = new SwipeMenuItem(mActivity);
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0x41, 0x75,
                        0x05)));
                deleteItem.setWidth(MathUtil.dip2px(mActivity, 70));
                deleteItem.setTitle("删除");
                deleteItem.setTitleColor(Color.WHITE);
                deleteItem.setTitleSize(18);
                menu.addMenuItem(deleteItem);
            }
        };

        mListView.setMenuCreator(creator);
        mListView
                .setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int position, SwipeMenu menu,
                                                int index) {
                        Employee employee = (Employee) mAdapter
                                .getItem(position);
                        switch (index) {
                            case 0:
                                // Opens a one-to-one chat with the friend, passing the friend's
                                // uid and name and the single-chat type.
                                Intent intent = new Intent(mActivity,
                                        ChatActivity.class);
                                intent.putExtra("oppositeUid", employee.getUid());
                                intent.putExtra("oppositeName", employee.getName());
                                intent.putExtra("chatType", ChatMessage.ChatType.Chat.getDes());
                                mActivity.startActivity(intent);
                                break;
                            case 1:
                                // Stored before the request so the reply handler knows which
                                // friend to remove. If no service is bound, nothing is sent and
                                // the row stays.
                                mBeDeletedEmplyee = employee;
                                String uid = IMSessionManager.getIMUid(mActivity);
                                String sessionId = IMSessionManager
                                        .getIMSession(mActivity);
                                List<String> deleteUids = new ArrayList<String>();
                                deleteUids.add(employee.getUid());
                                if (mService != null) {
                                    mService.deleteFriend(sessionId, uid, deleteUids);
                                }
                                break;
                        }
                    }
                });
    }

    private void setViewVisable() {
        // Applies to every mode; an empty adapter hides the whole pull view, header included.
        if (mAdapter.getCount() == 0) {
            mPullView.setVisibility(View.GONE);
            mNodataAlertView.setVisibility(View.VISIBLE);
        } else {
            mPullView.setVisibility(View.VISIBLE);
            mNodataAlertView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_back:
                mActivity.finish();
                break;
            case R.id.btn_ok:
                // Copies the checked addresses into two parallel arrays in list order, under the
                // same extra keys used for input, so the caller gets address i paired with name i.
                int length = checkedEmailAddress.size();
                String[] emailAddresses = new String[length];
                String[] personNames = new String[length];
                int index = 0;
                for (Address address : checkedEmailAddress) {
                    emailAddresses[index] = address.getAddress();
                    personNames[index] = address.getPersonal();
                    index++;
                }
                Intent data = new Intent();
                data.putExtra("emial.person.name", personNames);
                data.putExtra("email.address", emailAddresses);
                mActivity.setResult(Activity.RESULT_OK, data);
                mActivity.finish();
                break;
            case R.id.btn_search:
                Intent intentSearch = new Intent(mActivity, ContactQuery.class);
                // Opens the contact search with the DATA_TYPE_WORKFRIEND data type.
                intentSearch.putExtra(ContactQuery.DATA_TYPE_KEY, ContactQuery.DATA_TYPE_WORKFRIEND);
                mActivity.startActivity(intentSearch);
                break;
            case R.id.btn_addFriend:
                SearchFriendActivity.handAction(mActivity, null);
                break;
        }
    }

}
