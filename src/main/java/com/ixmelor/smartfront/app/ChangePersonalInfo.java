/*
 * Lets the logged-in user view and edit their own contact details and change their avatar. On
 * create, when the network is up it asks the daemon task helper for the user's record; otherwise
 * it reads the same fields from the local employee table, and populateUserInfo fills the views
 * from whichever source is present. Focus listeners and text watchers show inline hints and errors
 * under the mobile, telephone and office-address fields, and checkInput applies those rules again
 * before the save button posts an update through the task helper, whose results arrive in
 * UserInfoTaskListener. The avatar change chains activity results (options dialog, camera or
 * picker, crop, saved PNG) and ends in an upload through the bound IMService, whose callback
 * reaches modifyIconRetUI. A connectivity receiver turns the save button on or off as the network
 * changes.
 */
package com.ixmelor.smartfront.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.JsonMessageEntity;
import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.agents.User;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.utils.DbUtils;
import com.ixmelor.android.utils.FileUtils;
import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.LaunchProtectLockRunnable;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.UriToPathUtils;
import com.ixmelor.smartfront.chat.service.IMService;
import com.ixmelor.smartfront.chat.smack.ChatUserInfo;
import com.ixmelor.smartfront.chat.util.AvatarHelper;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.chat.util.ChatPicHelper;
import com.ixmelor.smartfront.chat.util.IMSessionManager;
import com.ixmelor.smartfront.chat.util.ImageCache;
import com.ixmelor.smartfront.contact.ItemChoseDialog;
import com.ixmelor.smartfront.deamon.OADataDaemonTaskHelper;
import com.ixmelor.smartfront.deamon.OADeamonTaskListener;
import com.ixmelor.smartfront.deamon.OADeamonTaskResult;
import com.ixmelor.smartfront.view.TopBar;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePersonalInfo extends MySecurityInterceptActivity implements View.OnClickListener {
    /**
     * Request codes that onActivityResult uses to tell apart the four activities this screen
     * launches; they must stay distinct.
     */
    private static int        ACTIVITY_REQUEST_PICK_IMAGE = 1;
    private static int        ACTIVITY_REQUEST_CUT_IMAGE  = 2;
    private static int        ACTIVITY_REQUEST_CAMARE     = 3;
    private static int        ACTIVITY_REQUEST_OPTIONS    = 4;

    private Button            mReset;
    private Button            mSave;
    private TextView          mName;
    private TextView          mDepartment;
    private EditText          mMobile;
    private View              mMobileLinear;
    private EditText          mShortPhone;
    private View              mShortPhoneLinear;
    private EditText          mTelePhone;
    private View              mTelephoneLinear;
    private EditText          mOfficeAddress;
    private View              mOfficeAddressLinear;
    private TextView          mEmail;
    private View              mEmailLinear;
    private TextView          mShortPhoneMsg;
    private TextView          mMobileMsg;
    private TextView          mTelephoneMsg;
    private TextView          mOfficeAddressMsg;
    private ProgressBar       mProgressBar;
    /**
     * Posts the get and update requests; their results arrive in the UserInfoTaskListener passed
     * in at construction.
     */
    private OADataDaemonTaskHelper mTaskHelper;
    private User              user;
    /**
     * Cursor over the local employee row, set only on the offline path of onCreate; it stays open
     * so reset can refill the fields from it, and it is closed in onDestroy.
     */
    private Cursor            mLocalUserInfo;
    private BroadcastReceiver mReceiver;
    /**
     * Counts received broadcasts so that the first one after registration can be skipped; it stops
     * growing at 1.
     */
    private int               mBrocastTimes               = 0;
    /**
     * Last user record fetched from the server; null when offline or when the fetch failed, in
     * which case reset falls back to the local cursor.
     */
    private JsonMessageEntity mUserInfo;
    /**
     * Email exactly as loaded, kept apart from the displayed text, which has a line break
     * inserted.
     */
    private String            mEmailString;

    private ImageView         avatar;
    private ProgressDialog    progressDialog;
    /**
     * Cropped bitmap set in onActivityResult and shown by modifyIconRetUI only once the upload
     * succeeds.
     */
    private Bitmap            mBeSetedBitmap;
    /**
     * Avatar id generated on the upload thread and written into the IM user record on success.
     */
    private String            uuid;

    /**
     * Target file for the camera capture, kept in a field because the captured image is read back
     * from this file, not from the returned intent.
     */
    private File mCamareFile = null;

    /**
     * Handles the modifyIcon result from IMService, which can arrive off the main thread, so all
     * view work is posted to the UI thread. The progress dialog is dismissed either way. On
     * success the stored IM user info gets the new uuid as its avatar string before the cropped
     * bitmap is shown; on failure the service's message is toasted.
     */
    private void modifyIconRetUI(final boolean success, final String info) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                if (success) {
                    ChatUserInfo userInfo = ChatDBHelper.getInstant(ChangePersonalInfo.this).getIMUserInfoByUid(user.getUid());
                    if (userInfo != null) {
                        userInfo.setAvatarStr(uuid);
                        ChatDBHelper.getInstant(ChangePersonalInfo.this).checkIMUserInfoConfilct(userInfo, false);
                    }
                    avatar.setImageBitmap(mBeSetedBitmap);
                    Toast.makeText(ChangePersonalInfo.this, "头像修改成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ChangePersonalInfo.this, info, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Once bound, registers a callback so that avatar upload results from the service reach
     * modifyIconRetUI.
     */
    ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((IMService.IMBinder) service).getService();
            IMService.SendPacketCallback callback = new IMService.SendPacketCallback() {
                @Override
                public void modifyIconRet(boolean success, String info) {
                    modifyIconRetUI(success, info);
                }
            };
            mService.setSendPacketCallback(callback);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };
    private IMService mService;

    @Override
    protected void onStop() {
        unBindIMService();
        super.onStop();
    }

    @Override
    protected void onStart() {
        // Binding follows the visible lifetime: it is bound here and unbound in onStop, and
        // mService is set only after onServiceConnected runs.
        bindIMService();
        super.onStart();
    }

    private void bindIMService() {
        Intent serviceIntent = new Intent(this, IMService.class);
        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unBindIMService() {
        // mService is null until the connection completes, so the callback is removed only when
        // it is set. Any exception here ends the method silently.
        try {
            if (mService != null) {
                mService.removeSendPacketCallback();
            }
            unbindService(mServiceConnection);
        } catch (Exception e) {
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_personal_info);
        // Must be created before the fetch near the end of onCreate, which posts through it.
        mTaskHelper = new OADataDaemonTaskHelper(this, new UserInfoTaskListener());
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setPageTitle("个人信息");
        topBar.setTopBarListener(new TopBar.TopBarListener() {

            @Override
            public void onPageHelpClick() {
                //nothing here
            }

            @Override
            public void onPageBackClick() {
                ChangePersonalInfo.this.finish();
                // Same slide-out animation as onBackPressed.
                ChangePersonalInfo.this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });
        mReset = (Button) findViewById(R.id.reset);
        mSave = (Button) findViewById(R.id.ok);
        mMobile = (EditText) findViewById(R.id.contact_mobile);
        mShortPhone = (EditText) findViewById(R.id.contact_shortnumber);
        mTelePhone = (EditText) findViewById(R.id.contact_telephone);
        mOfficeAddress = (EditText) findViewById(R.id.contact_officeaddress);
        mName = (TextView) findViewById(R.id.name);
        mEmail = (TextView) findViewById(R.id.contact_email);
        mDepartment = (TextView) findViewById(R.id.contact_deptname);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        avatar = (ImageView) findViewById(R.id.person_avatar);
        avatar.setOnClickListener(this);

        //input box linear
        mMobileLinear = findViewById(R.id.mobile_linear);
        mShortPhoneLinear = findViewById(R.id.shortPhone_linear);
        mTelephoneLinear = findViewById(R.id.telephone_linear);
        mOfficeAddressLinear = findViewById(R.id.officeaddress_linear);
        mEmailLinear = findViewById(R.id.contact_email_view);
        //Msg text view
        mShortPhoneMsg = (TextView) findViewById(R.id.shortPhoneMessage);
        mMobileMsg = (TextView) findViewById(R.id.mobileMessage);
        mTelephoneMsg = (TextView) findViewById(R.id.telephoneMessage);
        mOfficeAddressMsg = (TextView) findViewById(R.id.officeAddressMessage);

        //set change listener
        //mobile number
        mMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The message row is shown on every focus change and hidden again only when the
                // value in the field being left passes its check.
                mMobileLinear.setVisibility(View.VISIBLE);
                if (hasFocus) {
                    //warming
                    showMsg(getString(R.string.Warming, "移动电话号码"), hasFocus, mMobileMsg, ChangePersonalInfo.this);
                } else {
                    if (StringUtils.hasText(mMobile.getText().toString())) {
                        // matches() needs the whole text to fit: a 1 followed by exactly ten
                        // digits, 11 digits in all. A ten-digit value, or one starting with 2,
                        // fails and shows the error.
                        Matcher m = Pattern.compile("1[0-9]{10}").matcher(mMobile.getText().toString());
                        if (!m.matches()) {
                            //Error
                            showMsg(getString(R.string.Error, "移动电话号码"), hasFocus, mMobileMsg, ChangePersonalInfo.this);
                        } else {
                            mMobileMsg.setText(null);
                            mMobileLinear.setVisibility(View.GONE);
                        }
                    } else {
                        //"Not null"
                        showMsg(getString(R.string.Notnull, "移动电话号码"), hasFocus, mMobileMsg,ChangePersonalInfo.this);
                    }
                }
            }
        });
        //short phone
        mShortPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mShortPhoneLinear.setVisibility(View.VISIBLE);
                if (hasFocus) {
                    //warming
                    showMsg(getString(R.string.Warming, "短号"), hasFocus, mShortPhoneMsg,ChangePersonalInfo.this);
                } else {
                    // The short number has no rule, so leaving the field just clears its hint.
                    mShortPhoneMsg.setText(null);
                    mShortPhoneLinear.setVisibility(View.GONE);
                }
            }
        });
        //telephone number
        mTelePhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mTelephoneLinear.setVisibility(View.VISIBLE);
                if (hasFocus) {
                    //warming
                    showMsg(getString(R.string.Warming, "办公电话"), hasFocus, mTelephoneMsg,ChangePersonalInfo.this);
                } else {
                    // Telephone and office address are only checked for being non-empty.
                    if (StringUtils.hasText(mTelePhone.getText().toString())) {
                        mTelephoneMsg.setText(null);
                        mTelephoneLinear.setVisibility(View.GONE);
                    } else {
                        //"Not null"
                        showMsg(getString(R.string.Notnull, "办公电话"), hasFocus, mTelephoneMsg,ChangePersonalInfo.this);
                    }
                }
            }
        });
        //office address
        mOfficeAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mOfficeAddressLinear.setVisibility(View.VISIBLE);
                if (hasFocus) {
                    //warming
                    showMsg(getString(R.string.Warming, "办公地点"), hasFocus, mOfficeAddressMsg,ChangePersonalInfo.this);
                } else {
                    if (StringUtils.hasText(mOfficeAddress.getText().toString())) {
                        mOfficeAddressMsg.setText(null);
                        mOfficeAddressLinear.setVisibility(View.GONE);
                    } else {
                        //"Not null"
                        showMsg(getString(R.string.Notnull, "办公地点"), hasFocus, mOfficeAddressMsg,ChangePersonalInfo.this);
                    }
                }
            }
        });

        //add text change listener
        //mobile
        mMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including the setText calls in populateUserInfo, so loading
                // data also updates these messages; the false flag selects the error style.
                if (StringUtils.hasText(s.toString())) {
                    Matcher m = Pattern.compile("1[0-9]{10}").matcher(mMobile.getText().toString());
                    if (!m.matches()) {
                        //Error
                        showMsg(getString(R.string.Error, "移动电话号码"), false, mMobileMsg, ChangePersonalInfo.this);
                        mMobileLinear.setVisibility(View.VISIBLE);
                    } else {
                        mMobileLinear.setVisibility(View.GONE);
                    }
                } else {
                    //"Not null"
                    showMsg(getString(R.string.Notnull, "移动电话号码"), false, mMobileMsg,ChangePersonalInfo.this);
                    mMobileLinear.setVisibility(View.VISIBLE);
                }
            }
        });
        //telephone
        mTelePhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!StringUtils.hasText(s.toString())) {
                    //"Not null"
                    showMsg(getString(R.string.Notnull, "办公电话"), false, mTelephoneMsg,ChangePersonalInfo.this);
                    mTelephoneLinear.setVisibility(View.VISIBLE);
                } else {
                    mTelephoneLinear.setVisibility(View.GONE);
                }
            }
        });
        //office address
        mOfficeAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!StringUtils.hasText(s.toString())) {
                    //"Not null"
                    showMsg(getString(R.string.Notnull, "办公地点"), false, mOfficeAddressMsg,ChangePersonalInfo.this);
                    mOfficeAddressLinear.setVisibility(View.VISIBLE);
                } else {
                    mOfficeAddressLinear.setVisibility(View.GONE);
                }
            }
        });

        mEmailLinear.setOnClickListener(this);
        mReset.setOnClickListener(this);
        mSave.setOnClickListener(this);

        // 监听网络变化事件
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onDestroy; the receiver acts only from its second
        // broadcast on.
        mReceiver = new NetworkBroadCastReciver();
        registerReceiver(mReceiver, filter);

        mDepartment.getPaint().setFakeBoldText(true);

        // If the stored user is not logged in, the remembered session is restored, but the user
        // object read here is still the one used for the name and uid.
        user = ContextLogonManager.get(this).getLoggedUser();
        if (!user.isLogged()) {
            ContextLogonManager.get(this).restoreRememberedLoggedSession();
        }
        //set default name
        mName.setText(user.getName());

        //if network is not connected, get user info from database and populate the fields;
        if (isNetworkConnected()) {
            // Online path: the progress bar stays visible until UserInfoTaskListener receives the
            // fetch result.
            mProgressBar.setVisibility(View.VISIBLE);
            mTaskHelper.postGetUserInfo(user.getUid());
        } else {
            //get from database and popular the View
            String[] columns = new String[] { "SHORTPHONE", "TELEPHONE", "OFFICEADDRESS", "EMAIL", "TNAME", "MOBILE" };
            mLocalUserInfo = DbUtils.getCursorByKeyValue(AgentDataDbHelper.get(this).getReadableDatabase(),
                    LocalDataMeta.Employee.getLocalName(), LocalDataMeta.Employee.getIdentityName(), user.getUid(), columns);
            // A null entity makes populateUserInfo take the cursor branch.
            populateUserInfo(null);
        }
        // Save starts disabled. A task result or a later connectivity broadcast reporting a live
        // network enables it, so on the offline path it stays off until the network changes.
        mSave.setEnabled(false);
        initHead();
    }

    /**
     * Show warnings or error messages
     */
    public static void showMsg(String message, boolean warming, TextView view, Context context) {
        // The three-character prefix is a placeholder that the ImageSpan below covers (indices 0
        // to 3), so the icon takes its place; changing the prefix length means changing the span
        // end as well.
        SpannableString spannableString = new SpannableString("img" + message);
        Drawable d = null;
        // A true warming flag selects the warning icon and color; false selects the error ones.
        if (warming) {
            d = context.getResources().getDrawable(R.drawable.warming);
            view.setTextColor(context.getResources().getColor(R.color.warmingColor));
        } else {
            view.setTextColor(context.getResources().getColor(R.color.errorColor));
            d = context.getResources().getDrawable(R.drawable.error);
        }
        // An ImageSpan draws nothing without bounds, so the drawable is given its natural size.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
        spannableString.setSpan(span, 0, 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        view.setText(spannableString);
    }

    /**
     * Receives the results of both tasks posted through mTaskHelper and tells them apart by task
     * type.
     */
    class UserInfoTaskListener implements OADeamonTaskListener {

        @Override
        public void onResult(OADeamonTaskResult result) {
            //change fields to enable btn the activity's status is still running;
            if (!ChangePersonalInfo.this.isFinishing()) {
                // Runs for success and error alike, so the button comes back after a failed save
                // too.
                mSave.setEnabled(true);
                mProgressBar.setVisibility(View.GONE);
            }

            switch (result.getTaskType()) {
            case OADeamonTaskResult.TASK_UPDATE_USERINFO: // update user info
                switch (result.getResultCode()) {
                case OADeamonTaskResult.TaskComplete:
                    showToast("修改用户信息成功", Toast.LENGTH_SHORT);
                    break;
                case OADeamonTaskResult.TaskError:
                    // Error results carry the exception whose message is appended to the toast.
                    showToast("修改用户信息失败：" + result.getE().getMessage(), Toast.LENGTH_SHORT);
                    break;
                }
                break;
            case OADeamonTaskResult.TASK_GET_USERINFO: // get user info
                if (!isFinishing()) {
                    switch (result.getResultCode()) {
                    case OADeamonTaskResult.TaskComplete:
                        // Kept for reset, which refills the fields from this entity.
                        mUserInfo = (JsonMessageEntity) result.getResult();
                        populateUserInfo(mUserInfo);
                        break;
                    case OADeamonTaskResult.TaskError:
                        showToast("获取用户信息失败：" + result.getE().getMessage(), Toast.LENGTH_SHORT);
                        break;
                    }
                }
                break;
            }
        }

    }

    /**
     * Static entry point that starts this screen from any context.
     */
    public static void handAction(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, ChangePersonalInfo.class);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.person_avatar:
            imageOptions();
            break;
        case R.id.ok:
            // isNetworkConnected also shows a toast when offline, so a blocked save is reported.
            // checkInput moves focus to the first bad field.
            if (checkInput() && isNetworkConnected()) {
                String mobile = mMobile.getText().toString().trim();
                String telephone = mTelePhone.getText().toString().trim();
                String shortphone = mShortPhone.getText().toString().trim();
                String officeAddress = mOfficeAddress.getText().toString().trim();
                mProgressBar.setVisibility(View.VISIBLE);
                // Stays disabled until the update result re-enables it, so a second tap cannot
                // post a duplicate request.
                mSave.setEnabled(false);
                mTaskHelper.postUpdateUserInfo(mobile, telephone, shortphone, officeAddress);
            }
            break;
        case R.id.contact_email_view:
            if(StringUtils.hasText(mEmailString)) {
                // Opens an SMS compose screen with no recipient and with the raw email string as
                // the message body.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                intent.putExtra("sms_body", mEmailString);
                startActivity(intent);
            }
            break;
        case R.id.reset:
            reset();
            break;
        }

    }

    /**
     * The chosen item comes back under ItemChoseDialog.SOURCEID. onActivityResult reads 0 as the
     * camera and any other value as the image picker.
     */
    private void imageOptions() {
        Intent intent = new Intent(this, ItemChoseDialog.class);
        intent.putExtra(ItemChoseDialog.SOURCEID, R.array.upload_image_options);
        startActivityForResult(intent, ACTIVITY_REQUEST_OPTIONS);
    }

    private void openCamare() {
        // The capture goes to a timestamp-named JPEG in the public DCIM folder, which is created
        // first if it is absent.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        mCamareFile = new File(storageDir, System.currentTimeMillis() + ".jpg");
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCamareFile)),
                ACTIVITY_REQUEST_CAMARE);
    }

    private void selectImage() {
        Intent i;
        // API 19 and later use the document picker; older versions fall back to GET_CONTENT.
        if (Build.VERSION.SDK_INT < 19) {
            i = new Intent(Intent.ACTION_GET_CONTENT);
        } else {
            i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        }
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, null), ACTIVITY_REQUEST_PICK_IMAGE);
        LaunchProtectLockRunnable.setStartCountTime(false);
    }

    public void clipPhoto(Uri uri) {
        // Asks a crop activity for a square 300 by 300 result returned inline as a bitmap. The
        // "data" extra read when ACTIVITY_REQUEST_CUT_IMAGE comes back holds that bitmap.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, ACTIVITY_REQUEST_CUT_IMAGE);
    }

    /**
     * Drives the avatar flow: the options result starts the camera or the picker, either of those
     * leads into clipPhoto, and the crop result saves the image and uploads it. Any result other
     * than RESULT_OK is ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            // The picked content URI is turned into a file path so that the crop step receives a
            // file URI.
            String filePath = UriToPathUtils.getPath(this, data.getData());
            clipPhoto(Uri.fromFile(new File(filePath)));
        } else if (requestCode == ACTIVITY_REQUEST_CAMARE && resultCode == Activity.RESULT_OK) {
            // A missing capture file ends the flow with no message.
            if (mCamareFile != null && mCamareFile.exists()) {
                clipPhoto(Uri.fromFile(mCamareFile));
            }
        } else if (requestCode == ACTIVITY_REQUEST_CUT_IMAGE && resultCode == Activity.RESULT_OK) {
            mBeSetedBitmap = data.getExtras().getParcelable("data");
            try {
                // Timestamp name for the saved PNG. The upload path is built separately from the
                // same base directory and name with a .png suffix, and is handed to the service.
                String picName = String.valueOf(System.currentTimeMillis());
                String basePath = FileUtils.getCommonsDataDirectory().getPath();
                final String path = basePath + "/" + picName + ".png";
                ChatPicHelper.saveFile(mBeSetedBitmap, picName, basePath);
                // The dialog is created once and reused for later uploads; modifyIconRetUI
                // dismisses it.
                if (progressDialog == null) {
                    progressDialog = ProgressDialog.show(this, "", "正在上传头像");
                    progressDialog.setCancelable(true);
                } else {
                    progressDialog.show();
                }

                // The upload runs off the UI thread; the result comes back through the callback
                // registered in onServiceConnected.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String uid = IMSessionManager.getIMUid(ChangePersonalInfo.this);
                        String sessionId = IMSessionManager.getIMSession(ChangePersonalInfo.this);
                        // A fresh id for each upload; modifyIconRetUI later stores it as the
                        // avatar string.
                        uuid = UUID.randomUUID().toString();
                        mService.modifyIcon(sessionId, uid, path, uuid);
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == ACTIVITY_REQUEST_OPTIONS && resultCode == Activity.RESULT_OK) {
            // If the extra is absent the default 0 applies, which starts the camera.
            int id = data.getIntExtra(ItemChoseDialog.SOURCEID, 0);
            if (id == 0) {
                openCamare();
            } else {
                selectImage();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same slide-out animation as the top bar's back button.
        this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * Check the user's input
     * 
     * @return true if all required input is valid
     */
    protected boolean checkInput() {
        // Checks the mobile number, then the telephone, then the office address, and stops at the
        // first failure. An empty field only receives focus, which makes its focus listener show
        // the warning hint. A malformed mobile number shows the error directly. The short number
        // is never checked. For example, a ten-digit mobile number returns false with the error
        // shown, and the telephone and address are not looked at.
        boolean checkInputSuccess = false;
        if (!StringUtils.hasText(mMobile.getText().toString())) {
            //Not null
            mMobile.requestFocus();
        } else {
            Matcher m = Pattern.compile("1[0-9]{10}").matcher(mMobile.getText().toString());
            if (!m.matches()) {
                showMsg(getString(R.string.Error, "移动电话号码"), false, mMobileMsg, ChangePersonalInfo.this);
            } else {
                if (!StringUtils.hasText(mTelePhone.getText().toString())) {
                    //Not null
                    mTelePhone.requestFocus();
                } else {
                    if (!StringUtils.hasText(mOfficeAddress.getText().toString())) {
                        //Not null
                        mOfficeAddress.requestFocus();
                    } else {
                        checkInputSuccess = true;
                    }
                }
            }
        }
        return checkInputSuccess;
    }

    /**
     * Restore the fields from the last loaded user info when the user clicks the reset button;
     */
    protected void reset() {
        // With no fetched entity the cursor branch is used; with neither, the editable fields are
        // cleared.
        populateUserInfo(mUserInfo);
    }

    protected boolean isNetworkConnected() {
        // Shows the no-network toast as a side effect every time it returns false.
        if (!NetUtils.isNetworkAlive(this)) {
            showToast(getString(R.string.no_network), Toast.LENGTH_SHORT);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Posts the toast to the UI thread so callers on any thread can use it.
     */
    private void showToast(final String text, final int duration) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(ChangePersonalInfo.this, text, duration).show();
            }
        });
    }

    protected void populateUserInfo(JsonMessageEntity userInfoEntity) {
        // Uses three sources in order: a non-empty server entity, then the local cursor, and
        // otherwise clears the editable fields. Only the entity's first data item is read.
        if (userInfoEntity != null && userInfoEntity.getDataCount() > 0) {
            try {
                JSONObject userInfo = userInfoEntity.getDataItem(0);
                @SuppressWarnings("unchecked")
                Map<String, String> map = com.alibaba.fastjson.JSONObject.parseObject(userInfo.toString(), Map.class);
                String title = map.get("title");
                String mobile = map.get("mobile");
                String shortphone = map.get("shortPhone");
                String telephone = map.get("telephone");
                String officeAddress = map.get("officeAddress");
                String email = map.get("email");
                mEmailString = email;
                String deptname = map.get("deptName");
                
                mDepartment.setText(deptname);
                // The name is reset before the title is appended, so calling this again, as reset
                // does, does not stack titles.
                mName.setText(user.getName());
                if (StringUtils.hasText(title)) {
                    mName.append("(" + title + ")");
                }
                mMobile.setText(mobile);
                mShortPhone.setText(shortphone);
                mTelePhone.setText(telephone);
                mOfficeAddress.setText(officeAddress);

                if(StringUtils.hasText(email)) {
                    // A line break goes in just before the '@'. A value whose '@' is at index 4
                    // shows its first four characters on one line and the '@' and domain on the
                    // next; a value without '@' is shown unchanged.
                    int index = email.indexOf("@");
                    if(index != -1) {
                        StringBuffer sb = new StringBuffer(email);
                        sb.insert(index, "\n");
                        email = sb.toString();
                    }
                }
                mEmail.setText(email);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (mLocalUserInfo != null) {
            // An empty cursor leaves the fields as they were, and the department is still set from
            // the user object below.
            if (mLocalUserInfo.moveToFirst()) {
                mShortPhone.setText(mLocalUserInfo.getString(0));
                mTelePhone.setText(mLocalUserInfo.getString(1));
                mOfficeAddress.setText(mLocalUserInfo.getString(2));
                String email = mLocalUserInfo.getString(3);
                mEmailString = email;
                if(StringUtils.hasText(email)) {
                    int index = email.indexOf("@");
                    if(index != -1) {
                        StringBuffer sb = new StringBuffer(email);
                        sb.insert(index, "\n");
                        email = sb.toString();
                    }
                }
                mEmail.setText(email);
                // Index 4 is the TNAME column, shown here as the title in brackets after the name.
                String title = mLocalUserInfo.getString(4);
                mMobile.setText(mLocalUserInfo.getString(5));
                mName.setText(user.getName());
                if (StringUtils.hasText(title)) {
                    mName.append("(" + title + ")");
                }
            }
            mDepartment.setText(user.getDepartmentName());
        } else {
            mMobile.setText(null);
            mShortPhone.setText(null);
            mTelePhone.setText(null);
            mOfficeAddress.setText(null);
        }
    }

    /**
     * Loads the avatar from the IM user record. When the avatar id maps to a default avatar, the
     * first entry is looked up in ImageCache, loaded from assets on a miss and then cached.
     * Otherwise a custom avatar is read from storage if the file exists. With no record, id or
     * file, the layout's image stays.
     */
    private void initHead() {
        String uid = user.getUid();
        ChatUserInfo userInfo = ChatDBHelper.getInstant(this).getIMUserInfoByUid(uid);
        if (userInfo != null) {
            String avatarId = userInfo.getAvatarStr();
            if (avatarId != null) {
                String[] defaultAvatars = AvatarHelper.getDefaultAvatarArray(avatarId);
                if (defaultAvatars != null) {
                    String str = defaultAvatars[0];
                    Bitmap bitmap = ImageCache.getInstance().get(str);
                    if (bitmap == null) {
                        bitmap = AvatarHelper.getAssetsAvatar(this, str);
                        ImageCache.getInstance().put(str, bitmap);
                    }
                    avatar.setImageBitmap(bitmap);
                } else {
                    boolean exists = AvatarHelper.checkCustomAvatarExists(avatarId);
                    if (exists) {
                        Bitmap avatarMap = AvatarHelper.getOnlineAvatarFromSd(avatarId);
                        if (avatarMap != null) {
                            avatar.setImageBitmap(avatarMap);
                        }
                    }
                }
            }
        }
    }

    class NetworkBroadCastReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mBrocastTimes == 0) {//the first broadcast arrives right after registration, ignore it
                mBrocastTimes++;
            } else {//later broadcasts reflect real network changes
                // Every broadcast after the first sets the save button to match the current
                // network state.
                if (NetUtils.isNetworkAlive(context)) {
                    //enable
                    mSave.setEnabled(true);
                } else {
                    //disable
                    mSave.setEnabled(false);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(mReceiver);
        // The cursor exists only on the offline path and stays open for reset until this point.
        if (mLocalUserInfo != null && !mLocalUserInfo.isClosed())
            mLocalUserInfo.close();
        super.onDestroy();
    }
}
