/*
 * Browses a remote disk through a bound IMService. Three fixed top folders are built locally.
 * Opening a folder pushes it onto mSelectedDirs and asks the service for the first page of its
 * entries. Those entries come back through a callback and are shown only if they belong to the
 * folder on top of that stack. A file entry is either returned to the caller as a pick result or
 * opened locally, downloading it first with progress kept on the DiskFile itself. In manage mode
 * the folder with real id "0" also allows uploads and swipe-to-delete; both go through
 * manageMyDisk, and their status callbacks add or remove rows.
 */
package com.ixmelor.smartfront.chat.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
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

import com.ixmelor.android.utils.FileUtils;
import com.ixmelor.android.utils.MathUtil;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.LaunchProtectLockRunnable;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.UriToPathUtils;
import com.ixmelor.smartfront.chat.service.IMService;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.smack.DiskFile;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.chat.util.ChatEmHelper;
import com.ixmelor.smartfront.chat.util.IMFileAsyncTask;
import com.ixmelor.smartfront.chat.util.IMFileManager;
import com.ixmelor.smartfront.chat.util.IMFileTaskListener;
import com.ixmelor.smartfront.chat.util.IMFileTaskResult;
import com.ixmelor.smartfront.chat.util.IMSessionManager;
import com.ixmelor.smartfront.selectpic.SelectPicActivity;
import com.ixmelor.smartfront.view.pullrefreshview.PullRefreshHeaderSwipeListView;
import com.ixmelor.smartfront.view.swipelistview.HeaderSwipeListView;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenu;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenuCreator;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenuItem;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenuListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class MyDiskActivity extends MySecurityInterceptActivity implements View.OnClickListener{
	/**
	 * Values of the OPEN_FROM extra: FROM_MANAGE allows browsing, upload and delete, while
	 * FROM_SENDMSG ends the activity with the picked file as its result.
	 */
	public static final int FROM_MANAGE = 1;
	public static final int FROM_SENDMSG = 2;
	public static final String OPEN_FROM = "open_from";
	/**
	 * Page size for queryPFile; mPageId is reset to 1 each time a folder is opened.
	 */
	private static final int PAGEMAX = 10;
	/**
	 * GETTYPE, ORDERTYPE and ORDERBY are passed unchanged to every queryPFile call.
	 */
	private static final String GETTYPE = "FILEPATH";
	private static final String ORDERTYPE = "DESC";
	private static final String ORDERBY = "UTIME";
	private IMService mService;
	private ChatDBHelper mDbHelper;
	private String mGetId;
	private OptionsAdapter mOptionsAdapter;
	private PopupWindow mOptionsPop;
	private int mPageId = 1;
	private SwipeMenuCreator creator;
	private PullRefreshHeaderSwipeListView mPullView;
	private View mMoreOptions;
	private HeaderSwipeListView mListView;
	private DirListAdapter mAdapter;
	/**
	 * Root entries; shown at start and again when Back empties the folder stack.
	 */
	private List<DiskFile> mTopDirs = new ArrayList<DiskFile>();
	/**
	 * Folder stack: the last entry is the open folder, and an empty list means the root is shown.
	 */
	private List<DiskFile> mSelectedDirs = new ArrayList<DiskFile>();
	private TextView mTitle;
	private int mOpenFrom = FROM_MANAGE;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_disk_activity);
		// Without the extra, as with handAction, the mode falls back to FROM_MANAGE.
		mOpenFrom = getIntent().getIntExtra(OPEN_FROM, FROM_MANAGE);
		mDbHelper = ChatDBHelper.getInstant(this);
		mPullView=(PullRefreshHeaderSwipeListView) findViewById(R.id.dir_list);
		mListView = mPullView.getRefreshableView();
		mTitle = (TextView) findViewById(R.id.title);
		mMoreOptions = findViewById(R.id.addfile);
		mMoreOptions.setOnClickListener(this);
		findViewById(R.id.ibtnback).setOnClickListener(this);
		
		// Top folders have upPath "-1" and realId "0", "1" or "2". The realId is sent as the
		// folder id in queryPFile and is later matched against the upPath of the returned entries.
		DiskFile myselfDisk = new DiskFile();
		myselfDisk.setFileName("我的文件夹");
		myselfDisk.setIsDir("Y");
		myselfDisk.setuTime("2015-12-09 12:20");
		myselfDisk.setUpPath("-1");
		myselfDisk.setRealId("0");
		
		DiskFile receiveDisk = new DiskFile();
		receiveDisk.setFileName("接收的文件");
		receiveDisk.setIsDir("Y");
		receiveDisk.setuTime("2015-12-08 17:20");
		receiveDisk.setUpPath("-1");
		receiveDisk.setRealId("1");
		
		DiskFile sendDisk = new DiskFile();
		sendDisk.setFileName("发送的文件");
		sendDisk.setIsDir("Y");
		sendDisk.setuTime("2015-12-07 14:20");
		sendDisk.setUpPath("-1");
		sendDisk.setRealId("2");
		
		mTopDirs.add(myselfDisk);
		mTopDirs.add(receiveDisk);
		mTopDirs.add(sendDisk);
		
		mAdapter = new DirListAdapter(mTopDirs);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final DiskFile diskFile = mAdapter.getItem(position);
				if("Y".equals(diskFile.getIsDir())){
					mTitle.setText(diskFile.getFileName());
					// Only folder "0" gets the add button and the delete swipe menu. In send-msg
					// mode creator is still null, so no menu appears even there.
					if("0".equals(diskFile.getRealId())){
			        	mMoreOptions.setVisibility(View.VISIBLE);
			        	mListView.setMenuCreator(creator);
			        } else {
			        	mMoreOptions.setVisibility(View.INVISIBLE);
			        	mListView.setMenuCreator(null);
			        }
					
					// Clearing the list before the query means the old folder's rows never show
					// while the reply is pending; the reply arrives later through
					// diskFilesArrived.
					mPageId = 1;
					mGetId = diskFile.getRealId();
					mSelectedDirs.add(diskFile);
					mAdapter.resetData(null);
					
					String uid = IMSessionManager.getIMUid(MyDiskActivity.this);
					String sessionId = IMSessionManager.getIMSession(MyDiskActivity.this);
					if (mService != null) {
						mService.queryPFile(sessionId, uid, GETTYPE, mGetId, mPageId, PAGEMAX, ORDERBY, ORDERTYPE);
					}
				}else{
					// The caller receives the file id, name and size as the extras uuid, filename
					// and filesize, with RESULT_OK.
					if(mOpenFrom == FROM_SENDMSG){
						String fileId = diskFile.getFileId();
						Intent data = new Intent();
						data.putExtra("uuid", fileId);
						data.putExtra("filename", diskFile.getFileName());
						data.putExtra("filesize", diskFile.getFileSize());
						MyDiskActivity.this.setResult(RESULT_OK, data);
						MyDiskActivity.this.finish();
					}else{
						final String fileName = localFileName(diskFile);
						final String fileLocalPath = IMFileManager.getIMFilePath(fileName);
						// download status 2: file is already on the device
						if(2 == diskFile.getDownloadStatus()){
							// The path field holds a stored local path (set by setFileDownloaded
							// or by an upload) and is preferred when that file exists; otherwise
							// the download cache path built from localFileName is opened.
							String remark = diskFile.getPath();
							if(StringUtils.hasText(remark) && new File(remark).exists()){
								IMFileManager.openFile(MyDiskActivity.this, remark);
							} else{
								IMFileManager.openFile(MyDiskActivity.this, fileLocalPath);
							}
						}else{
							// Any status other than 2 starts a download into the cache path, so a
							// failed download (status 3) can be retried by tapping again.
							String url = IMFileManager.getFileRemoteUrl(diskFile.getFileId());
							
							IMFileAsyncTask.postGetFileTask(fileName, url, new IMFileTaskListener() {
								
								@Override
								public void onRsult(IMFileTaskResult result) {
									int resultCode = result.getResultCode();
									// 17 start, 18 complete, 20 progress, 19 failed
									switch(resultCode){
										case IMFileTaskResult.RESULT_START:
											diskFile.setDownloadStatus(1);
											mAdapter.notifyDataSetChanged();
											break;
										case IMFileTaskResult.RESULT_SUCCESS:
											diskFile.setDownloadStatus(2);
											mAdapter.notifyDataSetChanged();
											IMFileManager.openFile(MyDiskActivity.this, fileLocalPath);
											break;
										case IMFileTaskResult.RESULT_PROGRESS:
											long finishLegth = result.getFinishedLength();
											long allLength = result.getCountLength();
											// The progress stored here is later read back by
											// getView through getProgress and fed to the row's
											// ProgressBar.
											diskFile.setProgress(finishLegth, allLength);
											diskFile.setDownloadStatus(1);
											mAdapter.notifyDataSetChanged();
											break;
										case IMFileTaskResult.RESULT_ERROR:
											diskFile.setDownloadStatus(3);
											mAdapter.notifyDataSetChanged();
											break;
										default:
											break;
									}
								}
							}, MyDiskActivity.this);
						}
					}
				}
			}
		});
		// Outside manage mode creator stays null and no menu click listener is set.
		if(mOpenFrom == FROM_MANAGE){
			setSwipeMenu();
		}
	}
	
	private void setSwipeMenu(){
        // Allows the menu creator to be swapped per folder with setMenuCreator, as done when
        // opening folders and on Back.
        mListView.setMenuChangeable(true);
        creator = new SwipeMenuCreator(){

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(MyDiskActivity.this);
				// Each row gets one delete item, 70dp wide after conversion to pixels.
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0x41, 0x75, 0x05)));
				// set item width
				deleteItem.setWidth(MathUtil.dip2px(MyDiskActivity.this, 70.0F));
				// set item title
				deleteItem.setTitleColor(Color.WHITE);
				deleteItem.setTitleSize(18);
				deleteItem.setTitle("删除");
				// add to menu
				menu.addMenuItem(deleteItem);
				
			}
        };
        
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

			@Override
			public void onMenuItemClick(int position, SwipeMenu menu,
					int index) {
				
				// The row is not removed here; it disappears only when the service reports success
				// for this DEL through diskFileSendStatusChanged.
				DiskFile diskFile = mAdapter.getItem(position);
				diskFile.setOpType("DEL");
				String uid = IMSessionManager.getIMUid(MyDiskActivity.this);
				String sessionId = IMSessionManager.getIMSession(MyDiskActivity.this);
				mService.manageMyDisk(uid, sessionId, diskFile);
			}
        });
	}
	
	@Override
	protected void onResume() {
		// The service is bound on every resume and the disk callback is registered again in
		// onServiceConnected, matching the unbind in onPause.
		bindIMService();
		super.onResume();
	}

	@Override
	protected void onPause() {
		 unBindIMService();
		super.onPause();
	}
	private void bindIMService(){
		Intent i = new Intent(this, IMService.class);
		bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	private void unBindIMService(){
		// If pause comes before the service has connected, mService is still null. The callback
		// is then not removed, but the binding is still released.
		try{
			if(mService != null){
				mService.removeDiskFilesCallback();
			}
			unbindService(mServiceConnection);
		}catch(Exception e){
			
		}
	}
	
	ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Both callbacks hand off to methods that switch to the UI thread before touching
			// views.
			mService = ((IMService.IMBinder) service).getService();
			IMService.SendPacketCallback callback = new IMService.SendPacketCallback(){

				@Override
				public void diskFilesArrived(List<DiskFile> diskFiles) {
					diskFilesArrivedUI(diskFiles);
				}

				@Override
				public void diskFileSendStatusChanged(DiskFile diskFile) {
					diskFileSendStatusChangedUI(diskFile);
				}
				
			};
			mService.setDiskFilesCallback(callback);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};
	
	/**
	 * Called from the service callback; all list changes are posted with runOnUiThread.
	 */
	public void diskFilesArrivedUI(final List<DiskFile> diskFiles){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// An empty reply leaves the list as it was, which after opening a folder is the
				// cleared, blank list.
				if(diskFiles == null || diskFiles.size() == 0){
					Toast.makeText(MyDiskActivity.this, "没有相关数据", Toast.LENGTH_SHORT).show();
				} else {
					int size = mSelectedDirs.size();
					// only show files belonging to the currently opened folder
					if(size == 0 || !diskFiles.get(0).getUpPath().equals(mSelectedDirs.get(size-1).getRealId())){
						return;
					}
					
					if(mAdapter == null){
						mAdapter = new DirListAdapter(diskFiles);
						mListView.setAdapter(mAdapter);
				    } else {
				    	mAdapter.resetData(diskFiles);
				    }
				}
				
			}
		});
		
	}
	
	private void diskFileSendStatusChangedUI(final DiskFile diskFile){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Only successful operations change the list; other statuses are ignored.
				if(diskFile.getStatus().getDes() == ChatMessage.Status.SUCCESS.getDes()){
					if("ADD".equals(diskFile.getOpType()) ){
						int size = mSelectedDirs.size();
						// Uploads are sent with upPath "0", so a new file appears only while
						// folder "0" is open.
						if(size > 0 && diskFile.getUpPath().equals(mSelectedDirs.get(size-1).getRealId())){
							mAdapter.addData(diskFile);
						}
					} else if("DEL".equals(diskFile.getOpType())){
						// Removal uses List.remove, so the match depends on DiskFile's equals.
						mAdapter.removeData(diskFile);
					}
				}
			}
		});
		
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 11 comes from the document picker and goes through sendFile's checks. Request 12
        // comes from SelectPicActivity, and each selected path is uploaded directly.
        if (requestCode == 11 && resultCode == RESULT_OK) {  
           Uri uri = data.getData();  
           sendFile(uri);
        } else if(requestCode == 12 && resultCode == RESULT_OK){
        	ArrayList<String> selectPaths = data.getStringArrayListExtra("com.ixmelor.smartfront.selectpic.SELECTEDIMAGEPATHS");
        	for(String path : selectPaths){
        		uploadFile(path);
        	}
        }
    }  

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the folder stack in mSelectedDirs, whose last entry is the open folder. It is
		// always popped. If entries remain, the new last one, the parent, is reopened at page 1. If
		// none remain, the three fixed top folders are shown again. Returning true keeps the
		// activity open; with an empty stack the key falls through and the activity closes.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			int size = mSelectedDirs.size();
			if(size != 0){
				mSelectedDirs.remove(size-1);
				size = mSelectedDirs.size();
				if(size != 0){
					DiskFile diskFile = mSelectedDirs.get(size-1);
					if("0".equals(diskFile.getRealId())){
			        	mMoreOptions.setVisibility(View.VISIBLE);
			        	mListView.setMenuCreator(creator);
			        } else {
			        	mMoreOptions.setVisibility(View.INVISIBLE);
			        	mListView.setMenuCreator(null);
			        }
					mTitle.setText(diskFile.getFileName());
					mPageId = 1;
					mGetId = diskFile.getRealId();
					mAdapter.resetData(null);
					String uid = IMSessionManager.getIMUid(MyDiskActivity.this);
					String sessionId = IMSessionManager.getIMSession(MyDiskActivity.this);
					if (mService != null) {
						mService.queryPFile(sessionId, uid, GETTYPE, mGetId, mPageId, PAGEMAX, ORDERBY, ORDERTYPE);
					}
				} else {
					mMoreOptions.setVisibility(View.INVISIBLE);
					mListView.setMenuCreator(null);
					// Handing mTopDirs back to the adapter runs setFileDownloaded on it again and
					// sorts it in place.
					mAdapter.resetData(mTopDirs);
					mTitle.setText("文件助手");
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Holds the given list itself rather than a copy; resetData sorts that list in place by
	 * DiskFile's natural order.
	 */
	class DirListAdapter extends BaseAdapter implements HeaderSwipeListView.HeaderAdapter{
		private List<DiskFile> diskFiles;
		public DirListAdapter(List<DiskFile> diskFiles) {
			this.diskFiles = diskFiles;
			if(diskFiles != null){
				for(DiskFile diskFile : diskFiles){
					setFileDownloaded(diskFile);
				}
				Collections.sort(this.diskFiles);
			}
			Collections.sort(this.diskFiles);
		}
		public void resetData(List<DiskFile> diskFiles){
			this.diskFiles = diskFiles;
			if(diskFiles != null){
				for(DiskFile diskFile : diskFiles){
					setFileDownloaded(diskFile);
				}
				Collections.sort(this.diskFiles);
			}
			notifyDataSetChanged();
		}
		/**
		 * New entries go to the top without re-sorting; on a null list a fresh list is created.
		 */
		public void addData(DiskFile diskFile){
			setFileDownloaded(diskFile);
			if(diskFiles == null){
				diskFiles = new ArrayList<DiskFile>();
				diskFiles.add(diskFile);
			} else {
				diskFiles.add(0, diskFile);
			}
			notifyDataSetChanged();
		}
		public void removeData(DiskFile diskFile){
			if(diskFiles != null){
				diskFiles.remove(diskFile);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null list yields zero rows, which is the blank state while a folder query is
			// pending.
			return diskFiles != null ? diskFiles.size() : 0;
		}

		@Override
		public DiskFile getItem(int index) {
			return diskFiles.get(index);
		}

		@Override
		public long getItemId(int index) {
			return 0;
		}
		
		@Override
		public int getViewTypeCount(){
			// View type 0 is used for folders and 1 for files, so recycled rows always have the
			// matching layout and holder fields.
			return 2;
		}
		@Override
		public int getItemViewType(int position){
			return "Y".equals(getItem(position).getIsDir()) ? 0 : 1;
		}
		/**
		 * Sets status 2 when a local copy exists. The stored path is used first, else the database
		 * remark for the realId, which is then saved into path. If a remark exists but its file is
		 * gone, the status is left as it was. The cache path from localFileName is checked only
		 * when no remark exists.
		 */
		private void setFileDownloaded(DiskFile diskFile){
			String remark = diskFile.getPath();
			if(!StringUtils.hasText(remark)){
				remark = mDbHelper.getRemark(diskFile.getRealId());
				diskFile.setPath(remark);
			}
			if(StringUtils.hasText(remark)){
				File file = new File(remark);
				if(file.exists()){
					diskFile.setDownloadStatus(2);
				}
			} else {
				String fileName = localFileName(diskFile);
				String fileLocalPath = IMFileManager.getIMFilePath(fileName);
				File file = new File(fileLocalPath);
				if(file.exists()){
					diskFile.setDownloadStatus(2);
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null) {
				// File rows also look up size, time, icon, tag and progress views; folder rows use
				// only the name view.
				if(getItemViewType(position) == 1){
					convertView = getLayoutInflater().inflate(R.layout.disk_file_list_item, null);
					holder = new ViewHolder(convertView);
					holder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
					holder.updateTime = (TextView) convertView.findViewById(R.id.update_time);
					holder.filecategory = (ImageView) convertView.findViewById(R.id.iv_filecategory);
					holder.downloadTag = (ImageView) convertView.findViewById(R.id.downloaded_tag);
					holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
				} else {
					convertView = getLayoutInflater().inflate(R.layout.disk_dir_list_item, null);
					holder = new ViewHolder(convertView);
				}
				holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
			} else {
				// The holder was attached as the view's tag in the ViewHolder constructor.
				holder = (ViewHolder) convertView.getTag();
			}
			DiskFile diskFile = getItem(position);
			String fileName = diskFile.getFileName();
			// Only file rows have the extra holder fields, so this block must stay limited to view
			// type 1.
			if(getItemViewType(position) == 1){
				holder.fileSize.setVisibility(View.VISIBLE);
				// A size that is not a number is shown as it is.
				String size = diskFile.getFileSize();
				// For example "2048" is formatted by FileUtils, while a value like "abc" is shown
				// unchanged.
				try {
					size = FileUtils.FormetFileSize(Long.parseLong(size));
				} catch (NumberFormatException e) {
				}
				holder.fileSize.setText(size);
				if(StringUtils.hasText(fileName)){
				    int category = IMFileManager.getFileCategory(fileName);
				    holder.filecategory.setImageResource(ChatEmHelper.getFileLook(category));
				}
				if(diskFile.getDownloadStatus() == 1){
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.progressBar.setProgress(diskFile.getProgress());
				} else {
					holder.progressBar.setVisibility(View.GONE);
				}
				if(diskFile.getDownloadStatus() == 2){
					holder.downloadTag.setVisibility(View.VISIBLE);
				} else {
					holder.downloadTag.setVisibility(View.GONE);
				}
				holder.updateTime.setText(diskFile.getuTime());
			}
			holder.fileName.setText(fileName);
			return convertView;
		}

		@Override
		public int getHeaderState(int position, int scrollY) {
			return 0;
		}

		@Override
		public void configureHeader(View header, int position, int scrollY) {
			
		}
	}
	
	class ViewHolder{
		TextView fileName;
		TextView fileSize;
		TextView updateTime;
		ImageView filecategory;
		ImageView downloadTag;
		ProgressBar progressBar;
		public ViewHolder(View convertView){
			// Storing itself as the tag is what lets getView reuse a holder from convertView.
			convertView.setTag(this);
		}
	}
	/**
	 * Intent factories for the two modes; handAction starts the activity without the extra, which
	 * means manage mode.
	 */
	public static Intent handActionForManageFile(Context context) {
		Intent intent = new Intent(context, MyDiskActivity.class);
		intent.putExtra(MyDiskActivity.OPEN_FROM, FROM_MANAGE);
		return intent;
	}

	
	public static Intent handActionForSendMsg(Context context) {
		Intent intent = new Intent(context, MyDiskActivity.class);
		intent.putExtra(MyDiskActivity.OPEN_FROM, FROM_SENDMSG);
		return intent;
	}

	/**
	 * Rejects a Uri that does not resolve to a path, a missing file, or a file over 20 MB
	 * (1024*1024*20 = 20971520 bytes). Pictures arriving through request 12 skip this size check.
	 */
	private void sendFile(Uri uri) {
		String filePath = UriToPathUtils.getPath(this, uri);
		if(!StringUtils.hasText(filePath)){
			Toast.makeText(getApplicationContext(), "文件不存在", Toast.LENGTH_SHORT).show();
			return;
		}
		File file = new File(filePath);  
		if(file == null || !file.exists()) {  
			Toast.makeText(getApplicationContext(), "文件不存在", Toast.LENGTH_SHORT).show();
			return; 
		}  
		if (file.length() > (1024*1024*20)){ 
			Toast.makeText(getApplicationContext(), "文件不能大于20M", Toast.LENGTH_SHORT).show();
			return;
		} else {
			uploadFile(filePath);
	    }
	}
	
	/**
	 * Runs on a new thread. It builds an ADD entry for folder "0" with a random UUID as fileId and
	 * an empty realId. The local path is stored in path, so setFileDownloaded later marks the
	 * entry as on the device.
	 */
	private void uploadFile(final String path){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				long fileSize = FileUtils.sizeOf(new File(path));
    			String fileSizeStr = Long.toString(fileSize);
    			// The name is the text after the last '/', e.g. "/sdcard/a/b.txt" gives "b.txt".
    			String fileName = path.substring(path.lastIndexOf("/") + 1);
    			String uuid = UUID.randomUUID().toString();
    			DiskFile diskFile = new DiskFile();
    			diskFile.setUpPath("0");
    			diskFile.setFileName(fileName);
    			diskFile.setFileId(uuid);
    			diskFile.setFileSize(fileSizeStr);
    			diskFile.setPath(path);
    			diskFile.setIsDir("N");
    			diskFile.setOpType("ADD");
    			diskFile.setRealId("");
    			String uid = IMSessionManager.getIMUid(MyDiskActivity.this);
    			String sessionId = IMSessionManager.getIMSession(MyDiskActivity.this);
    			mService.manageMyDisk(uid, sessionId, diskFile);
			}
		}).start();
	    }
	public static void handAction(Context context){
		Intent intent = new Intent(context, MyDiskActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * The same name is used as the download target and for the existence check. For example,
	 * fileId "abc" with name "x/y.txt" gives "abcx_y.txt", so a slash in the name cannot create
	 * subfolders.
	 */
	private static String localFileName(DiskFile diskFile){
		String name = diskFile.getFileId() + diskFile.getFileName();
		return name.replace('/', '_').replace('\\', '_');
	}
	
	private void selectFileFromSDcard() {
		Intent intent;
		// Below API 19 the generic content picker is used, otherwise the document picker; either
		// result returns as request 11.
		if (Build.VERSION.SDK_INT < 19) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("*/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
	    } else {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.setType("*/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
	    }
	    startActivityForResult(intent, 11);
	    LaunchProtectLockRunnable.setStartCountTime(false);
	}   
	
	private void selectPicFromSDcard() {
	    // The picture picker is opened only when external storage is available; otherwise a toast
	    // is shown.
	    if(FileUtils.isSdAvailable()){
	    	Intent intent = new Intent(this, SelectPicActivity.class);
	    	intent.putExtra("com.ixmelor.smartfront.selectpic.SELECTTYPE", 1);
	    	startActivityForResult(intent, 12);
	    }else {
	    	Log.d("SD卡", "SD不可用");
	    	Toast.makeText(this, getString(R.string.sdcard_missed), Toast.LENGTH_SHORT).show();
	    }
	}
	private void setMoreOptions() {
		// The popup is built once on first use; its width is half the title width measured at that
		// moment.
		if(mOptionsAdapter == null){
			mOptionsAdapter = new OptionsAdapter();
			mOptionsPop = new PopupWindow(mTitle.getWidth()/2, ViewGroup.LayoutParams.WRAP_CONTENT);
			ListView lv = new ListView(this);
			lv.setAdapter(mOptionsAdapter);
			lv.setBackgroundResource(R.drawable.topbar_bg1);
			mOptionsPop.setContentView(lv);
			mOptionsPop.setFocusable(true);
			mOptionsPop.setBackgroundDrawable(new ColorDrawable());
			mOptionsPop.update();
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					mOptionsPop.dismiss();
					// Positions follow the order of mOptions in OptionsAdapter: 0 uploads
					// pictures, 1 uploads files.
					if(position == 0){
						selectPicFromSDcard();
					} else if(position == 1){
						selectFileFromSDcard();   
					}
				}
			});
		}
	}
	private void showMoreOption(){
		setMoreOptions();
		// The offset lines the popup's right edge up with the button's right edge. With a title
		// 600px wide and a button 80px wide, the popup is 300px wide and is shifted by -220.
		mOptionsPop.showAsDropDown(mMoreOptions, (-mTitle.getWidth()/2 + mMoreOptions.getWidth()), 0);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
			case R.id.ibtnback:
				finish();
				break;
			case R.id.addfile:
				showMoreOption();
				break;
		}
	}
	
	class OptionsAdapter extends BaseAdapter{
		/**
		 * Changing this order also changes which picker each row starts in setMoreOptions.
		 */
		private String[] mOptions = {"上传图片","上传文件"};
		@Override
		public int getCount() {
			return mOptions != null ? mOptions.length : 0;
		}

		@Override
		public String getItem(int index) {
			return mOptions[index];
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.moreoptions_list_item, null);
			}
			((TextView)convertView).setText(getItem(position));
			return convertView;
		}
	}
}
