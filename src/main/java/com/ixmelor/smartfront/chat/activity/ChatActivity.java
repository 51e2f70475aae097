/*
 * Runs one conversation screen on top of a bound IMService, for the Chat, GroupChat, AppChat or
 * ServiceNumberChat type named by the chatType extra. onCreate reads the intent, builds the views
 * and the ChatRecordListAdapter, and each onResume binds the service. onServiceConnected then
 * installs callbacks that feed new, history and status-change messages into the adapter, requests
 * history and peer status, and flushes messages that were queued in preMsgList and preErrMsgList
 * while unbound. Outgoing text, emoji, picture, file, voice, location and menu-key messages are
 * wrapped as JSON arrays of Content and handed to the service, with pictures and files sent from
 * short-lived worker threads. Adapter refreshes and the pull-to-refresh indicator go through
 * mChatUiHandler to the UI thread, and onPause unbinds the service again.
 */
package com.ixmelor.smartfront.chat.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.daemon.DataDaemonTaskHelper;
import com.ixmelor.android.daemon.DataDaemonTaskListener;
import com.ixmelor.android.daemon.DataDaemonTaskResult;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.db.DbDataQueryHelper;
import com.ixmelor.android.myentity.AppMenu;
import com.ixmelor.android.myentity.Channel;
import com.ixmelor.android.myentity.PublicNumber;
import com.ixmelor.android.utils.DateUtils;
import com.ixmelor.android.utils.FileUtils;
import com.ixmelor.android.utils.MathUtil;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.GenericFragmentActivity;
import com.ixmelor.smartfront.LaunchProtectLockRunnable;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.UriToPathUtils;
import com.ixmelor.smartfront.WebActivity;
import com.ixmelor.smartfront.chat.adapter.ChatRecordListAdapter;
import com.ixmelor.smartfront.chat.adapter.FaceGridAdapter;
import com.ixmelor.smartfront.chat.adapter.FacePageAdapter;
import com.ixmelor.smartfront.chat.messagebody.NormalFileMessageBody;
import com.ixmelor.smartfront.chat.messagebody.VoiceMessageBody;
import com.ixmelor.smartfront.chat.service.IMService;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.smack.ChatMessage.ChatType;
import com.ixmelor.smartfront.chat.smack.ChatUserInfo;
import com.ixmelor.smartfront.chat.smack.ClubUser;
import com.ixmelor.smartfront.chat.smack.Content;
import com.ixmelor.smartfront.chat.smack.Favourite;
import com.ixmelor.smartfront.chat.smack.IMBeKickListener;
import com.ixmelor.smartfront.chat.smack.IMConnectListener;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.chat.util.ChatEmHelper;
import com.ixmelor.smartfront.chat.util.ChatProvider;
import com.ixmelor.smartfront.chat.util.IMConstants;
import com.ixmelor.smartfront.chat.util.IMFileManager;
import com.ixmelor.smartfront.chat.util.IMSessionManager;
import com.ixmelor.smartfront.chat.util.VoicePlayClickListener;
import com.ixmelor.smartfront.chat.util.VoiceRecorder;
import com.ixmelor.smartfront.cms.CMSWordCenter;
import com.ixmelor.smartfront.contact.ContactDetail;
import com.ixmelor.smartfront.contact.Employee;
import com.ixmelor.smartfront.deamon.OAAsyncTask;
import com.ixmelor.smartfront.deamon.OADeamonTaskListener;
import com.ixmelor.smartfront.deamon.OADeamonTaskResult;
import com.ixmelor.smartfront.email.Email;
import com.ixmelor.smartfront.email.MessageCompose;
import com.ixmelor.smartfront.newCms.NewCmsDocActivity;
import com.ixmelor.smartfront.oa.OARemind;
import com.ixmelor.smartfront.publicnumber.view.AppMenuView;
import com.ixmelor.smartfront.selectpic.ImagePreviewActivity;
import com.ixmelor.smartfront.selectpic.SelectPicActivity;
import com.ixmelor.smartfront.servicenumber.ServiceMenuView;
import com.ixmelor.smartfront.servicenumber.ServiceNumber;
import com.ixmelor.smartfront.servicenumber.ServiceNumberMenu;
import com.ixmelor.smartfront.view.CirclePageIndicator;
import com.ixmelor.smartfront.view.pullrefreshview.PullToRefreshBase;
import com.ixmelor.smartfront.view.pullrefreshview.PullToRefreshMsgListView;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * 单聊 群聊界面 发送文本，图片
 */
@SuppressLint("ClickableViewAccessibility")
public class ChatActivity extends MySecurityInterceptActivity implements View.OnTouchListener, View.OnClickListener, IMBeKickListener, TencentLocationListener {
    private static final String TAG = "ChatActivity";

    /**
     * What codes for mChatUiHandler. TELL_STOPREFRESH ends the pull-down refresh and hides the
     * progress bar. TELL_NOTIFYADAPTERNOJUMP only refreshes the list. TELL_NOTIFYADAPTER refreshes
     * and then scrolls to the Integer position carried in msg.obj.
     */
    private static final int TELL_STOPREFRESH = 0X01;
    private static final int TELL_NOTIFYADAPTER = 0X02;
    private static final int TELL_NOTIFYADAPTERNOJUMP = 0X03;
    /**
     * Passed to the service with each history request and handed back in historyMessageArrive, so
     * onNewMsgsComing knows whether the reply answers a first-entry request (GETNEW) or a
     * pull-down (PULLDOWN) and merges it accordingly.
     */
    public static final int HISTORYREQUEST_GETNEW = 0X00;
    public static final int HISTORYREQUEST_PULLDOWN = 0X01;

    //设置最初的页面
    private int mCurrentPage = 0;
    //list分页显示的key
    private List<String> mFaceMapKeys;

    /**
     * Shown while history is loading; it is hidden only when a TELL_STOPREFRESH message is
     * handled.
     */
    private View mProgressBar;
    private View mLine1px;
    /**
     * Text input bar; exactly one of this and mMenuLayout is visible when a menu exists, switched
     * by mCheckBox.
     */
    private View mInputLayout;
    //更多按钮和表情按钮
    private ImageView mFaceSwitchBtn, moreSwitchBtn;
    //表情布局、更多菜单按钮布局
    private LinearLayout mFaceRoot, mMoreBtnRoot;
    /**
     * Row of app or service-number menu buttons, rebuilt by setAppMenuView or setServiceMenuView;
     * it stays hidden for plain and group chats.
     */
    private LinearLayout mMenuLayout;
    //显示表情的ViewPager控件
    private ViewPager mFaceViewPager;
    //是否显示了FaceRoot,是否显示了更多按钮
    private boolean mIsFaceShow = false, mIsMoreShow = false;
    //输入框
    private EditText mChatEditText;
    //发送和返回按钮
    private Button mSendMsgBtn, mPageBack;
    private ImageButton btnInfo;

    private TextView mTitleNameView;
    /**
     * Peer online status text, filled by otherStatus for Chat conversations and hidden for every
     * other type.
     */
    private TextView oppositeStatus;
    private ImageView buttonSetModeKeyboard;
    private ImageView buttonSetModeVoice;

    /**
     * Warning strip shown by showWarnPanel; tapping it triggers a login and it is hidden again
     * after a successful reconnect.
     */
    private LinearLayout ll_warn;
    private TextView tv_warn;
    private View buttonPressToSpeak;
    // 下拉刷新ListView
    private PullToRefreshMsgListView mPullToRefreshView;
    private ListView mListView;
    private ChatRecordListAdapter mAdapter;

    private InputMethodManager mInputMethodManager;
    /**
     * Created only on the AppChat path of setViewData; setAppMenu and the meeting branch of
     * localizedMenuClick read through it, and both are reached only from that path.
     */
    private DbDataQueryHelper mDataQueryHelper;
    // 与谁聊天的uid
    private String oppositeUid;
    //appid或者服务号id
    private String appId;
    // 与谁聊天的名称
    private String oppositeName;
    //我自己的uid
    private String uid;
    /**
     * Shared database helper from ChatDBHelper.getInstant, used for conversation ids, message
     * lookups, favourites and user info.
     */
    private ChatDBHelper dbHelper;
    private View recordingContainer;
    private TextView recordingHint;
    /**
     * Given micImageHandler, so whatever it posts there must carry a msg.what that indexes
     * micImages.
     */
    private VoiceRecorder voiceRecorder;
    private ContentResolver mContentResolver;
    /**
     * Both observers are registered in onResume and unregistered in onPause, so they only fire
     * while the screen is in front.
     */
    private ContentObserver mChatMsgObserver;
    private ContentObserver mChatUserInfoObserver;
    /**
     * Created in onCreate before the two observers, whose constructors pass it to ContentObserver
     * so their onChange runs on the main thread.
     */
    private Handler mainHandler;
    /**
     * Acquired when a voice recording starts and released on release, cancel or failure of the
     * press-to-speak gesture.
     */
    private PowerManager.WakeLock wakeLock;
    private ClipboardManager clipboard;

    private ImageView micImage;

    /**
     * Fourteen recording animation frames, indices 0 to 13, built in initView.
     */
    private Drawable[] micImages;

    /**
     * Used for a one-shot location: the send-location button requests updates and
     * onLocationChanged removes them after the first result.
     */
    private TencentLocationManager locationManager;
    private TencentLocationRequest request;
    
    /**
     * Set in onServiceConnected and cleared only in onServiceDisconnected; unBindIMService does
     * not null it, so it can still reference the service while unbound.
     */
    private IMService mService;

