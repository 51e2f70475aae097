/*
 * Shows the shared files of one club and lets the user open or download them, upload images or
 * other files, and delete them with a swipe menu. The activity binds to IMService in onResume and
 * unbinds in onPause. On connect it registers a callback for this club id and asks for the file
 * list, either at once if already connected and authenticated or later from the connection
 * listener. Service callbacks are posted to the UI thread to reset, append or remove rows in
 * ChatClubFileAdapter. Picker results go through uploadFile on a worker thread into sendList and
 * mService.uploadChatFile.
 */
package com.ixmelor.smartfront.chat.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.android.utils.DateUtils;
import com.ixmelor.android.utils.FileUtils;
import com.ixmelor.android.utils.MathUtil;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.LaunchProtectLockRunnable;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.UriToPathUtils;
import com.ixmelor.smartfront.chat.service.IMService;
import com.ixmelor.smartfront.chat.smack.ChatFile;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.smack.IMConnectListener;
import com.ixmelor.smartfront.chat.smack.SmackImpl;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.chat.util.ChatEmHelper;
import com.ixmelor.smartfront.chat.util.IMFileAsyncTask;
import com.ixmelor.smartfront.chat.util.IMFileManager;
import com.ixmelor.smartfront.chat.util.IMFileTaskListener;
import com.ixmelor.smartfront.chat.util.IMFileTaskResult;
import com.ixmelor.smartfront.chat.util.IMSessionManager;
import com.ixmelor.smartfront.selectpic.SelectPicActivity;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenu;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenuCreator;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenuItem;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenuListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.math.RandomUtils;

public class ChatClubFilesActivity extends MySecurityInterceptActivity implements View.OnClickListener{

	/**
	 * Intent extra key for the club id; onCreate reads it into mClubId, which scopes the service
	 * callback and is passed to every service request.
	 */
	public static final String CLUBID = "com.ixmelor.smartfront.chat.activity.CLUBID";
	
	/**
	 * Used by setFileDownloaded to look up a file's stored local path by its file id.
	 */
	private ChatDBHelper mDbHelper;
	
	private String mClubId;
	
	/**
	 * The add-file button that anchors the options popup; the popup and its adapter are built
	 * lazily in setMoreOptions, and mTitle's width sizes them.
	 */
	private View mMoreOptions;
    private PopupWindow mOptionsPop;
    private OptionsAdapter mOptionsAdapter;
    private View mTitle;
    
