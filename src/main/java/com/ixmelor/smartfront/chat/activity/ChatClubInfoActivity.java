/*
 * Shows details of one chat club named by the "clubId" intent extra: name, note, id and creator
 * come from the local ChatDBHelper record, while the member count and member names come from
 * IMService. The service is bound in onResume and unbound in onPause. When it connects, the
 * activity registers a club callback carrying the club id, then asks for the member list at once
 * if the service is already connected and authenticated, or else from the connect listener once it
 * connects. getClubUsers keeps the list, which the member-list row later hands to
 * ChatClubMemberListActivity.
 */
package com.ixmelor.smartfront.chat.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.service.IMService;
import com.ixmelor.smartfront.chat.smack.ChatClub;
import com.ixmelor.smartfront.chat.smack.ClubUser;
import com.ixmelor.smartfront.chat.smack.IMConnectListener;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.chat.util.IMSessionManager;

import java.util.ArrayList;
import java.util.List;

public class ChatClubInfoActivity extends MySecurityInterceptActivity implements View.OnClickListener
{
    /**
     * Its value matches the extra key that initData reads as a literal.
     */
    public static final String CHATCLUBINFO_CLUBID = "clubId";
    private String clubId;
    private ChatDBHelper dbHelper;
    private ChatClub club;
    private View layout;
    private View mClubFileLayout;
    private TextView tv_clubName,tv_clubNote,tv_clubId,tv_clubCreator,tv_mClubNick,tv_clubMebCount,tv_clubMemList;
    private Button btnBack;
    /**
     * Starts as an empty ArrayList, so opening the member list before any reply passes an empty
     * list; getClubUsers replaces it with each list it receives.
     */
    private List<ClubUser> users = new ArrayList<ClubUser>();
    /**
     * Null until onServiceConnected runs; the methods that call into the service outside that
     * callback check it first.
     */
    private IMService mService;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clubinfo);

        // initData must run first, because initView reads club to decide whether to fill the
        // fields and enable the member and file rows.
        initData();
        initView();
    }

    @Override
    protected void onResume()
    {
        // Binding on every resume pairs with the unbind in onPause, so the callback and the member
        // request are set up again each time the activity returns to the foreground.
        bindIMService();
        super.onResume();
    }

    private void initData() {
        this.dbHelper = ChatDBHelper.getInstant(this);
        this.clubId = getIntent().getStringExtra("clubId");
        // club is null when the local database has no record for this id; initView and
        // getClubUsers both handle that case.
        this.club = this.dbHelper.getClubByID(this.clubId);
        if (this.club == null)
        {
            showToast("没有找到对应群组信息，请先查看群组列表");
        }
    }

    private void initView() {
        this.tv_clubName = ((TextView)findViewById(R.id.tv_clubName));
        this.tv_clubNote = ((TextView)findViewById(R.id.tv_clubNote));
        this.tv_clubId = ((TextView)findViewById(R.id.tv_clubId));
        this.tv_clubCreator = ((TextView)findViewById(R.id.tv_clubCreator));
        this.tv_mClubNick = ((TextView)findViewById(R.id.tv_mclubNick));
        this.tv_clubMebCount = ((TextView)findViewById(R.id.tv_clubmebcount));
        this.tv_clubMemList = ((TextView)findViewById(R.id.tv_clubmeblist));

        this.btnBack = ((Button)findViewById(R.id.ibtnback));

        this.layout = findViewById(R.id.clubmeblistlayout);
        mClubFileLayout = findViewById(R.id.clubfile);

        // Without a club record the text fields keep their layout defaults and the member and file
        // rows get no click listener, so only the back button responds.
        if (this.club != null)
        {
            this.tv_clubName.setText(this.club.getClubName());
            this.tv_clubNote.setText(this.club.getClubNote());
            this.tv_clubId.setText(this.club.getClubId());
            // This creator name comes from the local database; getClubUsers may later replace it
            // with the name from the member list.
            this.tv_clubCreator.setText(this.dbHelper.getNameFromUid(this.club.getRootUid()));
            this.tv_mClubNick.setText(IMSessionManager.getUserName(this));

            this.layout.setOnClickListener(this);
            mClubFileLayout.setOnClickListener(this);
        }

        this.btnBack.setOnClickListener(this);
    }

    private void sendRequestClubMembList()
    {
        if (mService != null) {
            this.mService.sendRequestForClubMemberList(IMSessionManager.getIMUid(this), IMSessionManager.getIMSession(this), this.clubId);
        }
    }

    private void bindIMService()
    {
        Intent serviceIntent = new Intent(this, IMService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the binder arrives later in
        // mServiceConnection.
        bindService(serviceIntent, this.mServiceConnection, BIND_AUTO_CREATE);
    }

    private void unBindIMService()
    {
        try
        {
            // The callback is removed before unbinding, so member lists stop reaching a paused
            // activity. When the connection never came up and mService is still null, only the
            // unbind runs.
            if (this.mService != null)
            {
                this.mService.removeClubCallback();
                // A no-op listener replaces the one set in onServiceConnected, so a later
                // reconnection sends no member-list request from this paused activity.
                this.mService.setConnectListener(new IMConnectListener() {
                  public void onDisConnection() {
                  }

                  public void onConnection() {
                  }
                });
            }
            // unbindService throws IllegalArgumentException if the connection is not registered;
            // the empty catch absorbs that and any other failure here.
            unbindService(this.mServiceConnection);
        }
        catch (Exception localException)
        {
        }
    }

    @Override
    protected void onPause()
    {
        unBindIMService();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    ServiceConnection mServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mService = ((IMService.IMBinder)service).getService();
            IMService.SendPacketCallback callback = new IMService.SendPacketCallback() {
              public void clubUserArrive(List<ClubUser> users) {
                ChatClubInfoActivity.this.getClubUsers(users);
              }
            };
            // The callback carries this club's id and passes each arriving member list to
            // getClubUsers.
            callback.setCommid(ChatClubInfoActivity.this.clubId);
            mService.setClubCallback(callback);

            // If the service connects later, this listener sends the member-list request at that
            // point.
            mService.setConnectListener(new IMConnectListener() {
              public void onDisConnection() {
              }

              public void onConnection() {
                ChatClubInfoActivity.this.sendRequestClubMembList();
              }
            });
            // When the service is already connected and authenticated, the request goes out
            // immediately instead of waiting for the connect listener.
            if ((mService.isConnect()) && (mService.isAuthenticated()))
                sendRequestClubMembList();
        }

        public void onServiceDisconnected(ComponentName name)
        {
        }
    };

    /**
     * Builds the display text first, then applies it to the views. An empty name falls back to the
     * user id, and each entry is followed by two spaces. For example, members "Ann" and a nameless
     * "u2" give the list text "Ann  u2  " and the count "2人".
     */
    public void getClubUsers(List<ClubUser> users)
    {
        this.users = users;
        String userStrs = "";
        String creatorUid = this.club != null ? this.club.getRootUid() : null;
        String creatorName = null;
        for (ClubUser clubUser : users)
        {
            String name = clubUser.getClubUserName();
            if (!StringUtils.hasText(name))
                name = clubUser.getClubUserId();
            userStrs = userStrs + name + "  ";
            // The creator's member-list name is taken when its id equals the club's root uid; with
            // no club record creatorUid is null and nothing matches.
            if (creatorUid != null && creatorUid.equals(clubUser.getClubUserId()))
                creatorName = clubUser.getClubUserName();
        }
        // Final copies let the anonymous Runnable capture the values.
        final String userListStr = userStrs;
        final int listSize = users.size();
        final String finalCreatorName = StringUtils.hasText(creatorName) ? creatorName : "";
        // Views change only inside runOnUiThread, so getClubUsers can be invoked from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChatClubInfoActivity.this.tv_clubMebCount.setText(String.valueOf(listSize) + "人");
                ChatClubInfoActivity.this.tv_clubMemList.setText(userListStr);
                ChatClubInfoActivity.this.layout.setClickable(true);
                // An empty or missing creator name leaves the creator text taken from the
                // database.
                if (StringUtils.hasText(finalCreatorName)) {
                    ChatClubInfoActivity.this.tv_clubCreator.setText(finalCreatorName);
                }
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ibtnback:
                finish();
                break;
            case R.id.clubmeblistlayout:
                Intent intent = new Intent(this, ChatClubMemberListActivity.class);
                Bundle bundle = new Bundle();

                // putParcelableArrayList takes an ArrayList, hence the cast of the stored list.
                ArrayList<ClubUser> clubUsers = (ArrayList<ClubUser>)this.users;
                bundle.putParcelableArrayList("clubMemberList", clubUsers);
                intent.putExtra("ChatClubMemberListActivity_key", bundle);
                startActivity(intent);
                break;
            case R.id.clubfile:
                Intent chatFileIntent = new Intent(this, ChatClubFilesActivity.class);
                // The files screen receives the club id under a fully qualified extra key.
                chatFileIntent.putExtra("com.ixmelor.smartfront.chat.activity.CLUBID", this.clubId);
                startActivity(chatFileIntent);
        }
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