    /**
     * Swaps the microphone image; msg.what must lie between 0 and 13 because it indexes micImages
     * directly.
     */
    private Handler micImageHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            micImage.setImageDrawable(micImages[msg.what]);
        }
    };
    //消息类型
    private int chatType = ChatType.Chat.getDes();
    /**
     * Intent extra keys read by initData; a missing chat type defaults to the Chat value and a
     * missing name is looked up from the database.
     */
    public static final String INTENTKEY_OPPSITEUID = "oppositeUid";
    public static final String INTENTKEY_OPPSITENAME = "oppositeName";
    public static final String INTENTKEY_APPID = "appid";
    public static final String INTENTKEY_CHATTYPE = "chatType";
    /**
     * Fallback delay of 6000 ms after which a pending TELL_STOPREFRESH ends the refresh indicator
     * if no history reply arrived.
     */
    private static final long PULLDOWNTIMEOUT = 6 * 1000;

    public static final boolean contentIsJson = true;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; REQUEST_CODE_CAMERA
     * leads to an image preview that returns under REQUEST_CODE_SELECT_PIC.
     */
    public static final int REQUEST_CODE_SELECT_PIC = 12;

    public static final int REQUEST_CODE_CAMERA = 10;

    public static final int REQUEST_CODE_SELECT_FILE = 11;

    public static final int REQUEST_CODE_SELECT_LOCALFILE = 14;

    public static final int REQUEST_CODE_OPEN_PIC = 13;

    public static final int REQUEST_CODE_CONTEXT_MENU = 15;

    public static final int REQUEST_CODE_FAVOURITE = 17;

    public static final int REQUEST_CODE_FORWARD = 16;

    /**
     * Values of the "forward_msg_src" extra: with FORWARD_MSG_SRC_FAVOUITE the forward id is read
     * as a String favourite id, otherwise as a long message id.
     */
    public static final int FORWARD_MSG_SRC_MSG = 0;

    public static final int FORWARD_MSG_SRC_FAVOUITE = 1;

    /**
     * Result codes returned for REQUEST_CODE_CONTEXT_MENU, each with a "position" extra indexing
     * the adapter item the menu was opened on.
     */
    public static final int RESULT_CODE_COPY = 20;

    public static final int RESULT_CODE_FORWARD = 21;

    public static final int RESULT_CODE_RESEND = 22;

    public static final int RESULT_CODE_FAVOURITE = 23;

    /**
     * Target file for the camera capture, set in selectPicFromCamera and checked for existence
     * when REQUEST_CODE_CAMERA returns.
     */
    private File cameraFile;

    /**
     * Set by showWarnPanel and cleared on reconnect or when the panel is tapped, so
     * onServiceConnected does not show the panel again while it is already up.
     */
    private boolean reloginDialogIsShow = false;

    /**
     * Messages built before the service is bound (forwards, favourites, helper files);
     * onServiceConnected resends each as text and empties the list.
     */
    private List<ChatMessage> preMsgList;
    /**
     * Failed messages waiting to be resent; onServiceConnected resends each by its content type
     * and empties the list.
     */
    private List<ChatMessage> preErrMsgList;

    /**
     * Wires the activity to IMService on every bind; because onPause unbinds and onResume binds,
     * this runs again on every return to the screen.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only a disconnect clears the reference; callbacks registered on the service are not
            // removed here.
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Registers the activity and callbacks first, so replies to the requests sent below
            // already have a receiver.
            mService = ((IMService.IMBinder) service).getService();
            System.out.println(mService);
            Log.d("chatActivity", "IMService is bind: " + mService.getServiceId());
            mService.setBindChatActivity(ChatActivity.this);
            // Group chats also get a callback that refreshes the list when the club member list
            // arrives, since rows may show member data.
            if (chatType == ChatType.GroupChat.getDes()) {
                IMService.SendPacketCallback clubCallback = new IMService.SendPacketCallback() {

                    @Override
                    public void clubUserArrive(List<ClubUser> values) {
                        // clubUserArrive may be called off the UI thread, so the adapter refresh
                        // is posted with runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                };
                // Each callback is tagged with oppositeUid through setCommid, the same id used for
                // every other service call of this conversation.
                clubCallback.setCommid(oppositeUid);
                mService.setClubCallback(clubCallback);
            }
            // History replies go to onNewMsgsComing and single new messages to onNewMsgComing;
            // both post their adapter refresh through mChatUiHandler.
            IMService.SendPacketCallback callback = new IMService.SendPacketCallback() {

                @Override
                public void historyMessageArrive(List<ChatMessage> msgList, int historyRequsetType) {
                    onNewMsgsComing(msgList, historyRequsetType);
                }

                @Override
                public void newMessageArrive(ChatMessage lastedMsg) {
                    onNewMsgComing(lastedMsg);
                }
            };
            // Status changes refresh the matching row; a send error inserts a local placeholder
            // row instead of showing a dialog.
            IMService.SendPacketCallback errCallback = new IMService.SendPacketCallback() {

                @Override
                public void messageStatusChange(ChatMessage lastedMsg) {
                    onMessageStatusChange(lastedMsg);
                }

                @Override
                public void sendMsgError(String errMsg, int errorCode) {
                    // 在聊天列表中插入一条发送出错的提示消息
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The placeholder gets a timestamp id and the current display time,
                            // and authorError marks it for the adapter.
                            ChatMessage errorMsg = new ChatMessage();
                            errorMsg.setMsgId(DateUtils.thisTimeStamp());
                            errorMsg.setMsgTime(DateUtils.toDisplayDateTime(new Date()));
                            errorMsg.authorError = true;
                            onNewMsgComing(errorMsg);
                        }
                    });
                }
            };
            callback.setCommid(oppositeUid);
            errCallback.setCommid(oppositeUid);
            mService.setChatSendPacketCallback(callback);
            mService.setMessageStatusChangeCallback(errCallback);

            // 监听中断、重连完成
            mService.setConnectListener(new IMConnectListener() {

                @Override
                public void onDisConnection() {

                }

                @Override
                public void onConnection() {

                    //链接ok，跳入聊天界面之后的一些初始化工作内容
                    // 欢迎语信息
                    sendWelcomeMsg();
                    // 发送历史请求
                    sendReqHistoryMsgByFirstIn();
                    // 发送用户状态信息
                    sendReqOppositeStatus();

                    //隐藏提示面板
                    ll_warn.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ll_warn.setVisibility(View.GONE);
                        }
                    }, 200);
                    reloginDialogIsShow = false;

                    if (chatType == ChatType.GroupChat.getDes()) {
                        mService.sendRequestForClubMemberList(IMSessionManager.getIMUid(ChatActivity.this), IMSessionManager.getIMSession(ChatActivity.this), oppositeUid);
                    }

                }
            });
            // Only a connected and authenticated service gets the startup requests now; otherwise
            // the warning strip is shown unless it is already visible, and the connect listener
            // runs them later.
            if (mService.isConnect() && mService.isAuthenticated()) {
                // 欢迎语信息
                sendWelcomeMsg();
                // 发送历史请求
                sendReqHistoryMsgByFirstIn();
                // 发送用户状态信息
                sendReqOppositeStatus();

                if (chatType == ChatType.GroupChat.getDes()) {
                    mService.sendRequestForClubMemberList(IMSessionManager.getIMUid(ChatActivity.this), IMSessionManager.getIMSession(ChatActivity.this), oppositeUid);
                }
            } else {
                if (!reloginDialogIsShow) {
                    showWarnPanel("\u5f53\u524d\u5c1a\u672a\u767b\u9646\uff0c\u70b9\u51fb\u91cd\u65b0\u767b\u9646");
                }

            }
            //清除对应通知栏的消息
            mService.clearNotification(oppositeUid);
            //设置被踢的监听
            mService.addKickListener(ChatActivity.this);

            // Each pass sends one message and removes it, and i-- keeps the index at 0. With two
            // queued items: item 0 is sent and removed, i returns to 0, the former item 1 is sent
            // and removed, and the list ends empty.
            if (preMsgList != null && preMsgList.size() != 0) {
                for (int i = 0; i < preMsgList.size(); i++) {
                    reSendTxTMessage(preMsgList.get(i));
                    preMsgList.remove(i--);
                }
            }

            // Failed messages are resent by content type: IMG through reSendImageMessage, FILE
            // through reSendFileMessage, and every other type as text.
            if (preErrMsgList != null && preErrMsgList.size() != 0) {
                for (int i = 0; i < preErrMsgList.size(); i++) {
                    ChatMessage errMsg = preErrMsgList.get(i);
                    String currentContentType = errMsg.getContentType();
                    if (ChatMessage.ContentType.IMG.equals(currentContentType)) {
                        reSendImageMessage(errMsg);
                    } else if (ChatMessage.ContentType.FILE.equals(currentContentType)) {
                        reSendFileMessage(errMsg);
                    } else {
                        reSendTxTMessage(errMsg);
                    }
                    preErrMsgList.remove(i--);
                }
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler mChatUiHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // A handled TELL_STOPREFRESH first cancels any other queued TELL_STOPREFRESH, including
            // the PULLDOWNTIMEOUT fallback armed by a history request. A reply that arrives in time
            // therefore replaces the timeout.
            if (msg.what == TELL_STOPREFRESH)
                mChatUiHandler.removeMessages(TELL_STOPREFRESH);
            // The cases act on views, so every message must be delivered on this handler's
            // main-thread looper, which lets worker threads post here freely.
            switch (msg.what) {
                // 通知刷新完毕
                case TELL_STOPREFRESH:
                    mPullToRefreshView.onPullDownRefreshComplete();
                    mProgressBar.setVisibility(View.GONE);
                    break;
                // 通知刷新 adapter
                case TELL_NOTIFYADAPTERNOJUMP:
                    mAdapter.notifyDataSetChanged();
                    break;
                case TELL_NOTIFYADAPTER:
                    // A position of 0 or less leaves the scroll where it is, so only a positive
                    // jump moves the selection.
                    int jumpPosition = (Integer) msg.obj;
                    Log.v("\u804a\u5929\u754c\u9762\u5237\u65b0\u65f6\u95f4:", DateUtils.thisTime());
                    mAdapter.notifyDataSetChanged();
                    if (jumpPosition > 0) {
                        mListView.setSelection(jumpPosition);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initData sets oppositeUid and chatType, which initView and setViewData
        // read, and initFacePage needs the ViewPager and face panel that initView looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        mContentResolver = getContentResolver();
        mainHandler = new Handler();
        // Both observers pass mainHandler to ContentObserver, so it is created on the line above.
        mChatMsgObserver = new ChatMsgObserver();
        mChatUserInfoObserver = new ChatUserInfoObserver();
        dbHelper = ChatDBHelper.getInstant(ChatActivity.this);

        //获取wakeLock
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock is only created here; PressToSpeakListen acquires it for the length of a
        // recording.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "demo");
        //初始化数据
        initData(getIntent());
        //初始化界面
        initView();
        //设置数据
        setViewData();

        initFacePage(); //表情
    }


    /**
     * Reads the conversation extras and queues any forward passed in; forwards go into preMsgList
     * because the service is not bound until onResume.
     */
    private void initData(Intent intent) {
        oppositeUid = intent.getStringExtra(INTENTKEY_OPPSITEUID);
        oppositeName = intent.getStringExtra(INTENTKEY_OPPSITENAME);
        appId = intent.getStringExtra(INTENTKEY_APPID);

        chatType = intent.getIntExtra(INTENTKEY_CHATTYPE, ChatMessage.ChatType.Chat.getDes());

        // A missing display name is looked up by chat type: club name for groups, user name for
        // single chats, and app name for every other type.
        if (oppositeName == null) {
            if (chatType == ChatMessage.ChatType.GroupChat.getDes()) {
                oppositeName = ChatDBHelper.getInstant(this).getClubNameByClubId(oppositeUid);
            } else if (chatType == ChatMessage.ChatType.Chat.getDes()) {
                oppositeName = ChatDBHelper.getInstant(this).getNameFromUid(oppositeUid);
            } else {
                oppositeName = ChatDBHelper.getInstant(this).getAppNameByUid(oppositeUid);
            }
        }
        uid = IMSessionManager.getIMUid(this);

        // A favourite forward carries its id as a String, while a message forward carries a long
        // id plus an optional sub-item index; -1 in either long or index means absent.
        if (getIntent().getIntExtra("forward_msg_src", -1) == FORWARD_MSG_SRC_FAVOUITE) {
            String forwardMsgId = getIntent().getStringExtra("forward_msg_id");
            if (StringUtils.hasText(forwardMsgId))
                forwardFavourite(forwardMsgId);
        } else {
            long forwardMsgId = getIntent().getLongExtra("forward_msg_id", -1);
            //转发的是订阅号消息中某一条的情况
            int forwardMsgIndex = getIntent().getIntExtra("forward_msg_index", -1);
            if (forwardMsgId != -1) {
                try {
                    forwardMessage(forwardMsgId, forwardMsgIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Looks up and wires every view; the listeners set here drive panel switching, the send button
     * state and pull-down history loading.
     */
    private void initView() {
        //声纹的图片
        micImages = new Drawable[]{getResources().getDrawable(R.drawable.record_animate_01),
                getResources().getDrawable(R.drawable.record_animate_02),
                getResources().getDrawable(R.drawable.record_animate_03), getResources().getDrawable(R.drawable.record_animate_04),
                getResources().getDrawable(R.drawable.record_animate_05), getResources().getDrawable(R.drawable.record_animate_06),
                getResources().getDrawable(R.drawable.record_animate_07), getResources().getDrawable(R.drawable.record_animate_08),
                getResources().getDrawable(R.drawable.record_animate_09), getResources().getDrawable(R.drawable.record_animate_10),
                getResources().getDrawable(R.drawable.record_animate_11), getResources().getDrawable(R.drawable.record_animate_12),
                getResources().getDrawable(R.drawable.record_animate_13), getResources().getDrawable(R.drawable.record_animate_14),

        };
        //获取keys
        Set<String> set = ChatEmHelper.getInstance().getFaceMap().keySet();
        // Emoji keys are copied in the map's key iteration order, and getGirdView indexes keys and
        // values by the same count, so both must iterate in matching order.
        mFaceMapKeys = new ArrayList<String>();
        mFaceMapKeys.addAll(set);

        //腾讯的定位服务
        request = TencentLocationRequest.create();
        // Asks the location library for administrative-area detail, which onLocationChanged reads
        // as district and street.
        request.setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA);
        locationManager = TencentLocationManager.getInstance(this);

        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        //输入法
        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // 下拉刷新ListView
        mPullToRefreshView = (PullToRefreshMsgListView) findViewById(R.id.pull_listView);
        mPullToRefreshView.setPullRefreshEnabled(true);


        // 消息listview
        mListView = mPullToRefreshView.getRefreshableView();
        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // TRANSCRIPT_MODE_NORMAL scrolls to the newest row on data changes only when the last row
        // is already visible, so reading older history is not interrupted.
        mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        mListView.setFadingEdgeLength(0);
        // Touching the list reaches onTouch, which hides the keyboard and closes the emoji and
        // more panels.
        mListView.setOnTouchListener(this);

        mListView.setDivider(null);
        mListView.setSelector(R.color.transparent);

        // 录音区域
        recordingContainer = findViewById(R.id.recording_container);
        micImage = (ImageView) findViewById(R.id.mic_image);
        recordingHint = (TextView) findViewById(R.id.recording_hint);
        voiceRecorder = new VoiceRecorder(micImageHandler);

        //输入框
        mChatEditText = (EditText) findViewById(R.id.input);
        //发送
        mSendMsgBtn = (Button) findViewById(R.id.send);
        buttonPressToSpeak = findViewById(R.id.btn_press_to_speak);
        buttonSetModeVoice = (ImageView) findViewById(R.id.btn_set_mode_voice);
        buttonSetModeKeyboard = (ImageView) findViewById(R.id.btn_set_mode_keyboard);
        //返回
        mPageBack = (Button) findViewById(R.id.page_back);

        //详情
        btnInfo = (ImageButton) findViewById(R.id.btnInfo);

        // 表情ViewPager
        mFaceViewPager = (ViewPager) findViewById(R.id.face_pager);

        // 切换控件
        mFaceSwitchBtn = (ImageView) findViewById(R.id.face_switch_btn);
        moreSwitchBtn = (ImageView) findViewById(R.id.morebtn_switch_btn);
        // 表情框
        mFaceRoot = (LinearLayout) findViewById(R.id.face_ll);
        mMoreBtnRoot = (LinearLayout) findViewById(R.id.ll_btn_container);
        mTitleNameView = (TextView) findViewById(R.id.page_title);

        oppositeStatus = (TextView) findViewById(R.id.oppsite_status);

        ll_warn = (LinearLayout) findViewById(R.id.ll_warn);
        tv_warn = (TextView) findViewById(R.id.tv_warn);

        mMenuLayout = (LinearLayout) findViewById(R.id.menu_layout);
        mInputLayout = findViewById(R.id.inputBar);
        mCheckBox = (CheckBox) findViewById(R.id.switch_text_list);
        mLine1px = findViewById(R.id.line1px);
        mProgressBar = findViewById(R.id.progressBar);

        // Checked shows the text input bar; unchecked shows the menu row, closes open panels, and
        // drops focus and the soft keyboard.
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mMenuLayout.setVisibility(View.GONE);
                    mInputLayout.setVisibility(View.VISIBLE);
                    mLine1px.setVisibility(View.VISIBLE);
                } else {
                    mMenuLayout.setVisibility(View.VISIBLE);
                    mInputLayout.setVisibility(View.GONE);
                    mLine1px.setVisibility(View.GONE);
                    if (mIsMoreShow || mIsFaceShow) {
                        mMoreBtnRoot.setVisibility(View.GONE);
                        mFaceRoot.setVisibility(View.GONE);
                        mIsMoreShow = false;
                        mIsFaceShow = false;
                    }
                    mChatEditText.clearFocus();
                    mInputMethodManager.hideSoftInputFromWindow(mChatEditText.getWindowToken(), 0);
                }
            }
        });
        // 注册发送文本框 发送监听器
        mChatEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text swaps the voice button for the send button; on empty text the
                // voice button returns only while the keyboard-mode button is hidden, so voice
                // mode is left alone.
                if (!TextUtils.isEmpty(s)) {
                    buttonSetModeVoice.setVisibility(View.GONE);
                    mSendMsgBtn.setVisibility(View.VISIBLE);
                } else {
                    if (buttonSetModeKeyboard.getVisibility() != View.VISIBLE) {
                        buttonSetModeVoice.setVisibility(View.VISIBLE);
                        mSendMsgBtn.setVisibility(View.GONE);
                    }

                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables send only for non-empty text; sendMessageIfNotNull still checks the
                // length itself.
                if (s.length() > 0) {
                    mSendMsgBtn.setEnabled(true);
                } else {
                    mSendMsgBtn.setEnabled(false);
                }
            }
        });

        mChatEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus closes the emoji and more panels so they do not sit under the soft
                // keyboard.
                if (hasFocus) {
                    if (mIsMoreShow || mIsFaceShow) {
                        mMoreBtnRoot.setVisibility(View.GONE);
                        mFaceRoot.setVisibility(View.GONE);
                        mIsMoreShow = false;
                        mIsFaceShow = false;
                    }
                }
            }
        });

        //设置监听器
        mPageBack.setOnClickListener(this);
        mSendMsgBtn.setOnClickListener(this);
        mFaceSwitchBtn.setOnClickListener(this);
        moreSwitchBtn.setOnClickListener(this);
        btnInfo.setOnClickListener(this);
        buttonPressToSpeak.setOnTouchListener(new PressToSpeakListen());

        // 下拉时先从本地加载历史消息，本地没有时再向服务器请求
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {

                // With no message in the list there is nothing to page from, so the refresh ends
                // at once.
                ChatMessage minMsg = mAdapter.getMinMsgIdInList();
                if (minMsg == null) {
                    mPullToRefreshView.onPullDownRefreshComplete();
                    return;
                }
                // When isFlag() is false the older rows come from the local database on a worker
                // thread; otherwise the server is asked and the 6 s fallback stops the indicator
                // if no reply comes.
                if (!minMsg.isFlag()) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            int jumpPosition = mAdapter.onHistoryMsgComeInLocal(minMsg);
                            // The adapter's position is reduced by one before scrolling, so a
                            // returned 5 selects row 4, and a result of 1 or less gives no scroll.
                            jumpPosition--;
                            // Stopping the refresh first also removes any pending timeout message,
                            // then the list refreshes and jumps.
                            mChatUiHandler
                                    .sendEmptyMessage(TELL_STOPREFRESH);

                            mChatUiHandler.sendMessage(mChatUiHandler
                                    .obtainMessage(TELL_NOTIFYADAPTER,
                                            Integer.valueOf(jumpPosition)));
                        }
                    }).start();

                } else {
                    sendReHistoryMsgByPullDown();
                    mChatUiHandler.removeMessages(TELL_STOPREFRESH);
                    mChatUiHandler.sendEmptyMessageDelayed(TELL_STOPREFRESH,
                            PULLDOWNTIMEOUT);
                }
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
            }

        });

    }


    //虚拟返回消除菜单
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open emoji or more panel and consumes the key; only a second press
        // reaches the default handling.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (mIsMoreShow || mIsFaceShow) {
                mMoreBtnRoot.setVisibility(View.GONE);
                mFaceRoot.setVisibility(View.GONE);
                mIsMoreShow = false;
                mIsFaceShow = false;
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Toggles between the input bar and the menu row; hidden for chat types without menus.
     */
    private CheckBox mCheckBox;

    private void setViewData() {

        // The adapter loads the conversation for oppositeUid and chatType; refresh() starts the
        // load and completeDataLoad scrolls to the end.
        mAdapter = new ChatRecordListAdapter(this, oppositeUid, chatType);
        mAdapter.setOnDataLoadedListener(new ChatRecordListAdapter.OnDataLoadedListener() {
            @Override
            public void completeDataLoad() {
                // Scrolls to the last row after the initial load, so 12 rows select position 11;
                // an empty list is skipped because position -1 is invalid.
                int count = mAdapter.getCount();
                if (count == 0) {
                    return;
                }
                mListView.setSelection(count - 1);
            }
        });
        mListView.setAdapter(mAdapter);
        mAdapter.refresh();

        // AppChat shows menus: cached ones at once, refreshed after a sync task; localized ids get
        // a fixed built-in menu instead.
        if (chatType == ChatType.AppChat.getDes()) {
            DataDaemonTaskHelper mTaskHelper = new DataDaemonTaskHelper(ChatActivity.this,
                    LocalDataMeta.ThirdAppMenu, new DataDaemonTaskListener() {
                @Override
                public void onResult(DataDaemonTaskResult result) {
                    // Only a completed sync-with-id result re-reads the menus from the database;
                    // other result codes are ignored.
                    if (result.getResultCode() == DataDaemonTaskResult.CompleteSynchronizationWithId) {
                        setAppMenu();
                    }
                }
            });

            mDataQueryHelper = new DbDataQueryHelper(AgentDataDbHelper.get(this).getReadableDatabase());

            // Without an appId extra the app key is looked up by oppositeUid; if that fails appId
            // stays empty.
            if (!StringUtils.hasText(appId)) {
                PublicNumber publicNumber = mDataQueryHelper.getThirdAppByKey(oppositeUid);
                if (publicNumber != null)
                    appId = publicNumber.appId;
            }

            // The else branch is taken both for a localized uid and when no appId could be
            // resolved.
            if (StringUtils.hasText(appId) && !isLocalizedAppMenu()) {
                setAppMenu();
                mTaskHelper.postSyncDataWithIdTask(LocalDataMeta.ThirdAppMenu, appId);

            } else {
                setLocalizedAppMenu();
            }
        } else if (chatType == ChatType.ServiceNumberChat.getDes()) {
            // Service numbers resolve their id the same way; without one no menu is shown.
            if (!StringUtils.hasText(appId)) {
                ServiceNumber serviceNumber = ChatDBHelper.getInstant(this).getServiceNumberByKey(oppositeUid);
                if (serviceNumber != null)
                    appId = serviceNumber.id;
            }

            // setServiceMenu(null) shows the cached database menu first, and the network result
            // replaces it when the task completes.
            if (StringUtils.hasText(appId)) {
                setServiceMenu(null);
                OAAsyncTask.PostGetServiceNumberMenu(ChatActivity.this, new OADeamonTaskListener() {
                    @Override
                    public void onResult(OADeamonTaskResult result) {
                        if (result.getResultCode() == OADeamonTaskResult.TaskComplete) {
                            setServiceMenu((List<ServiceNumberMenu>) result.getResult());
                        }
                    }
                }, appId);
            }
        } else {
            // Plain and group chats have no menus, so the toggle and menu row are hidden and input
            // is always shown.
            mCheckBox.setVisibility(View.GONE);
            mLine1px.setVisibility(View.GONE);
            mMenuLayout.setVisibility(View.GONE);
            mInputLayout.setVisibility(View.VISIBLE);
        }

        // Send stays disabled until the TextWatcher sees text.
        mSendMsgBtn.setEnabled(false);
        otherStatus();
        // A conversation with one's own uid gets a fixed title instead of the peer name.
        if (oppositeUid.equals(uid)) {
            mTitleNameView.setText("\u6211\u7684\u684c\u9762\u7aef");
        } else if (oppositeName != null) {
            mTitleNameView.setText(oppositeName);
        }

        if (chatType != ChatType.Chat.getDes()) {
            mTitleNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.firstlevel_head_fontsize));
        }
        // Groups open club info and single chats open the contact card; for every other type the
        // button is invisible but still takes its space.
        if (chatType == ChatType.GroupChat.getDes())
            btnInfo.setImageResource(R.drawable.btn_clubinfo_normal);
        else if (chatType == ChatType.Chat.getDes())
            btnInfo.setImageResource(R.drawable.btn_personalinfo_normal);
        else btnInfo.setVisibility(View.INVISIBLE);
    }

    /**
     * Reads menus for appId from the local database; an empty or null list leaves the current
     * layout untouched.
     */
    private void setAppMenu() {
        List<AppMenu> appMenus = mDataQueryHelper.getAppMenu(appId);
        if (appMenus != null && appMenus.size() > 0) {
            setAppMenuView(appMenus);
            mCheckBox.setChecked(false);
            mCheckBox.setVisibility(View.VISIBLE);
            mMenuLayout.setVisibility(View.VISIBLE);
            mInputLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A null argument means read the cached menus from the database; an empty result leaves the
     * layout unchanged.
     */
    private void setServiceMenu(List<ServiceNumberMenu> serviceMenus) {
        if (serviceMenus == null)
            serviceMenus = ChatDBHelper.getInstant(this).getServiceNUmberMenu(appId);

        if (serviceMenus != null && serviceMenus.size() > 0) {
            setServiceMenuView(serviceMenus);
            mCheckBox.setChecked(false);
            mCheckBox.setVisibility(View.VISIBLE);
            mMenuLayout.setVisibility(View.VISIBLE);
            mInputLayout.setVisibility(View.GONE);
        }
    }

    /**
     * For single chats the peer status comes from the stored user info; when chatting with oneself
     * the PC-online flag decides between the two fixed labels.
     */
    private void otherStatus() {
        if (chatType == ChatType.Chat.getDes()) {
            ChatUserInfo userOnlineStatus = dbHelper.getIMUserInfoByUid(oppositeUid);
            if (userOnlineStatus != null) {
                oppositeStatus.setVisibility(View.VISIBLE);
                if (oppositeUid.equals(uid)) {
                    if (userOnlineStatus.isPCOnline()) {
                        oppositeStatus.setText("\u5728\u7ebf");
                    } else {
                        oppositeStatus.setText("\u79bb\u7ebf");
                    }
                } else {
                    oppositeStatus.setText(userOnlineStatus.getStatusStr());
                }

            }
        } else {
            oppositeStatus.setVisibility(View.GONE);
        }

    }

    /**
     * Loads a stored message by row id and queues it for sending in this conversation; a missing
     * row does nothing.
     */
    private void forwardMessage(long msgId, int forItemIx) throws Exception {
        ChatMessage forWardMsg = dbHelper.getMsgById(msgId);
        if (forWardMsg != null) {

            // Content that does not parse as JSON is treated as legacy and converted by
            // contentXmlToJson before its text is read.
            Content content = forWardMsg.getsingleContent();
            if (content == null) {
                forWardMsg.setContent(contentXmlToJson(forWardMsg));
            }

            String forwardContent = forWardMsg.getContent();

            // For AppChat messages with several entries only the chosen entry is forwarded,
            // re-wrapped as a one-element JSON array; an index of 1 with three entries forwards
            // the second entry.
            if (forWardMsg.getChatType() == ChatType.AppChat.getDes() && forItemIx >= 0) {
                if (forWardMsg.isThirdMsg()) {
                    List<Content> contents = forWardMsg.getContents();
                    if (contents.size() > 0 && contents.size() > forItemIx) {
                        Content subContent = contents.get(forItemIx);
                        forwardContent = "[" + JSON.toJSONString(subContent) + "]";
                    }
                }

            }


            String forWardMsgType = forWardMsg.getContentType();

            String remark = forWardMsg.getRemark();

            forwardMessage(forwardContent, forWardMsgType, remark);
        }

    }

    /**
     * Queues a stored favourite's message with its own type and no remark.
     */
    private void forwardFavourite(String msgId) {
        Favourite forWardMsg = dbHelper.getFavouriteById(msgId);


        String forwardContent = forWardMsg.getMessage();

        String forWardMsgType = forWardMsg.getMessgaeType();

        forwardMessage(forwardContent, forWardMsgType, null);

    }

    /**
     * Builds an outgoing message of the forwarded type and appends it to preMsgList; IMG and FILE
     * keep the remark, and any other type is built as a text message with that type.
     */
    private void forwardMessage(String forwardContent, String forWardMsgType, String remark) {
        ChatMessage sendMessage;
        if (ChatMessage.ContentType.IMG.equals(forWardMsgType)) {
            sendMessage = ChatMessage.createSendImageMsg(IMSessionManager.getIMSession(this), uid, oppositeUid, forwardContent, chatType, remark);
        } else if (ChatMessage.ContentType.FILE.equals(forWardMsgType)) {
            sendMessage = ChatMessage.createSendFileMsg(IMSessionManager.getIMSession(this), uid, oppositeUid, forwardContent, chatType, remark);
        } else {
            sendMessage = ChatMessage.createTxtMsg(IMSessionManager.getIMSession(this), uid, oppositeUid, forwardContent, forWardMsgType, chatType);
        }

        if (preMsgList == null)
            preMsgList = new ArrayList<ChatMessage>();
        preMsgList.add(sendMessage);
    }

    /**
     * 转发无法发送的信息-等待服务器开启的时候
     *
     * @param forWardMsg
     */
    public void forwardErroMessageWaitConnecttion(ChatMessage forWardMsg) {

        // The original failed message is deleted from the database first, so the new send replaces
        // it rather than duplicating it.
        String id = forWardMsg.getMsgId();
        dbHelper.delectMessageByMsgId(id);

        String forWardMsgType = forWardMsg.getContentType();

        String remark = forWardMsg.getRemark();

        // Legacy content is converted to JSON before it is copied into the new message.
        Content content = forWardMsg.getsingleContent();
        if (content == null) {
            forWardMsg.setContent(contentXmlToJson(forWardMsg));
        }

        String forwardContent = forWardMsg.getContent();

        ChatMessage sendMessage;
        if (ChatMessage.ContentType.IMG.equals(forWardMsgType)) {
            sendMessage = ChatMessage.createSendImageMsg(IMSessionManager.getIMSession(this), uid, oppositeUid, forwardContent, chatType, remark);
        } else if (ChatMessage.ContentType.FILE.equals(forWardMsgType)) {
            sendMessage = ChatMessage.createSendFileMsg(IMSessionManager.getIMSession(this), uid, oppositeUid, forwardContent, chatType, remark);
        } else if (ChatMessage.ContentType.VOICE.equals(forWardMsgType)) {
            sendMessage = ChatMessage.createSendVoiceMsg(IMSessionManager.getIMSession(this), uid, oppositeUid, forwardContent, chatType, remark);
        } else {
            sendMessage = ChatMessage.createTxtMsg(IMSessionManager.getIMSession(this), uid, oppositeUid, forwardContent, forWardMsgType, chatType);
        }

        // A fresh list is assigned, so any earlier waiting entry is replaced. onActivityResult
        // runs before onResume, whose bind leads to onServiceConnected sending this message.
        preErrMsgList = new ArrayList<ChatMessage>();
        preErrMsgList.add(sendMessage);

    }

    /**
     * 重发无法发送的信息
     */
    public void forwardErroMessageNow(ChatMessage forWardMsg) {

        // Same rebuild as forwardErroMessageWaitConnecttion, but sends at once when the service is
        // connected.
        String id = forWardMsg.getMsgId();
        dbHelper.delectMessageByMsgId(id);

        String forWardMsgType = forWardMsg.getContentType();

        String remark = forWardMsg.getRemark();

        Content content = forWardMsg.getsingleContent();
        if (content == null) {
            forWardMsg.setContent(contentXmlToJson(forWardMsg));
        }

        String forwardContent = forWardMsg.getContent();

        ChatMessage sendMessage;
        if (ChatMessage.ContentType.IMG.equals(forWardMsgType)) {
            sendMessage = ChatMessage.createSendImageMsg(IMSessionManager.getIMSession(this), uid, oppositeUid, forwardContent, chatType, remark);
        } else if (ChatMessage.ContentType.FILE.equals(forWardMsgType)) {
            sendMessage = ChatMessage.createSendFileMsg(IMSessionManager.getIMSession(this), uid, oppositeUid, forwardContent, chatType, remark);
        } else if (ChatMessage.ContentType.VOICE.equals(forWardMsgType)) {
            sendMessage = ChatMessage.createSendVoiceMsg(IMSessionManager.getIMSession(this), uid, oppositeUid, forwardContent, chatType, remark);
        } else {
            sendMessage = ChatMessage.createTxtMsg(IMSessionManager.getIMSession(this), uid, oppositeUid, forwardContent, forWardMsgType, chatType);
        }


        // Needs a non-null mService. When disconnected the message is queued and the service
        // rebound, so onServiceConnected resends it.
        if (mService.isConnect()) {
            if (ChatMessage.ContentType.IMG.equals(forWardMsgType)) {
                reSendImageMessage(sendMessage);

            } else if (ChatMessage.ContentType.FILE.equals(forWardMsgType)) {
                reSendFileMessage(sendMessage);
            } else {
                reSendTxTMessage(sendMessage);
            }
        } else {
            preErrMsgList = new ArrayList<ChatMessage>();
            preErrMsgList.add(sendMessage);
            unBindIMService();
            bindIMService();
        }
    }

    /**
     * 发送欢迎语
     */
    public void sendWelcomeMsg() {
        if (ChatType.AppChat.getDes() == chatType) {
            long conversatonId = dbHelper.findConversationId(oppositeUid, ChatType.AppChat.getDes(), null);
            int msgCount = dbHelper.getLocalMsgCount(conversatonId);
            // The welcome event is sent only for AppChat conversations with no local messages, so
            // it goes out at most until the first message is stored.
            if (msgCount == 0) {
                Content c = new Content();
                c.event_id = "001";
                Content[] contents = {c};
                String msgContent = JSON.toJSONString(contents);

                ChatMessage txtMsg = ChatMessage.createTxtMsg(IMSessionManager.getIMSession(this), uid, oppositeUid, msgContent, ChatMessage.ContentType.EVENT, chatType);
                sendTXTMessageOnService(txtMsg);
            }
        }
    }

    /**
     * 第一次进入聊天界面,向服务器请求历史消息
     */
    public void sendReqHistoryMsgByFirstIn() {
        String maxId;
        // First entry fills the slot after oppositeUid with null and the next slot with the local
        // id from findMaxMsgId; pull-down requests fill them the other way round.
        long id = dbHelper.findConversationId(oppositeUid, chatType, null);
        maxId = dbHelper.findMaxMsgId(id);
        mService.sendRequestForGetHistoryMsg(uid, mService.getSessionId(), oppositeUid, null, maxId, chatType, HISTORYREQUEST_GETNEW);

        // Arms the 6 s fallback so the progress bar is hidden even if the reply never arrives; an
        // earlier pending stop is removed first.
        mChatUiHandler.removeMessages(TELL_STOPREFRESH);
        mChatUiHandler.sendEmptyMessageDelayed(TELL_STOPREFRESH, PULLDOWNTIMEOUT);

    }

    /**
     * 下拉发送历史请求
     */
    private void sendReHistoryMsgByPullDown() {
        String minId;
        // 以列表中第二小的消息id作为请求的起点
        ChatMessage secMsg = mAdapter.getSecMinMsgIdInList();

        // With fewer than two messages no request is sent, and the refresh indicator is ended only
        // by the 6 s fallback armed by the caller.
        if (secMsg != null) {
            minId = secMsg.getMsgId();
            mService.sendRequestForGetHistoryMsg(uid, mService.getSessionId(), oppositeUid, minId, null, chatType, HISTORYREQUEST_PULLDOWN);
        }

    }

    /**
     * 发送端请求对方用户状态信息，在线、离线
     */
    private void sendReqOppositeStatus() {
        // Only single chats ask for peer status, and only while the service is bound.
        if (mService != null && chatType == ChatType.Chat.getDes()) {
            mService.sendRequsetForUserInfo(uid, mService.getSessionId(), oppositeUid);
        }
    }

    /**
     * 发送端请求对方用户登陆的城市
     */
    private void sendReqOppsiteCity() {
        if (mService != null && chatType == ChatType.Chat.getDes()) {
            mService.sendRequestOtherLoginCity(uid, mService.getSessionId(), oppositeUid);
        }
    }

    /**
     * 收到新消息
     *
     * @param newMsg
     */
    public void onNewMsgComing(ChatMessage newMsg) {
        // May be called from the service's thread, so only the adapter data is changed here and
        // the list refresh is posted to the UI handler.
        mAdapter.onNewMsgComing(newMsg);
        mChatUiHandler
                .sendMessage(mChatUiHandler
                        .obtainMessage(TELL_NOTIFYADAPTERNOJUMP));
    }

    /**
     * 对发送消息状态改变
     *
     * @param message
     */
    public void onMessageStatusChange(ChatMessage message) {
        // Updates the stored row's state in the adapter, then refreshes the list without moving
        // the scroll position.
        mAdapter.messageStatusChange(message);
        mChatUiHandler
                .sendMessage(mChatUiHandler
                        .obtainMessage(TELL_NOTIFYADAPTERNOJUMP));
    }


    /**
     * 收到新消息列表
     *
     * @param newMsgs
     * @param historyRequsetType
     */
    public void onNewMsgsComing(List<ChatMessage> newMsgs,
                                int historyRequsetType) {

        // A null reply still ends the refresh, which also clears the pending timeout.
        if (newMsgs == null) {
            mChatUiHandler.sendEmptyMessage(TELL_STOPREFRESH);
            return;
        }

        int jumpPosition;
        if (HISTORYREQUEST_PULLDOWN == historyRequsetType) {
            // For pull-down replies the last element is dropped before merging, so 11 received
            // messages add 10 rows, and the jump position is reduced by one.
            newMsgs.remove(newMsgs.size() - 1);

            jumpPosition = mAdapter.addHistoryMsgs(newMsgs);
            jumpPosition--;
            Log.d(TAG, "\u4e0b\u62c9\u62ff\u5230\u4e86\u5386\u53f2\u6d88\u606f " + newMsgs.size());
        } else {
            jumpPosition = mAdapter.addNewMsgs(newMsgs);
            Log.d(TAG, "\u83b7\u53d6\u5230\u4e86\u6700\u65b0\u5386\u53f2\u6d88\u606f " + newMsgs.size());
        }

        // The stop message is queued before the refresh-and-jump message, and handling it removes
        // the 6 s fallback.
        mChatUiHandler.sendEmptyMessage(TELL_STOPREFRESH);

        mChatUiHandler.sendMessage(mChatUiHandler.obtainMessage(
                TELL_NOTIFYADAPTER, Integer.valueOf(jumpPosition)));
    }

    /**
     * 绑定IMService
     */
    private void bindIMService() {
        Log.d("chatactivity", "try bindService");
        Intent serviceIntent = new Intent(this, IMService.class);
        // The conversation id is set as the intent data; since data takes part in Intent equality,
        // each conversation binds with its own Intent.
        Uri chatURI = Uri.parse(oppositeUid);
        serviceIntent.setData(chatURI);
        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 解除IMService
     */
    private void unBindIMService() {
        // Any failure is swallowed, including a null mService when the bind never completed. The
        // service is unbound in either case.
        try {
            mService.removeChatSendPacketCallback();
            mService.removeKicklistener(this);
            mService.removeChatActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds five emoji pages; the indicator listener keeps mCurrentPage, which the item click
     * handler uses to turn a grid position into an emoji index.
     */
    private void initFacePage() {
        // 生成多个GridView对象，传给ViewPager
        List<View> arr = new ArrayList<View>();
        for (int i = 0; i < 5; i++) {
            arr.add(getGirdView(i));
        }

        FacePageAdapter facePageAdapter = new FacePageAdapter(arr);
        mFaceViewPager.setAdapter(facePageAdapter);
        mFaceViewPager.setCurrentItem(mCurrentPage);

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(mFaceViewPager);
        facePageAdapter.notifyDataSetChanged();

        mFaceRoot.setVisibility(View.GONE);

        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                mCurrentPage = arg0;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    /**
     * 生成第i页表情的GridView
     *
     * @param i 页码
     * @return
     */
    private GridView getGirdView(int i) {
        GridView gridView = new GridView(this);
        // Seven columns per page.
        gridView.setNumColumns(7);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setBackgroundColor(Color.TRANSPARENT);
        gridView.setCacheColorHint(Color.TRANSPARENT);
        gridView.setHorizontalSpacing(1);
        gridView.setVerticalSpacing(1);
        gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        gridView.setGravity(Gravity.CENTER);
        gridView.setAdapter(new FaceGridAdapter(this, i));
        gridView.setOnTouchListener(forbidenScroll());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The cell at index PER_COUNT is the delete key. If the character before the
                // cursor is ']', the text from the last '[' to the cursor is removed as one emoji
                // token; otherwise one character is removed.
                if (position == ChatEmHelper.PER_COUNT) {// 删除键的位置
                    int selection = mChatEditText.getSelectionStart();
                    String text = mChatEditText.getText().toString();
                    // With the cursor at 0 there is nothing before it, so the delete key does
                    // nothing.
                    if (selection > 0) {
                        String text2 = text.substring(selection - 1);
                        // Example: text "hi[ab]" with the cursor at 6 ends in ']', the last '[' is
                        // at 2, and delete(2, 6) leaves "hi".
                        if ("]".equals(text2) && text.lastIndexOf("[") >= 0) {

                            int start = text.lastIndexOf("[");
                            int end = selection;
                            mChatEditText.getText().delete(start, end);

                        } else {
                            mChatEditText.getText().delete(selection - 1,
                                    selection);
                        }
                    }
                } else {
                    // The emoji index is page times PER_COUNT plus the cell position, so page 2,
                    // cell 3 gives 2*PER_COUNT+3; the same index picks the key and the resource id
                    // from the values.
                    int count = mCurrentPage * ChatEmHelper.PER_COUNT
                            + position;
                    //插入表情的唯一标记

                    String emojiText = mFaceMapKeys.get(count);
                    //获取根据key找到的资源id
                    Bitmap bitmap = BitmapFactory
                            .decodeResource(
                                    getResources(),
                                    (Integer) ChatEmHelper.getInstance().getFaceMap().values()
                                            .toArray()[count]);
                    // If the resource decodes, the emoji is shown as an image over its key text;
                    // otherwise the plain key text is inserted.
                    if (bitmap != null) {
                        int rawHeigh = bitmap.getHeight();
                        int rawWidth = bitmap.getWidth();

                        // Target size is 20 dp converted to pixels by MathUtil.dip2px; if that
                        // gives 40 px, a 60×60 bitmap is scaled by 40/60, about 0.67, on each
                        // axis.
                        int newHeight = MathUtil.dip2px(ChatActivity.this, 20);
                        int newWidth = MathUtil.dip2px(ChatActivity.this, 20);

                        // 计算缩放因子
                        float heightScale = ((float) newHeight) / rawHeigh;
                        float widthScale = ((float) newWidth) / rawWidth;
                        // 新建立矩阵
                        Matrix matrix = new Matrix();
                        matrix.postScale(widthScale, heightScale);
                        // 将图片大小压缩
                        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, rawWidth,
                                rawHeigh, matrix, true);

                        //获取要覆盖的图片spannable
                        ImageSpan imageSpan = new ImageSpan(ChatActivity.this, newBitmap);
                        // The ImageSpan covers the key from its first '[' through its first ']',
                        // so the text stays the key while the image is drawn; the spanned text is
                        // appended at the end, not at the cursor.
                        SpannableString spannableString = new SpannableString(emojiText);
                        //用imagesSpan覆盖对应区域实现图文混排
                        spannableString.setSpan(imageSpan, emojiText.indexOf('['), emojiText.indexOf(']') + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mChatEditText.append(spannableString);

                    } else {
                        // 获取原字符串
                        String ori = mChatEditText.getText().toString();
                        // The fallback inserts the key at the cursor and moves the cursor past it,
                        // so "ab" with the cursor at 1 and key "[x]" becomes "a[x]b" with the
                        // cursor at 4.
                        int index = mChatEditText.getSelectionStart();
                        StringBuilder stringBuilder = new StringBuilder(ori);
                        // 插入字符串
                        stringBuilder.insert(index, mFaceMapKeys.get(count));

                        mChatEditText.setText(stringBuilder.toString());

                        mChatEditText.setSelection(index
                                + mFaceMapKeys.get(count).length());
                    }
                }
            }
        });
        return gridView;
    }

    /**
     * 禁止表情GridView自身的滑动
     *
     * @return
     */
    private View.OnTouchListener forbidenScroll() {
        // Consuming ACTION_MOVE keeps the grid from handling drags, while down and up still pass
        // through so taps select a cell.
        return new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        };
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on the list hides the keyboard and closes open panels.
        if (v == mListView) { //如果是列表被触摸
            mInputMethodManager.hideSoftInputFromWindow(mChatEditText.getWindowToken(), 0);
            if (mIsMoreShow || mIsFaceShow) {
                mMoreBtnRoot.setVisibility(View.GONE);
                mFaceRoot.setVisibility(View.GONE);
                mIsMoreShow = false;
                mIsFaceShow = false;
            }
            Log.d("onTouch", "msg_listView");
        }
        switch (v.getId()) {
            case R.id.input: //点击输入框
                mInputMethodManager.showSoftInput(mChatEditText, 0);
                Log.d("onTouch", "inputOntouch");
                if (mIsMoreShow || mIsFaceShow) {
                    mMoreBtnRoot.setVisibility(View.GONE);
                    mFaceRoot.setVisibility(View.GONE);
                    mIsMoreShow = false;
                    mIsFaceShow = false;
                }
                break;
        }
        // Returning false leaves the event to the touched view, so the list still scrolls.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.page_back: //返回
                // The slide animation is set before finish so it applies to the closing
                // transition.
                overridePendingTransition(android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right);
                finish();
                break;
            case R.id.btnInfo:
                if (chatType == ChatType.GroupChat.getDes()) {
                    Intent intent = new Intent(ChatActivity.this,
                            ChatClubInfoActivity.class);
                    intent.putExtra("clubId", oppositeUid);
                    startActivity(intent);
                } else {
                    // A uid without a stored employee gets a minimal Employee holding only the uid
                    // and marked as not a work friend.
                    Employee curEmployee = dbHelper.getEmployeeByUid(oppositeUid);
                    if (curEmployee == null) {
                        curEmployee = new Employee();
                        curEmployee.setUid(oppositeUid);
                        curEmployee.isWorkFriend = false;
                    }

                    ContactDetail.handAction(this, curEmployee, true, true);
                }
                break;
            case R.id.face_switch_btn: //点击了表情按钮
                toEmojiMode();
                break;
            case R.id.morebtn_switch_btn:
                toAddtionalMode();
                break;
            case R.id.send: //发送文本
                sendMessageIfNotNull();
                break;
            case R.id.btn_send_picture: //发送图片
                selectPicFromSDcard();
                break;
            case R.id.btn_take_photo: //拍摄一个照片然后发送
                selectPicFromCamera();
                break;
            case R.id.btn_send_file://从最近收到的文件中选择
                selectFileFromLocal();
                break;
            case R.id.btn_send_localfile://从手机中查找
                selectFileFromSDcard();
                break;
            case R.id.btn_send_location://发送位置
                // Starts a location request; the result arrives in onLocationChanged, which sends
                // the position and removes the request.
                locationManager.requestLocationUpdates(request, this);
                break;
            case R.id.btn_send_favourite:
                Intent favIntent = FavouriteActivity.handActionForSend(this);
                startActivityForResult(favIntent, REQUEST_CODE_FAVOURITE);
                break;
            default:
                break;
        }

    }

    //转化为表情模式，将表情收起或者打出
    private void toEmojiMode() {
        // Switching to emoji leaves voice mode and drops input focus. Opening hides the keyboard,
        // pauses the UI thread 80 ms, closes the more panel if open, and shows the emoji panel; a
        // second tap closes it.
        setModeKeyboard(buttonSetModeKeyboard);
        mChatEditText.clearFocus();
        if (!mIsFaceShow) { // 没有显示，取消软件盘，显示表情框
            mInputMethodManager.hideSoftInputFromWindow(
                    mChatEditText.getWindowToken(), 0);
            //稍作延时，提高体验;
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // 更多菜单显示的话，取消显示，同时改变状态
            if (mIsMoreShow) {
                mMoreBtnRoot.setVisibility(View.GONE);
                mIsMoreShow = false;
            }
            mFaceRoot.setVisibility(View.VISIBLE);
            mIsFaceShow = true;
        } else { // 显示了，要关闭
            mFaceRoot.setVisibility(View.GONE);
            mIsFaceShow = false;
        }
    }

    //转化为其他 诸如图片、拍照菜单模式
    private void toAddtionalMode() {
        // Same pattern as toEmojiMode for the more panel, without the pause: an open emoji panel
        // is closed first so only one panel shows.
        setModeKeyboard(buttonSetModeKeyboard);
        mChatEditText.clearFocus();
        if (!mIsMoreShow) { // 没有显示，取消软件盘，显示更多菜单
            mInputMethodManager.hideSoftInputFromWindow(
                    mChatEditText.getWindowToken(), 0);
            if (mIsFaceShow) { // 表情已经显示
                mFaceRoot.setVisibility(View.GONE);
                mIsFaceShow = false;
            }

            mMoreBtnRoot.setVisibility(View.VISIBLE);
            mIsMoreShow = true;
        } else { // 要关闭更多菜单

            mMoreBtnRoot.setVisibility(View.GONE);
            mIsMoreShow = false;
        }
    }

    /**
     * Voice mode hides the text field, the keyboard and both panels, and shows the press-to-speak
     * button and the keyboard-mode button.
     */
    public void setModeVoice(View view) {
        mInputMethodManager.hideSoftInputFromWindow(mChatEditText.getWindowToken(), 0);
        mChatEditText.setVisibility(View.GONE);
        view.setVisibility(View.GONE);
        buttonSetModeKeyboard.setVisibility(View.VISIBLE);
        buttonPressToSpeak.setVisibility(View.VISIBLE);
        mFaceRoot.setVisibility(View.GONE);
        mIsFaceShow = false;
        mMoreBtnRoot.setVisibility(View.GONE);
        mIsMoreShow = false;

    }

    public void setModeKeyboard(View view) {
        mChatEditText.setVisibility(View.VISIBLE);
        view.setVisibility(View.GONE);
        // The voice button returns only while the send button is hidden, meaning the field is
        // empty, matching the TextWatcher rule.
        if (View.GONE == mSendMsgBtn.getVisibility()) {
            buttonSetModeVoice.setVisibility(View.VISIBLE);
            buttonPressToSpeak.setVisibility(View.GONE);
        }
    }

    /**
     * 从SD卡选择文件
     */
    private void selectFileFromSDcard() {

        Log.d("\u9009\u62e9\u6587\u4ef6\uff1a", "\u4f7f\u7528\u9ed8\u8ba4\u6587\u4ef6\u7ba1\u7406\u5668");
        Intent intent;
        // Below API 19 the generic content picker is used; from API 19 the document picker action
        // is used.
        if (Build.VERSION.SDK_INT < 19)
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        else
            intent = new Intent("android.intent.action.OPEN_DOCUMENT");

        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
        LaunchProtectLockRunnable.setStartCountTime(false);

    }

    /**
     * 从最近收到的文件中选择
     */
    private void selectFileFromLocal() {
        Intent intent = new Intent(this, ChatRecentFileMsgActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SELECT_LOCALFILE);
    }

    /**
     * 从图库选择图片
     */
    private void selectPicFromSDcard() {
        // Without external storage the gallery is not opened and a toast is shown.
        if (!FileUtils.isSdAvailable()) {
            Log.d("SD\u5361", "SD\u4e0d\u53ef\u7528");
            Toast.makeText(this, getString(R.string.sdcard_missed),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, SelectPicActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SELECT_PIC);
    }

    /**
     * 开启相机
     */
    private void selectPicFromCamera() {
        if (!FileUtils.isSdAvailable()) {
            Log.d("SD\u5361", "SD\u4e0d\u53ef\u7528");
            Toast.makeText(this, getString(R.string.sdcard_missed),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The file name joins uid and the current millisecond, so each capture gets its own path;
        // the parent directory is created so the camera app can write there.
        cameraFile = new File(IMConstants.ALB_LOCALPIC_PATH, uid + "_" + System.currentTimeMillis() + ".jpg");
        cameraFile.getParentFile().mkdirs();
        startActivityForResult(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
                        MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile)),
                REQUEST_CODE_CAMERA);
        LaunchProtectLockRunnable.setStartCountTime(false);
    }

    /**
     * 发送聊天消息
     */
    private void sendMessageIfNotNull() {
        // An empty field sends nothing but still clears the field and disables the button.
        if (mChatEditText.getText().length() >= 1) {
            try {
                // The length limit is measured in GB18030 bytes: ASCII takes 1 byte and common
                // Chinese characters 2, so 4500 Chinese characters (9000 bytes) pass and 4501 are
                // rejected, keeping the text in the field.
                if (mChatEditText.getText().toString().getBytes("GB18030").length > 9000) {
                    showToast("\u53d1\u9001\u6d88\u606f\u5185\u5bb9\u8d85\u957f\uff0c\u8bf7\u5206\u6761\u53d1\u9001\u3002");
                    return;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String content = mChatEditText.getText().toString();
            Content c = new Content();
            c.title = content;

            ArrayList<Content> contents = new ArrayList<Content>();
            contents.add(c);
            // Text is sent as a one-element JSON array whose Content holds the text in title.
            content = JSON.toJSONString(contents);

            ChatMessage message = ChatMessage.createTxtMsg(IMSessionManager.getIMSession(this), uid, oppositeUid, content, ChatMessage.ContentType.TXT, chatType);

            sendTXTMessageOnService(message);
        }
        // Cleared after sending, which through the TextWatcher brings back the voice button.
        mChatEditText.setText(null);
        mSendMsgBtn.setEnabled(false);
    }

    /**
     * 发送图片
     *
     * @param selectedImage
     */
    private void sendPicByUri(Uri selectedImage) {
        // The path comes from the "_data" column, and a null or literal "null" value counts as
        // missing. Without a cursor or row, the Uri path is used as a file path.
        Cursor cursor = getContentResolver().query(selectedImage, null, null,
                null, null);
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            cursor = null;
        }
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex("_data");
            String picturePath = cursor.getString(columnIndex);
            cursor.close();

            if (picturePath == null || picturePath.equals("null")) {
                Toast toast = Toast.makeText(this, "\u627e\u4e0d\u5230\u56fe\u7247",
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            sendPictureMessage(picturePath);
        } else {
            File file = new File(selectedImage.getPath());
            if (!file.exists()) {
                Toast toast = Toast.makeText(this, "\u627e\u4e0d\u5230\u56fe\u7247",
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;

            }
            sendPictureMessage(file.getAbsolutePath());
        }

    }

    private void sendFile(Uri uri) {
        String filePath = UriToPathUtils.getPath(this, uri);
        // A path that cannot be resolved from the Uri is reported with a toast and nothing is
        // sent.
        if (!StringUtils.hasText(filePath))
            Toast.makeText(getApplicationContext(), "\u6587\u4ef6\u4e0d\u5b58\u5728", Toast.LENGTH_SHORT).show();
        else {
            // Files over 20 MB (20,971,520 bytes) are refused; anything from zero bytes up to that
            // size is sent.
            File file = new File(filePath);
            if (file == null || !file.exists()) {
                Toast.makeText(getApplicationContext(), "\u6587\u4ef6\u4e0d\u5b58\u5728",
                        Toast.LENGTH_SHORT).show();
            } else if (file.length() > 20 * 1024 * 1024) {
                Toast.makeText(getApplicationContext(), "\u6587\u4ef6\u4e0d\u80fd\u5927\u4e8e20M",
                        Toast.LENGTH_SHORT).show();

            } else {
                String sendFilePath = filePath;
                sendFileMessage(sendFilePath);
            }
        }
    }

    /**
     * 在Service中发送消息
     *
     * @param message
     */
    private void sendTXTMessageOnService(ChatMessage message) {
        // Messages are dropped without notice when the service has not been bound yet.
        if (mService != null) {
            mService.imSendMessage(message);
        }
    }

    /**
     * 发送图片.用户确定发送按钮
     *
     * @param filePath
     */
    private void sendPictureMessage(String filePath) {
        // Files whose category from IMFileManager is not 36 are rejected with a toast. Accepted
        // ones get a random UUID as media_id, and the local path is passed to createSendImageMsg
        // as its last argument.
        File file = new File(filePath);
        // 只允许发送图片类型的文件
        if (IMFileManager.getFileCategory(file.getName()) != 36) {
            Toast toast = Toast.makeText(this, "\u8bf7\u53d1\u9001\u56fe\u7247\u7c7b\u578b\u6587\u4ef6",
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        String uuid = UUID.randomUUID().toString();

        Content c = new Content();
        c.media_id = uuid;

        ArrayList<Content> contents = new ArrayList<Content>();
        contents.add(c);
        String content = JSON.toJSONString(contents);

        ChatMessage chatMessage = ChatMessage.createSendImageMsg(
                mService.getSessionId(), uid, oppositeUid, content, chatType,
                filePath);

        doSendPicMessage(chatMessage, uuid);
    }

    /**
     * 进行图片类型的消息发送
     *
     * @param chatMessage
     * @param uuid
     */
    private void doSendPicMessage(final ChatMessage chatMessage,
                                  final String uuid) {
        // Sends on a new thread after a 400 ms pause; mService is checked when the thread starts,
        // so a service released during the pause is not noticed.
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (mService != null) {
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mService.imSendPicMessage(uid, mService.getSessionId(),
                            chatMessage, uuid);
                }
            }
        }).start();
    }

    /**
     * Builds file content with name, byte size and a random UUID as media_id, then sends through
     * the service on a worker thread like pictures.
     */
    private void sendFileMessage(String filePath) {
        File file = new File(filePath);
        String fileName = file.getName();
        String fileSize = String.valueOf(file.length());

        String uuid = UUID.randomUUID().toString();

        String msgTag = "<NAME>" + fileName + "</NAME>" + "<SIZE>" + fileSize + "</SIZE>" + "<ID>" + uuid + "</ID>";

        Content fc = new Content();
        fc.title = fileName;
        fc.media_id = uuid;
        fc.size = fileSize;

        ArrayList<Content> contents = new ArrayList<Content>();
        contents.add(fc);

        String content = JSON.toJSONString(contents);
        ChatMessage chatMsg = ChatMessage.createSendFileMsg(
                mService.getSessionId(), uid, oppositeUid, content, chatType,
                filePath);

        doSendFileMessage(chatMsg, uuid);
    }

    /**
     * 进行文件类型的消息发送
     *
     * @param chatMessage
     * @param uuid
     */
    private void doSendFileMessage(final ChatMessage chatMessage,
                                   final String uuid) {
        // Used for both files and voice messages; same 400 ms delay and service check as
        // doSendPicMessage.
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (mService != null) {
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mService.imSendFileMessage(uid, mService.getSessionId(),
                            chatMessage, uuid);
                }
            }
        }).start();
    }

    /**
     * 发送语音
     *
     * @param voiceFilePath
     * @param voiceFileName
     * @param length
     * @param isResend
     */
    private void sendVoiceMessage(String voiceFilePath, String voiceFileName,
                                  String length, boolean isResend) {

        // A missing recording file sends nothing. The recorded length and a UUID media_id go into
        // the content, and the message is sent through the file path of the service.
        File file = new File(voiceFilePath);
        if (file.exists()) {
            try {
                File voiceFile = new File(voiceFilePath);
                String fileSize = String.valueOf(voiceFile.length());
                String uuid = UUID.randomUUID().toString();

                String msgTag = "<NAME>" + voiceFileName + "</NAME>" + "<SIZE>" + fileSize + "</SIZE>" + "<ID>" + uuid + "</ID>" + "<LEN>" + length + "</LEN>";

                Content vc = new Content();
                vc.len = length;
                vc.media_id = uuid;

                ArrayList<Content> contents = new ArrayList<Content>();
                contents.add(vc);

                String voiceContent = JSON.toJSONString(contents);

                ChatMessage chatMsg = ChatMessage.createSendVoiceMsg(
                        mService.getSessionId(), uid, oppositeUid, voiceContent, chatType, voiceFilePath);

                doSendFileMessage(chatMsg, uuid);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    //发送位置信息
    private void sendLocationMsg(double lon, double lat, String address, String path) {
        // Longitude and latitude are stored as strings with the address as title; the path
        // argument is not put into the message.
        Content c = new Content();
        c.lon = String.valueOf(lon);
        c.lat = String.valueOf(lat);
        c.title = address;

        ArrayList<Content> contents = new ArrayList<Content>();
        contents.add(c);

        String locationContent = JSON.toJSONString(contents);

        ChatMessage chatMessage = ChatMessage.createTxtMsg(mService.getSessionId(), uid, oppositeUid, locationContent, ChatMessage.ContentType.LOCATION, chatType);
        sendTXTMessageOnService(chatMessage);
    }

    private void sendKeyMsg(String title, String keyValue) {
        // Menu KEY clicks send the menu name as title and the menu value as instructions with
        // content type KEY.
        Content c = new Content();
        c.title = title;
        c.instructions = keyValue;

        ArrayList<Content> contents = new ArrayList<Content>();
        contents.add(c);

        String keyContent = JSON.toJSONString(contents);

        ChatMessage chatMessage = ChatMessage.createTxtMsg(mService.getSessionId(), uid, oppositeUid, keyContent, ChatMessage.ContentType.KEY, chatType);
        sendTXTMessageOnService(chatMessage);
    }

    /**
     * 重发 TXT 信息
     *
     * @param chatMessage
     */
    public void reSendTxTMessage(ChatMessage chatMessage) {
        // Resends use the current session id and own uid, so a message built under an earlier
        // session still goes out under the current one.
        Log.d(TAG, "\u91cd\u53d1\u6587\u672c");
        chatMessage.setSessionId(mService.getSessionId());
        chatMessage.setUid(uid);

        // Legacy non-JSON content is converted before sending.
        Content content = chatMessage.getsingleContent();
        if (content == null) {
            chatMessage.setContent(contentXmlToJson(chatMessage));
        }

        sendTXTMessageOnService(chatMessage);

    }

    /**
     * 重发图片类型的消息
     *
     * @param chatMessage
     */
    public void reSendImageMessage(ChatMessage chatMessage) {

        chatMessage.setSessionId(mService.getSessionId());
        chatMessage.setUid(uid);

        Log.d(TAG, "\u91cd\u53d1\u56fe\u7247");

        String content = chatMessage.getContent();

        String mediaPath;

        // JSON content supplies media_id directly. Legacy content loses 3 characters at each end,
        // so a 16-character string keeps characters 3 to 12, and convertFileSuffix yields the id;
        // a null result aborts the resend.
        Content mediaContent = chatMessage.getsingleContent();
        if (mediaContent != null) {
            mediaPath = mediaContent.media_id;

        } else {
            // 旧格式的图片内容，去掉首尾各3个字符的标记
            String strPicIdAndSuffix = content.substring(3, content.length() - 3);
            String[] strs = ChatEmHelper.convertFileSuffix(strPicIdAndSuffix);

            if (strs == null)
                return;
            mediaPath = strs[0];
            // Conversion runs after the id is taken because contentXmlToJson parses the same
            // legacy content again.
            chatMessage.setContent(contentXmlToJson(chatMessage));
        }


        doSendPicMessage(chatMessage, mediaPath);
    }

    /**
     * 重发文件类型的消息
     *
     * @param chatMessage
     */
    public void reSendFileMessage(ChatMessage chatMessage) {
        Log.d(TAG, "\u91cd\u53d1\u6587\u4ef6");
        chatMessage.setSessionId(mService.getSessionId());
        chatMessage.setUid(uid);
        // Starts empty, so a legacy body that cannot be parsed still resends with an empty media
        // id.
        String mediaPath = "";

        Content content = chatMessage.getsingleContent();
        if (content != null) {
            mediaPath = content.media_id;
        } else {

            NormalFileMessageBody body = ChatEmHelper.convertFileContent(chatMessage);
            if (body != null)
                mediaPath = body.getId();


            chatMessage.setContent(contentXmlToJson(chatMessage));
        }
        doSendFileMessage(chatMessage, mediaPath);
    }

    /**
     * Converts legacy content to the JSON array format by content type: file name, id and size for
     * FILE; id and length for VOICE; id from the stripped legacy text for IMG; and the whole text
     * as title for anything else.
     */
    private String contentXmlToJson(ChatMessage chatMessage) {
        String jsonStr = "";
        // Empty or missing content converts to an empty string.
        if (!StringUtils.hasText(chatMessage.getContent()))
            return "";

        String currentContentType = chatMessage.getContentType();
        if (ChatMessage.ContentType.FILE.equals(currentContentType)) {
            NormalFileMessageBody body = ChatEmHelper.convertFileContent(chatMessage);
            Content c = new Content();
            c.title = body.getName();
            c.media_id = body.getId();
            c.size = body.getSize();

            ArrayList<Content> contents = new ArrayList<Content>();
            contents.add(c);

            jsonStr = JSON.toJSONString(contents);
        } else if (ChatMessage.ContentType.VOICE.equals(currentContentType)) {
            VoiceMessageBody body = ChatEmHelper.convertVoiceContent(chatMessage);
            Content c = new Content();
            c.media_id = body.getId();
            c.len = body.getLen();

            ArrayList<Content> contents = new ArrayList<Content>();
            contents.add(c);

            jsonStr = JSON.toJSONString(contents);
        } else if (ChatMessage.ContentType.IMG.equals(currentContentType)) {
            Content c = new Content();
            String oldContent = chatMessage.getContent();
            String strPicIdAndSuffix = oldContent.substring(3, oldContent.length() - 3);
            String[] strs = ChatEmHelper.convertFileSuffix(strPicIdAndSuffix);
            // A legacy image string whose suffix cannot be parsed is returned unchanged.
            if (strs == null)
                return oldContent;
            c.media_id = strs[0];


            ArrayList<Content> contents = new ArrayList<Content>();
            contents.add(c);

            jsonStr = JSON.toJSONString(contents);
        } else {
            Content c = new Content();
            c.title = chatMessage.getContent();

            ArrayList<Content> contents = new ArrayList<Content>();
            contents.add(c);

            jsonStr = JSON.toJSONString(contents);
        }

        return jsonStr;
    }

    /**
     * Lets other code find which conversation this activity shows.
     */
    public String getOppsiteUid() {
        return oppositeUid;
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        // Observers and the service binding live from onResume to onPause, so background screens
        // hold no binding.
        mContentResolver.registerContentObserver(
                ChatProvider.CONTENT_MSG_URI, true,
                mChatMsgObserver);
        mContentResolver.registerContentObserver(
                ChatProvider.CONTENT_USERINFO_URI, true,
                mChatUserInfoObserver);

        bindIMService();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Unregisters in reverse of onResume and unbinds; messages created while unbound are
        // queued in preMsgList or preErrMsgList.
        mContentResolver.unregisterContentObserver(mChatMsgObserver);
        mContentResolver.unregisterContentObserver(mChatUserInfoObserver);
        unBindIMService();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Leaving the screen marks the conversation as read by resetting its unread count.
        long conversationId = dbHelper.findConversationId(oppositeUid, chatType, null);
        dbHelper.clearUnreadCount(conversationId);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The status-change callback is removed only here, not in unBindIMService, so it stays
        // registered across pause and resume.
        if (mService != null)
            mService.removeMessageStatusChangeCallback();
        super.onDestroy();
    }

    /**
     * 监听自己 聊天消息 改变
     */
    private class ChatMsgObserver extends ContentObserver {

        public ChatMsgObserver() {
            super(mainHandler);
        }

        @Override
        public void onChange(boolean selfChange) {
        }
    }

    /**
     * 监听用户信息 改变
     */
    private class ChatUserInfoObserver extends ContentObserver {

        /**
         * Reacts to user-info changes by recomputing the peer status label on the main thread.
         */
        public ChatUserInfoObserver() {
            super(mainHandler);
        }

        @Override
        public void onChange(boolean selfChange) {
            otherStatus();
        }
    }

    private void showToast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    // 设置被点击msgitem弹出菜单点击选项后的回调方法
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Context-menu results index the adapter with the "position" extra; RESULT_OK results of
        // the pickers are handled in the second switch below.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CONTEXT_MENU) { //弹出菜单的返回
            switch (resultCode) {
                case RESULT_CODE_COPY:  //复制到剪贴板
                    // Copies the JSON title when the content parses, else the raw content, after
                    // ChatEmHelper converts emoji markup for the clipboard.
                    ChatMessage copyMsg = mAdapter.getItem(data.getIntExtra("position", -1));
                    String copyMessage = copyMsg.getContent();
                    Content content = copyMsg.getsingleContent();
                    if (content != null)
                        copyMessage = content.title;
                    //将表情实体转成文字
                    CharSequence convertedMsg = ChatEmHelper.convertNormalStringToSpannableString(ChatActivity.this,
                            copyMessage, false);
                    //将文字信息加入剪贴板
                    ClipData clipData = ClipData.newPlainText("", convertedMsg);
                    clipboard.setPrimaryClip(clipData);
                    break;
                case RESULT_CODE_FORWARD://转发
                    // Opens the contact and group chooser with the forward extras; for AppChat
                    // entries the chosen sub-item's title replaces the content. A RESULT_OK return
                    // under REQUEST_CODE_FORWARD finishes this screen.
                    ChatMessage forwardMsg = mAdapter.getItem(data.getIntExtra("position", -1));
                    int forwardIndex = data.getIntExtra("forward_msg_index", -1);
                    String forwardContent = forwardMsg.getContent();

                    Content messageContent = forwardMsg.getsingleContent();
                    if (messageContent != null)
                        forwardContent = messageContent.title;
                    //仅订阅号信息时候使用
                    if (forwardMsg.getChatType() == ChatType.AppChat.getDes() && forwardIndex >= 0) {
                        if (forwardMsg.isThirdMsg()) {
                            List<Content> contents = forwardMsg.getContents();
                            if (contents.size() > 0 && contents.size() > forwardIndex) {
                                Content subContent = contents.get(forwardIndex);
                                forwardContent = subContent.title;
                            }
                        }

                    }

                    Intent intent = new Intent(this, GenericFragmentActivity.class);
                    intent.setAction("com.ixmelor.smartfront.intent.INTENT_ACTION_ContactAndChatGroup");
                    intent.putExtra("forward_msg_content", forwardContent);
                    intent.putExtra("forward_msg_id", forwardMsg.get_id());
                    intent.putExtra("forward_msg_index", forwardIndex);
                    intent.putExtra("forward_msg_type", forwardMsg.getContentType());


                    intent.putExtra("com.ixmelor.smartfront.contact.ContactAndChatGroup.FUNCTION_TYPE", 1);

                    startActivityForResult(intent, REQUEST_CODE_FORWARD);
                    break;
                case RESULT_CODE_RESEND: //重发
                    // The failed row leaves the adapter at once and the rebuilt message waits in
                    // preErrMsgList until the next service connection.
                    ChatMessage forwardWaitMsg = mAdapter.getItem(data.getIntExtra("position", -1));
                    mAdapter.removeMessage(forwardWaitMsg);
                    forwardErroMessageWaitConnecttion(forwardWaitMsg);
                    break;
                case RESULT_CODE_FAVOURITE:
                    // Favourites store the whole content, or for AppChat entries a one-element
                    // array with only the chosen sub-item.
                    ChatMessage favorMsg = mAdapter.getItem(data.getIntExtra("position", -1));
                    String favorMsgContent = favorMsg.getContent();
                    int forwardFavItemIx = data.getIntExtra("forward_msg_index", -1);
                    //只有是订阅号的
                    if (favorMsg.getChatType() == ChatType.AppChat.getDes() && forwardFavItemIx >= 0) {
                        if (favorMsg.isThirdMsg()) {
                            List<Content> contents = favorMsg.getContents();
                            Content favContent = contents.get(forwardFavItemIx);

                            ArrayList<Content> newContents = new ArrayList<Content>();
                            newContents.add(favContent);

                            favorMsgContent = JSON.toJSONString(newContents);
                        }
                    }

                    String curDateTime = DateUtils.toDisplayDateTime(new Date());
                    // A temporary id made of the current milliseconds with a "9" appended, so
                    // 123456 becomes "1234569".
                    String tempMsgId = System.currentTimeMillis() + "9";
                    Favourite curFavourite = new Favourite(tempMsgId, favorMsgContent,
                            favorMsg.getContentType(), curDateTime, favorMsg.getSender(),
                            1, 0);
                    // Sent messages record the own uid as sender; received ones keep the original
                    // sender.
                    if (favorMsg.getDirect() == ChatMessage.Direct.SEND.getDes()) {
                        curFavourite.setSender(uid);
                    }

                    // Sender type is AppChat only for messages received in an AppChat
                    // conversation; everything else is stored as Chat.
                    if (chatType == ChatType.AppChat.getDes() &&
                            favorMsg.getDirect() == ChatMessage.Direct.RECEIVE.getDes()) {//如果是接收类型来确定发送者的类型
                        curFavourite.setSenderType(ChatType.AppChat.getDes());
                    } else {
                        curFavourite.setSenderType(ChatType.Chat.getDes());
                    }
                    curFavourite.setOpertype("A");

                    dbHelper.insertIMFavorite(curFavourite);
                    Toast.makeText(this, "\u6536\u85cf\u6210\u529f", Toast.LENGTH_SHORT).show();
                    break;
            }

        }

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // A chosen favourite is queued for sending, so it goes out on the next service
                // connection.
                case REQUEST_CODE_FAVOURITE:
                    String forwardFavId = data.getStringExtra("forward_msg_id");
                    if (StringUtils.hasText(forwardFavId)) {
                        sendFavourite(forwardFavId);
                    }
                    break;
                case REQUEST_CODE_CAMERA: // 预览拍摄的照片
                    // A captured photo is first shown in the image preview, which returns its list
                    // of paths under REQUEST_CODE_SELECT_PIC.
                    if (cameraFile != null && cameraFile.exists()) {
                        Intent intentImage = new Intent(this, ImagePreviewActivity.class);
                        ArrayList<String> cameraPath = new ArrayList<String>();
                        cameraPath.add(cameraFile.getAbsolutePath());
                        intentImage.putExtra("com.ixmelor.smartfront.selectpic.SELECTEDIMAGEPATHS", cameraPath);
                        startActivityForResult(intentImage, REQUEST_CODE_SELECT_PIC);
                    }
                    break;
                case REQUEST_CODE_SELECT_PIC: // 发送本地图片或者已拍照的
                    if (data != null) {
                        // Each returned path is sent as a separate picture message, in list order.
                        ArrayList<String> pickedImages = data
                                .getStringArrayListExtra("com.ixmelor.smartfront.selectpic.SELECTEDIMAGEPATHS");
                        if (null != pickedImages) {
                            for (String imagePath : pickedImages) {
                                sendPictureMessage(imagePath);
                            }
                        }
                    }
                    break;
                case REQUEST_CODE_SELECT_FILE: // 发送选中的文件
                    if (null != data) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            sendFile(uri);
                        }
                    }

                    break;
                case REQUEST_CODE_SELECT_LOCALFILE:
                    if (null != data) {
                        // The recent-file picker returns one of three kinds: a stored message to
                        // forward, a local Uri to upload, or a helper file already identified by
                        // uuid, name and size.
                        String selectType = data.getStringExtra("type");
                        if (selectType.equals("fileMsg")) {
                            long fileMsgId = data.getLongExtra("file_msg_id", -1);
                            if (fileMsgId != -1) {
                                try {
                                    forwardMessage(fileMsgId, -1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (selectType.equals("localfile")) {
                            Uri uri = data.getData();
                            if (uri != null) {
                                sendFile(uri);
                            }
                        } else if ("filehelper".equals(selectType)) {
                            String uuid = data.getStringExtra("uuid");
                            String fileName =  data.getStringExtra("filename");
                            String fileSize =  data.getStringExtra("filesize");
                            sendFile(uuid, fileName, fileSize);
                        }
                    }
                    break;
                case REQUEST_CODE_FORWARD:
                    // After a successful forward from the chooser, this screen closes.
                    finish();
                    break;

                default:
                    break;
            }
        }
    }

    private void sendFavourite(String forwardFavId) {

        // Builds the favourite as a text message carrying its stored type and queues it in
        // preMsgList.
        Favourite forWardMsg = dbHelper.getFavouriteById(forwardFavId);

        String forwardContent = forWardMsg.getMessage();
        String forWardMsgType = forWardMsg.getMessgaeType();

        ChatMessage sendMessage = ChatMessage.createTxtMsg(IMSessionManager.getIMSession(this), uid, oppositeUid, forwardContent, forWardMsgType, chatType);

        if (preMsgList == null)
            preMsgList = new ArrayList<ChatMessage>();
        preMsgList.add(sendMessage);
    }

    private void sendFile(String uuId, String fileName, String fileSize) {

        // Reuses an existing media id, so no upload path is given and the message is queued for
        // the next connection.
        Content fc = new Content();
        fc.title = fileName;
        fc.media_id = uuId;
        fc.size = fileSize;

        ArrayList<Content> contents = new ArrayList<Content>();
        contents.add(fc);

        String content = JSON.toJSONString(contents);

        ChatMessage chatMsg = ChatMessage.createSendFileMsg(
                mService.getSessionId(), uid, oppositeUid, content, chatType,
                "");
        if (preMsgList == null)
            preMsgList = new ArrayList<ChatMessage>();
        preMsgList.add(chatMsg);
    }

    @Override
    public void beKick() {
        // Called by the service on a kick, possibly off the UI thread, so the warning strip is
        // shown through runOnUiThread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showWarnPanel("\u5f53\u524d\u7528\u6237\u5df2\u5728\u5176\u4ed6\u5730\u65b9\u767b\u9646\uff0c\u70b9\u51fb\u91cd\u65b0\u767b\u9646");
            }
        });
    }

    private void showReLoginDialog(final String content) {
        reloginDialogIsShow = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(content);
        builder.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mService != null) {
                    mService.imLogin(uid, IMSessionManager.getIMPasswords(ChatActivity.this));
                }
            }
        });
        builder.setNegativeButton("\u53d6\u6d88", null);
        builder.show();
    }

    private void showWarnPanel(final String warnInfo) {
        // Replaces the click listener on each call. The tap logs in again only when the service is
        // bound, and only then hides the strip.
        reloginDialogIsShow = true;
        ll_warn.setVisibility(View.VISIBLE);
        tv_warn.setText(warnInfo);
        ll_warn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mService != null) {
                    mService.imLogin(uid, IMSessionManager.getIMPasswords(ChatActivity.this));
                    ll_warn.setVisibility(View.GONE);
                    reloginDialogIsShow = false;
                }
            }
        });
    }

    /**
     * Rebuilds the menu row with equal-weight buttons; a click opens a URL, sends a KEY message or
     * runs a localized action, depending on menuType.
     */
    private void setAppMenuView(List<AppMenu> appMenu) {
        if (appMenu != null) {
            mMenuLayout.removeAllViews();

            for (final AppMenu menu : appMenu) {
                AppMenuView filterButton = new AppMenuView(this);
                filterButton.setData(menu);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1;

                mMenuLayout.addView(filterButton, layoutParams);
                filterButton.setOnMenuClickListener(new AppMenuView.OnMenuClickListener() {
                    @Override
                    public void onClick(AppMenu appMenu) {
                        String menuType = appMenu.menuType;
                        if ("URL".equals(menuType)) {
                            WebActivity.handAction(ChatActivity.this, appMenu.menuValue, WebActivity.FROM_URL);
                        }
                        else if("KEY".equals(menuType)){
                            sendKeyMsg(appMenu.menuName, appMenu.menuValue);
                        }
                        else if("MENU".equals(menuType)){

                        }else if("LOCALIZED".equals(menuType)){
                            localizedMenuClick(appMenu);
                        }
                    }
                });
            }
        }
    }

    /**
     * Same layout as setAppMenuView for service-number menus; KEY clicks send the menu's name
     * field as the title.
     */
    private void setServiceMenuView(List<ServiceNumberMenu> appMenu) {
        if (appMenu != null) {
            mMenuLayout.removeAllViews();

            for (final ServiceNumberMenu menu : appMenu) {
                ServiceMenuView filterButton = new ServiceMenuView(this);
                filterButton.setData(menu);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1;

                mMenuLayout.addView(filterButton, layoutParams);
                filterButton.setOnMenuClickListener(new ServiceMenuView.OnMenuClickListener() {
                    @Override
                    public void onClick(ServiceNumberMenu appMenu) {
                        String menuType = appMenu.menuType;
                        if ("URL".equals(menuType)) {
                            WebActivity.handAction(ChatActivity.this, appMenu.menuValue, WebActivity.FROM_URL);
                        }
                        else if("KEY".equals(menuType)){
                            sendKeyMsg(appMenu.name, appMenu.menuValue);
                        }
                        else if("MENU".equals(menuType)){

                        }

                    }
                });
            }
        }
    }

    private boolean isLocalizedAppMenu(){
        // Four id patterns get built-in menus instead of synced ones: "email", "workitem",
        // "meeting" and any id starting with "ecm".
        if("email".equals(oppositeUid)
                || "workitem".equals(oppositeUid)
                || "meeting".equals(oppositeUid)
                || oppositeUid.startsWith("ecm"))
            return true;
        else return false;

    }

    private void setLocalizedAppMenu(){
        // The first entry always has menuId "0"; the email conversation adds a second entry with
        // menuId "1", which localizedMenuClick uses to tell the two apart.
        List<AppMenu> appMenu = new ArrayList<AppMenu>();
        AppMenu curAppMenu =  new AppMenu();
        curAppMenu.menuId = "0";
        appMenu.add(curAppMenu);

        if ("email".equals(oppositeUid))
        {
            curAppMenu.menuName = "\u5199\u90ae\u4ef6";

            AppMenu inboxMenu = new AppMenu();
            inboxMenu.menuName = "\u6536\u4ef6\u7bb1";
            inboxMenu.menuId = "1";
            inboxMenu.menuType = "LOCALIZED";
            appMenu.add(inboxMenu);
        }
        else if ("workitem".equals(oppositeUid)){
            curAppMenu.menuName = "\u6211\u7684\u5f85\u529e";
        }
        else if ("meeting".equals(oppositeUid)){
            curAppMenu.menuName = "\u4f1a\u8bae\u901a\u77e5";
        }
        else if (oppositeUid.startsWith("ecm")){
            curAppMenu.menuName = "\u6587\u6863\u4e2d\u5fc3";
        }

        curAppMenu.menuType = "LOCALIZED";
        setAppMenuView(appMenu);
        mCheckBox.setChecked(false);
        mCheckBox.setVisibility(View.VISIBLE);
        mMenuLayout.setVisibility(View.VISIBLE);
        mInputLayout.setVisibility(View.GONE);
    }

    private void localizedMenuClick(AppMenu appMenu){
        // Dispatches by conversation id: for email, id "1" opens the inbox and any other id opens
        // the compose screen; the other ids open their own screens.
        if ("email".equals(oppositeUid))
        {
            if ("1".equals(appMenu.menuId))
            {
                Intent intent =new Intent();
                intent.setClass(this, Email.class);
                intent.putExtra("fromChat", true);
                startActivity(intent);
            }
            else{
                MessageCompose.actionCompose(ChatActivity.this, null);
            }
        }
        else if ("workitem".equals(oppositeUid)){
            OARemind.handAction(this);
        }
        else if ("meeting".equals(oppositeUid)){
            // Without a stored "comeeting" channel a default channel with fixed ids is built so
            // the meeting list can still open.
            Channel mMeetingChannel = mDataQueryHelper.getChannelByCode("comeeting");
            if (mMeetingChannel == null)
            {
                mMeetingChannel = new Channel();
                mMeetingChannel.setCurrentId("10101");
                mMeetingChannel.setParentId("101");
                mMeetingChannel.setCode("comeeting");
                mMeetingChannel.setName("\u4f1a\u8bae\u901a\u77e5");
                mMeetingChannel.setOwnerApp("company");
                mMeetingChannel.setTypeLable("meeting,");
                mMeetingChannel.setFidList("1010103");
                mMeetingChannel.setHasSubType(0);
                mMeetingChannel.setLevl(1);
            }
            mMeetingChannel.beClicked(this, NewCmsDocActivity.class);
        }
        else if (oppositeUid.startsWith("ecm")){
            // The channel code is everything after the first underscore, so "ecm_news" looks up
            // "news"; no underscore or no matching channel opens CMSWordCenter instead.
            int index = oppositeUid.indexOf("_");
            if (index != -1) {
                String curCode = oppositeUid.substring(index+1);
                Channel mChannel = mDataQueryHelper.getChannelByCode(curCode);
                if(mChannel != null) {
                    Intent intent = new Intent(this, NewCmsDocActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("CHANNEL", mChannel);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                else
                    CMSWordCenter.handAction(this);
            }
            else
                CMSWordCenter.handAction(this);
        }
    }

    @Override
    public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {
        // On success the address is district and street joined with no separator; any other error
        // code shows a failure toast and sends nothing.
        if (error == TencentLocation.ERROR_OK) {

            // 定位成功
            double best_longitude = tencentLocation.getLongitude();
            double best_latitude = tencentLocation.getLatitude();
            String address = tencentLocation.getDistrict() + tencentLocation.getStreet();
            String path = "";
            sendLocationMsg(best_longitude, best_latitude, address, path);
        } else {
            // 定位失败
            Toast.makeText(this, "\u5b9a\u4f4d\u5931\u8d25", Toast.LENGTH_SHORT).show();
        }
        // Updates are removed after the first callback, success or not, so each button press
        // yields at most one location message.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onStatusUpdate(String s, int i, String s2) {

    }

    /**
     * Drives the press-to-speak gesture: down starts recording, moving above the button's top edge
     * shows the cancel hint, up above the edge discards, and up inside sends.
     */
    class PressToSpeakListen implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Without external storage recording is refused and false is returned, so the
                    // view receives no further events of this gesture.
                    if (!FileUtils.isSdAvailable()) {
                        Toast.makeText(ChatActivity.this,
                                "\u53d1\u9001\u8bed\u97f3\u9700\u8981sdcard\u652f\u6301\uff01", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    try {
                        v.setPressed(true);
                        // The wake lock and the stop of any playing voice come before recording
                        // starts; a failure anywhere in the block undoes the pressed state, wake
                        // lock and overlay.
                        wakeLock.acquire();
                        if (VoicePlayClickListener.isPlaying)
                            VoicePlayClickListener.currentPlayListener.stopPlayVoice();
                        recordingContainer.setVisibility(View.VISIBLE);
                        recordingHint.setText("\u624b\u6307\u4e0a\u6ed1\uff0c\u53d6\u6d88\u53d1\u9001");
                        recordingHint.setBackgroundColor(Color.TRANSPARENT);
                        voiceRecorder.startRecording(oppositeName, getApplicationContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                        v.setPressed(false);
                        if (wakeLock.isHeld())
                            wakeLock.release();
                        recordingContainer.setVisibility(View.INVISIBLE);
                        Toast.makeText(ChatActivity.this, "\u5f55\u97f3\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\uff01",
                                Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // A negative y means the finger is above the button's top edge, which switches
                    // the hint to the release-to-cancel text.
                    if (event.getY() < 0) {
                        recordingHint.setText("\u677e\u5f00\u624b\u6307\uff0c\u53d6\u6d88\u53d1\u9001");
                        recordingHint
                                .setBackgroundResource(R.drawable.recording_text_hint_bg);
                    } else {
                        recordingHint.setText("\u624b\u6307\u4e0a\u6ed1\uff0c\u53d6\u6d88\u53d1\u9001");
                        recordingHint.setBackgroundColor(Color.TRANSPARENT);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    recordingContainer.setVisibility(View.INVISIBLE);
                    if (wakeLock.isHeld())
                        wakeLock.release();
                    // Releasing above the top edge throws the recording away instead of sending
                    // it.
                    if (event.getY() < 0) {
                        // discard the recorded audio.
                        voiceRecorder.discardRecording();

                    } else {
                        // stop recording and send voice file
                        try {
                            int length = voiceRecorder.stopRecoding();
                            // A length of 0 or less counts as too short; a positive length with an
                            // empty file shows the recording-blocked toast instead of sending.
                            if (length > 0) {
                                File tempFile = new File(
                                        voiceRecorder.getVoiceFilePath());
                                if (FileUtils.sizeOf(tempFile) != 0) {
                                    sendVoiceMessage(
                                            voiceRecorder.getVoiceFilePath(),
                                            voiceRecorder.getVoiceFileName(oppositeName),
                                            Integer.toString(length), false);
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            "\u5f55\u97f3\u529f\u80fd\u88ab\u7981\u6b62", Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                Toast.makeText(getApplicationContext(),
                                        "\u5f55\u97f3\u65f6\u95f4\u592a\u77ed", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(ChatActivity.this, "\u53d1\u9001\u5931\u8d25",
                                    Toast.LENGTH_SHORT).show();
                        }

                    }
                    return true;
                // A cancelled gesture always discards the recording and releases the wake lock if
                // held.
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    recordingContainer.setVisibility(View.INVISIBLE);
                    if (wakeLock.isHeld())
                        wakeLock.release();
                    voiceRecorder.discardRecording();
                    return false;
                default:
                    return false;
            }
        }
    }
}