    private SwipeMenuListView mListView;
	private ChatClubFileAdapter mAdapter;
	/**
	 * Files queued for upload: filled in onCreate from SmackImpl.uploadFileQunee and by
	 * uploadFile, and an entry is removed when a status callback reports success. Changes go
	 * through runOnUiThread, so the list is only touched on the main thread.
	 */
	private List<ChatFile> sendList = new ArrayList<ChatFile>();
	/**
	 * Set in onServiceConnected from the binder.
	 */
	private IMService mService;
	private TextView mNumView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_clubfiles_activity);
		mDbHelper=ChatDBHelper.getInstant(this);
		mClubId=getIntent().getStringExtra(CLUBID);
		
		mListView = (SwipeMenuListView) findViewById(R.id.listview);
		mTitle = findViewById(R.id.Set_title);
		mMoreOptions = findViewById(R.id.addfile);
		mMoreOptions.setOnClickListener(this);
		mNumView = (TextView) findViewById(R.id.sendfile_num);
		findViewById(R.id.ibtnback).setOnClickListener(this);

		// Pending entries in the shared upload queue are copied into sendList; addSendFile posts
		// each add, so they land after onCreate returns.
		if(SmackImpl.uploadFileQunee.size()!=0){
			for(String index : SmackImpl.uploadFileQunee.keySet()){
				addSendFile(SmackImpl.uploadFileQunee.get(index));
				}
		}

		// Starts with a null list (getCount 0) until chatFilesArrivedUI calls resetData; since
		// mAdapter is already set, that method's creation branch is not taken here.
		mAdapter = new ChatClubFileAdapter(null);

		mListView.setAdapter(mAdapter);

		setListViewOnItemClickListener();
		setSwipeMenu();
	}
	@Override
	protected void onResume() {
		// Binding here and unbinding in onPause keeps the callbacks registered only while the
		// screen is in front; each resume binds again and queries the list again.
		bindIMService();
		super.onResume();
	}
	/**
	 * Gives each row one delete item; tapping it only sends a request to the service, and the row
	 * is removed later, when deleteClubFileRet reports success.
	 */
	private void setSwipeMenu(){
		// step 1. create a MenuCreator
				SwipeMenuCreator creator = new SwipeMenuCreator() {

					@Override
					public void create(SwipeMenu menu) {
						// create "delete" item
						SwipeMenuItem deleteItem = new SwipeMenuItem(
								ChatClubFilesActivity.this);
						// set item background
						deleteItem.setBackground(new ColorDrawable(Color.rgb(0x41,
								0x75, 0x05)));
						// set item width
						deleteItem.setWidth(MathUtil.dip2px(ChatClubFilesActivity.this, 70));
						deleteItem.setTitleColor(Color.WHITE);
						deleteItem.setTitleSize(18);
						deleteItem.setTitle("删除");
						// add to menu
						menu.addMenuItem(deleteItem);
					}
				};
				// set creator
				mListView.setMenuCreator(creator);

				// step 2. listener item click event
				mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
					@Override
					public void onMenuItemClick(int position, SwipeMenu menu, int index) {
						ChatFile chatFile = mAdapter.getItem(position);
						// Each delete request gets a fresh random index from 0 to 99998 on the
						// file before it is handed to the service.
						chatFile.setIndex(RandomUtils.nextInt(99999));
						
						mService.deleteClubFile(IMSessionManager.getIMUid(ChatClubFilesActivity.this), IMSessionManager.getIMSession(ChatClubFilesActivity.this), mClubId,chatFile);
					}
				});
	}
	
	/**
	 * A tap on a file with status 2 opens it; any other status, including 1 and 3, starts a
	 * download into the IM file directory under localFileName, and the listener below updates the
	 * row's status and progress.
	 */
	private void setListViewOnItemClickListener() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ChatFile chatFile = mAdapter.getItem(position);
				String fileName = localFileName(chatFile);
				
				final String fileLocalPath = IMFileManager.getIMFilePath(fileName);
				// Status 2 is the downloaded state, set by RESULT_SUCCESS below and by
				// setFileDownloaded.
				if(2==chatFile.getDownloadStatus()){
					String remark = chatFile.getPath();
					// The stored path wins when that file still exists; otherwise the default
					// download location is opened.
					if (StringUtils.hasText(remark)&&new File(remark).exists()) {
						IMFileManager.openFile(ChatClubFilesActivity.this,remark);
					} else {
						IMFileManager.openFile(ChatClubFilesActivity.this, fileLocalPath);
					}
				}else{
					
					String url = IMFileManager.getFileRemoteUrl(chatFile.getFileUid());
					IMFileAsyncTask.postGetFileTask(fileName,url, new IMFileTaskListener(){
						@Override
						public void onRsult(IMFileTaskResult result) {
							int resultCode = result.getResultCode();
							switch (resultCode) {
								case IMFileTaskResult.RESULT_START:
									// Status 1 makes getView show the progress bar for this row.
									chatFile.setDownloadStatus(1);
									mAdapter.notifyDataSetChanged();
									//更新UI，显示进度
									break;
								case IMFileTaskResult.RESULT_PROGRESS:
									long finishLegth = result.getFinishedLength();
									long allLength = result.getCountLength();
									// Finished and total lengths go to the file, and getView reads
									// the bar value back through getProgress.
									chatFile.setProgress(finishLegth, allLength);
									chatFile.setDownloadStatus(1);
									mAdapter.notifyDataSetChanged();
									//更新UI，显示进度
									break;
								case IMFileTaskResult.RESULT_SUCCESS:
									chatFile.setDownloadStatus(2);
									mAdapter.notifyDataSetChanged();
									//下载完成，打开文件
									IMFileManager.openFile(ChatClubFilesActivity.this, fileLocalPath);
									// After the file is opened, the service is called with this
									// club, the session and the file id.
									mService.getClubFile(mClubId, IMSessionManager.getIMUid(ChatClubFilesActivity.this), IMSessionManager
											.getIMSession(ChatClubFilesActivity.this), chatFile.getFileId());
									
									break;
								case IMFileTaskResult.RESULT_ERROR:
									// Status 3 hides both the progress bar and the downloaded tag
									// in getView.
									chatFile.setDownloadStatus(3);
									mAdapter.notifyDataSetChanged();
									break;
							}
						}
					},ChatClubFilesActivity.this);
				}
				
				
			}
		});
	}

	/**
	 * On connect it takes the service from the binder, registers the club-files callback and a
	 * connection listener, then queries the file list if the connection is already up and
	 * authenticated.
	 */
	ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			IMService.IMBinder binder = (IMService.IMBinder) service;
			mService = binder.getService();
			// Each callback method only forwards to a *UI method, which posts its work with
			// runOnUiThread before touching views or lists.
			IMService.SendPacketCallback callback = new IMService.SendPacketCallback() {
				
				@Override
				public void chatFilesArrive(List<ChatFile> chatFiles) {
					chatFilesArrivedUI(chatFiles);
				}

				@Override
				public void chatFileSendStatusChange(
						final ChatFile chatFile) {
					chatFileStatusChangeUI(chatFile);
				}
				@Override
				public void deleteClubFileRet(final ChatFile chatFile,final boolean isSuccess,final String resultinfo) {
					deleteClubFileRetUI(chatFile,isSuccess,resultinfo);
				}
			};
			// 只接收本群的文件回调
			callback.setCommid(mClubId);
			// This callback is removed again in unBindIMService, before the unbind.
			mService.setClubFilesCallback(callback);
			mService.setConnectListener(new IMConnectListener(){
				
				@Override
				public void onDisConnection() {
				}

				@Override
				public void onConnection() {
					// The list is queried again on each connection the service reports, so it
					// refreshes after a reconnect.
					String uid = IMSessionManager.getIMUid(ChatClubFilesActivity.this);
	    			String sessionId = IMSessionManager.getIMSession(ChatClubFilesActivity.this);
	    			mService.queryChatFile(mClubId, uid, sessionId);
				}
				
			});
			
			// Both checks must pass; if not, the query waits for onConnection above.
			if(mService.isConnect()&&mService.isAuthenticated()){
				String uid = IMSessionManager.getIMUid(ChatClubFilesActivity.this);
    			String sessionId = IMSessionManager.getIMSession(ChatClubFilesActivity.this);
				mService.queryChatFile(mClubId, uid, sessionId);
			}
			
		}
		@Override
		public void onServiceDisconnected(ComponentName name) { }
	};

	/**
	 * 更新界面文件列表
	 * 
	 * @param list
	 */
	private void chatFilesArrivedUI(final List<ChatFile> list) {
		// Replaces the whole list; resetData marks files that already exist locally, and the sort
		// happens in the adapter's own notifyDataSetChanged.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mAdapter == null) {
					mAdapter = new ChatClubFileAdapter(list);
					mListView.setAdapter(mAdapter);
				} else {
					mAdapter.resetData(list);
				}
			}
		});
	}
	
	/**
	 * 更新界面追加一个文件状态发生改变
	 * 
	 * @param chatFile
	 */
	private void chatFileStatusChangeUI(final ChatFile chatFile) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//发送成功
				if (chatFile.getStatus().getDes() == ChatMessage.Status.SUCCESS.getDes()) {
					sendList.remove(chatFile);
					//将发送的文件追加入List
					mAdapter.addData(chatFile);
				}
			}
		});
	}
	
	private void deleteClubFileRetUI(final ChatFile chatFile,final boolean isSuccess,final String  resultinfo) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// On success the matching entry leaves the adapter; on failure the service's
				// resultinfo is shown in a toast.
				if (isSuccess) {
					mAdapter.removeData(chatFile);
				} else {
					//删除失败
					Toast.makeText(ChatClubFilesActivity.this, "删除失败："+resultinfo, Toast.LENGTH_SHORT)
					.show();
				}
			}
		});
	}
	
	/**
	 * 将文件添加到发送List
	 * 
	 * @param chatFile
	 */
	private void addSendFile(final ChatFile chatFile) {
		// Posting keeps every change to sendList on the main thread, even when uploadFile calls
		// this from its worker thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sendList.add(chatFile);
			}
		});
	}
	
	private static String localFileName(ChatFile chatFile) {
		// File.getName keeps only the part after the last separator, so fileUid "u1" with fileName
		// "a/b.pdf" gives "u1a/b.pdf", then "b.pdf".
		String name = new File(chatFile.getFileUid() + chatFile.getFileName()).getName();
		// A bare "." or ".." would name a directory, so each dot becomes an underscore: "." gives
		// "_" and ".." gives "__".
		if (".".equals(name) || "..".equals(name)) {
			name = name.replace('.', '_');
		}
		return name;
	}

	private void bindIMService() {
		Intent intent = new Intent(this, IMService.class);
		// BIND_AUTO_CREATE starts the service if it is not running.
		bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
	}

	private void unBindIMService() {
		// mService is still null if the activity pauses before onServiceConnected runs; the
		// callback removal is then skipped but the unbind still happens. The club files callback
		// is removed before unbinding so no results reach this paused screen.
		try{
		if (mService != null) {
			mService.removeClubFilesCallback();
		}
		// unbindService throws IllegalArgumentException when the connection is not bound; the
		// catch ignores that and any other exception.
		unbindService(mServiceConnection);
		} catch(Exception e){
			
		}
	}

	@Override
	protected void onPause() {
		// Unbinding before super.onPause removes the callback as the screen leaves the foreground.
		unBindIMService();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		

		super.onDestroy();
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 11 comes from selectFileFromSDcard and returns a Uri. Request 12 comes from
		// selectPicFromSDcard and returns a list of paths, which go straight to uploadFile without
		// sendFile's checks.
		if (requestCode == 11 && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			sendFile(uri);
		} else if (requestCode == 12 && resultCode == RESULT_OK) {
			ArrayList<String> selectedImagePaths = data.getStringArrayListExtra("com.ixmelor.smartfront.selectpic.SELECTEDIMAGEPATHS");
			for (String imagePath : selectedImagePaths) {
				uploadFile(imagePath);
			}
		}
	}
	/**
	 * 准备发送文件 异步
	 * 
	 * @param uri
	 */
	private void sendFile(Uri uri) {
		// Resolves the Uri to a path and stops with a toast when the path is empty, the file is
		// missing or it exceeds 20 * 1024 * 1024 = 20,971,520 bytes; a file of exactly that size
		// is accepted.
		String path = UriToPathUtils.getPath(this, uri);
		if (!StringUtils.hasText(path)) {
			Toast.makeText(getApplicationContext(), "文件不存在", Toast.LENGTH_SHORT).show();
			return;
		}
		File file = new File(path);
		if (file == null || !file.exists()) {
			Toast.makeText(getApplicationContext(), "文件不存在", Toast.LENGTH_SHORT).show();
			return;
		}

		long filelength = file.length(); // 取得文件大小
		if (filelength > 20 * 1024 * 1024) {
			Toast.makeText(getApplicationContext(), "文件不能大于20M", Toast.LENGTH_SHORT).show();
			return;
		}
		uploadFile(path);
	}

	private void uploadFile(final String path){
		// The work runs on a new thread: it reads the size, takes the name and makes a random UUID
		// fileUid, builds a ChatFile stamped with sender uid, name, display time and local path,
		// queues it in sendList and hands it to the service. Success comes back through
		// chatFileSendStatusChange.
		new Thread(new Runnable() {
			@Override
			public void run() {

		
				long filelength = FileUtils.sizeOf(new File(path)); 
		String fileSizeStr= Long.toString(filelength);
		// Takes the text after the last '/': "/sdcard/a.jpg" gives "a.jpg", and a path with no
		// slash gives lastIndexOf -1, so it starts at 0 and keeps the whole path.
		String fileName = path.substring(path.lastIndexOf("/") + 1);
		String fileUid = UUID.randomUUID().toString();

		// 设置发送文件列表
		ChatFile chatFile = ChatFile.createChatFile(fileName, fileSizeStr, fileUid);
		chatFile.setSendUid(IMSessionManager.getIMUid(ChatClubFilesActivity.this));
		chatFile.setSendName(IMSessionManager.getUserName(ChatClubFilesActivity.this));
		chatFile.setSnedDate(DateUtils.toDisplayDateTime(new Date()));
		// Keeping the local path lets setFileDownloaded mark the sent file as downloaded and lets
		// a tap open it directly.
		chatFile.setPath(path);
		//将文件添加到发送队列中
		addSendFile(chatFile);
		//上传群文件
		mService.uploadChatFile(mClubId, IMSessionManager.getIMUid(ChatClubFilesActivity.this),
    			IMSessionManager.getIMSession(ChatClubFilesActivity.this), chatFile);
			}
		}).start();
	}
	
	private void selectFileFromSDcard(){
		Intent newIntent = null;
		// Below API level 19 ACTION_GET_CONTENT is used, otherwise ACTION_OPEN_DOCUMENT; both
		// accept any MIME type and only openable items.
		if (Build.VERSION.SDK_INT < 19){
			newIntent = new Intent(Intent.ACTION_GET_CONTENT);
		}
		else{
			newIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		}
		newIntent.setType("*/*");
		newIntent.addCategory(Intent.CATEGORY_OPENABLE);
		ChatClubFilesActivity.this.startActivityForResult(newIntent, 11);
		
		LaunchProtectLockRunnable.setStartCountTime(false);
		
	}
	
	private void selectPicFromSDcard(){
		// 先判断是否有sdcard
				if (!FileUtils.isSdAvailable()) {
					Log.d("SD卡", "SD不可用");
					Toast.makeText(this, getString(R.string.sdcard_missed), Toast.LENGTH_SHORT).show();
				} else {
					// 跳转至多图选择器
					Intent intent = new Intent(this, SelectPicActivity.class);
					intent.putExtra("com.ixmelor.smartfront.selectpic.SELECTTYPE", 1);
					startActivityForResult(intent, 12);
				}
	}
	
	private void setMoreOptions() {
        // Built only on the first call. The popup width is half of mTitle's width at that moment,
        // so the title bar must already be laid out.
        if (mOptionsAdapter == null) {
            mOptionsAdapter = new OptionsAdapter();
            mOptionsPop = new PopupWindow(mTitle.getWidth() / 2, ViewGroup.LayoutParams.WRAP_CONTENT);

            ListView listView = new ListView(this);
            listView.setAdapter(mOptionsAdapter);
            

			listView.setBackgroundResource(R.drawable.topbar_bg1);
            
            mOptionsPop.setContentView(listView);
            mOptionsPop.setFocusable(true);
            // With focusable set and a background drawable, the popup can be dismissed by touching
            // outside it or by pressing back.
            mOptionsPop.setBackgroundDrawable(new ColorDrawable());
            mOptionsPop.update();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    mOptionsPop.dismiss();
                    // Positions follow the order of mOptions in OptionsAdapter: 0 picks images, 1
                    // picks a file.
                    switch(position) { 
                    case 0: 
                    	selectPicFromSDcard();
                    	break; 
                    case 1: 
                    	selectFileFromSDcard();
                    	break; 
                    } 
                }
            });
        }
    }

    private void showMoreOption() {
        setMoreOptions();
        // The x offset places the popup's right edge on the button's right edge: with a 1080 px
        // title and a 120 px button, the 540 px popup shifts by -540 + 120 = -420, so it ends at
        // left + 120.
        mOptionsPop.showAsDropDown(mMoreOptions, -mTitle.getWidth() / 2 + mMoreOptions.getWidth(), 0);
    }
    
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
			case R.id.ibtnback:
				finish();
				break;
			case R.id.addfile:
				showMoreOption();
				break;
		}
	}
	
	

	/**
     * 更多选项的数据适配器
     */
    class OptionsAdapter extends BaseAdapter {
        /**
         * Two fixed labels; their order is what the popup's click switch relies on.
         */
        private String[] mOptions = {"上传图片","上传文件"};

        @Override
        public int getCount() {
            return mOptions != null ? mOptions.length : 0;
        }

        @Override
        public String getItem(int position) {
            return mOptions[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The row layout's root must be a TextView, because the line below casts it.
                convertView = getLayoutInflater().inflate(R.layout.moreoptions_list_item, null);
            }
            ((TextView) convertView).setText(getItem(position));
            return convertView;
        }
    }
	

	
	
	/**
	 * Holds the club's file list by reference, so the list passed in is itself the one that gets
	 * sorted and changed. Every notifyDataSetChanged sorts it with ChatFile's natural order.
	 */
	class ChatClubFileAdapter extends BaseAdapter{
		
		private ChatDBHelper dbHelper=ChatDBHelper.getInstant(ChatClubFilesActivity.this);
		private List<ChatFile> chatFiles;

		public ChatClubFileAdapter(List<ChatFile> chatFiles) {
			super();
			this.chatFiles = chatFiles;
			// Marks local copies and sorts the initial list; a null or empty list is left as it
			// is.
			if(chatFiles!=null&&chatFiles.size()!=0){
				for(ChatFile chatFile:chatFiles){
					setFileDownloaded(chatFile);
				}
				Collections.sort(this.chatFiles);
			}
		}
		
		public void resetData(List<ChatFile> files){
			this.chatFiles = files;
			if(chatFiles!=null){
				for(ChatFile chatFile:chatFiles){
					setFileDownloaded(chatFile);
				}
			}
			notifyDataSetChanged();
		}
		
		/**
		 * A null list is created with the new file in it; otherwise the file goes to index 0, and
		 * the sort in notifyDataSetChanged may then move it.
		 */
		public void addData(ChatFile chatFile){
			if(chatFiles == null){
				chatFiles = new ArrayList<ChatFile>();
				chatFiles.add(chatFile);
			}else{
				chatFiles.add(0, chatFile);
			}
			setFileDownloaded(chatFile);
			notifyDataSetChanged();
		}
		
		public void removeData(ChatFile chatFile){
			if(chatFiles != null){
				chatFiles.remove(chatFile);
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Overriding this keeps the list sorted after every change, including the status and
		 * progress updates from the download listener.
		 */
		public void notifyDataSetChanged(){
			if(chatFiles!=null)
			Collections.sort(chatFiles);
			
			super.notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return chatFiles != null ? chatFiles.size() : 0;
		}

		@Override
		public ChatFile getItem(int position) {
			return chatFiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * When the file has no path, the one stored in the database for its file id is looked up
		 * and saved on it. A known path that exists marks status 2; with no path, the default IM
		 * file location under localFileName is checked instead. This only ever sets status 2 and
		 * never clears a status.
		 */
		private void setFileDownloaded(ChatFile chatFile){
			String remark = chatFile.getPath();
			if (!StringUtils.hasText(remark)) {
				remark = mDbHelper.getRemark(chatFile.getFileId());
				chatFile.setPath(remark);
			}
			if(StringUtils.hasText(remark)){
				File file = new File(remark);
				if(file.exists()){
					chatFile.setDownloadStatus(2);
				}
			}else{
				String fileName = localFileName(chatFile);
				final String fileLocalPath = IMFileManager.getIMFilePath(fileName);
				File file = new File(fileLocalPath);
				if(file.exists()){
					chatFile.setDownloadStatus(2);
				}
			}
			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_chat_sharingfiles, null);
				holder = buliderHolder(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ChatFile chatFile = getItem(position);
			String fileName = chatFile.getFileName();
			if (StringUtils.hasText(fileName)) {
				int category = IMFileManager.getFileCategory(fileName);

				holder.file_avatar.setImageResource(ChatEmHelper.getFileLook(category));
			}
			holder.fileName.setText(fileName);

			String snedDate = chatFile.getSnedDate();
			// Keeps only the text before the first space, so a date-time string shows just its
			// date part.
			if (StringUtils.hasText(snedDate) && snedDate.indexOf(" ") != -1) {
				snedDate = snedDate.substring(0, snedDate.indexOf(" "));
			}
			holder.sendtime.setText(snedDate);
			// A size that is not a number is shown as it is.
			String size = chatFile.getFileSize();
			try {
				// A numeric size such as "2048" is turned from bytes into display text by
				// FileUtils.FormetFileSize.
				size = FileUtils.FormetFileSize(Long.parseLong(size));
			} catch (NumberFormatException e) {
			}
			holder.fileSize.setText(size);
			String senderName = chatFile.getSendName();
			// An empty sender name is looked up from the database by uid and cached on the file;
			// if it is still empty, the raw uid is shown.
			if(!StringUtils.hasText(senderName)){
				senderName = dbHelper.getNameFromUid(chatFile.getSendUid());
				chatFile.setSendName(senderName);
			}
			if(StringUtils.hasText(senderName)){
				holder.comefrom.setText(senderName);
			}else{
				holder.comefrom.setText(chatFile.getSendUid());
			}
			// Only status 1 shows the bar, and only status 2 shows the downloaded tag.
			if(chatFile.getDownloadStatus() == 1){
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.progressBar.setProgress(chatFile.getProgress());
			}else{
				holder.progressBar.setVisibility(View.GONE);
			}
			if(chatFile.getDownloadStatus() == 2){
				holder.downloadTag.setVisibility(View.VISIBLE);
			}else{
				holder.downloadTag.setVisibility(View.GONE);
			}
			return convertView;
		}

		/**
		 * Stores the child view lookups in the row's tag, so getView reuses them when a row is
		 * recycled.
		 */
		private ViewHolder buliderHolder(View convertView) {
			ViewHolder holder = new ViewHolder();
			holder.file_avatar = (ImageView) convertView.findViewById(R.id.iv_filecategory);
			holder.fileName = (TextView) convertView.findViewById(R.id.fileName);
			holder.sendtime = (TextView) convertView.findViewById(R.id.fileMsgTime);
			holder.comefrom = (TextView) convertView.findViewById(R.id.fileComeFrom);
			holder.fileSize = (TextView) convertView.findViewById(R.id.filesize);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
			holder.downloadTag = (ImageView) convertView.findViewById(R.id.downloaded_tag);

			convertView.setTag(holder);
			return holder;

		}
	}
	
	/**
	 * Caches one row's child views.
	 */
	private class ViewHolder {
		ImageView file_avatar;
		TextView fileName;
		TextView sendtime;
		TextView comefrom;
		TextView fileSize;
		ProgressBar progressBar;
		ImageView downloadTag;
	}
	
}
