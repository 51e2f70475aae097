/*
 * Image picker that scans the device for JPEG and PNG images, shows them in a grid and returns the
 * chosen paths to its caller. getImages queries MediaStore on a worker thread, fills mAllImgPaths
 * and a per-folder map, then messages mHandler, which builds the grid adapter and the folder popup
 * on the main thread. The user can switch folders through the popup, confirm directly, or confirm
 * through ImagePreviewActivity, whose result is forwarded. Each confirming path ends in
 * setResultOk, which returns the list and finishes.
 */
package com.ixmelor.smartfront.selectpic;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.android.utils.BitmapUtil;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.util.IMConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectPicActivity extends MySecurityInterceptActivity implements ListImageDirPopupWindow.OnImageDirSelected{
	
	public static final String SELECTEDIMAGEPATHS = "com.ixmelor.smartfront.selectpic.SELECTEDIMAGEPATHS";
	public static final String SELECTTYPE = "com.ixmelor.smartfront.selectpic.SELECTTYPE";
	public static final int SELECT_TYPE_UPLOADFILE = 1; //上传文件，需要获取原图路径
	public static final int SELECT_TYPE_SENDPIC = 2; //发送图片，不需要原图路径
	/**
	 * The selection cap read by MyAdapter for both its limit and its toast; as a non-final static,
	 * a change applies to every picker opened later.
	 */
	public static  int MAX_NUMBER = 9; //最多可以选择图片数量
	
	private static final int REQUEST_CODE_PREVIEW = 1;
	/**
	 * Maps each folder path to its images in scan order; after the scan, "/All" maps to the full
	 * list.
	 */
	private Map<String,ArrayList<String>> mFloderMaps = new HashMap<String,ArrayList<String>>();
	/**
	 * Folder keys in first-seen order, with "/All" put at the front once the scan ends; this sets
	 * the order of the popup entries.
	 */
	private List<String> mImageFloders = new ArrayList<String>();
	private GridView mGirdView;
	private ArrayList<String> mAllImgPaths;
	private MyAdapter mAdapter;
	private ProgressDialog mProgressDialog;
	private TextView mChooseDir;
	private TextView mPreview;
	private Button mOkButton;
	private RelativeLayout mBottomLy;
	private ListImageDirPopupWindow mListImageDirPopupWindow;
	private Button mBackButton;
	private CheckBox mCheckBox;
	private int mSelectType = SelectPicActivity.SELECT_TYPE_SENDPIC;
	private int mScreenHeight;
	/**
	 * Runs on the main thread for any message the worker sends, whatever its what value. It
	 * dismisses the progress dialog before building the grid and the popup.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			mProgressDialog.dismiss();
			data2View();
			initListDirPopupWindw();
		}	
	};	
	
	private void data2View() {
		// An empty scan creates no adapter. The ok and preview controls, whose listeners use
		// mAdapter, then stay disabled as initEvent left them.
		if (mAllImgPaths == null || mAllImgPaths.size() == 0) {
			Toast.makeText(getApplicationContext(), "一张图片没扫描到", Toast.LENGTH_SHORT).show();
			return;
		}

		mAdapter = new MyAdapter(getApplicationContext(), mAllImgPaths, R.layout.select_pic_grid_item){
			@Override
			public void onSelectChange(int selectCount) {
				// Keeps the controls in step with the count. Zero disables both; three of nine,
				// for example, shows "发送(3/9)" and enables them.
				if(selectCount == 0){
					mOkButton.setEnabled(false);
					mOkButton.setText("发送");
					mPreview.setEnabled(false);
				}else{
					mOkButton.setText("发送("+selectCount+"/"+MAX_NUMBER+")");
					mOkButton.setEnabled(true);
					mPreview.setEnabled(true);
				}
				super.onSelectChange(selectCount);
			}		
		};
		
		mGirdView.setAdapter(mAdapter);
	}

	private void initListDirPopupWindw()	{
		// With no images, mListImageDirPopupWindow stays null, and the bottom bar's click checks
		// for that.
		if (mAllImgPaths == null || mAllImgPaths.size() == 0) {
			return ;
		}
		List<ImageFloder> floders = new ArrayList<ImageFloder>();
		for(String floderDir : mImageFloders){
			ArrayList<String> paths = mFloderMaps.get(floderDir);
			ImageFloder floder = new ImageFloder();
			floder.setDir(floderDir);
			// Each folder entry carries its image count and its first image, which is the newest
			// in that folder because the query sorts by modification date, newest first.
			int count = paths.size();
			floder.setCount(count);
			if(count > 0){
				floder.setFirstImagePath(paths.get(0));
			}		
			floders.add(floder);
		}

		// The popup spans the full width and 70% of the screen height, so a 1920 px tall screen
		// gives 1344 px.
		mListImageDirPopupWindow = new ListImageDirPopupWindow(WindowManager.LayoutParams.MATCH_PARENT, (int)(mScreenHeight*0.7), floders,
				LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_dir, null));

		mListImageDirPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
			@Override
			public void onDismiss() {
				// Restores full opacity after the 0.3 dimming applied when the popup opened.
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1.0f;
				getWindow().setAttributes(lp);
			}		
		});

		mListImageDirPopupWindow.setOnImageDirSelected(this);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_pic_activity);
		
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics); // 获取屏幕分辨率大小
		mScreenHeight = outMetrics.heightPixels;
		
		// Defaults to sending pictures when the caller supplies no type.
		mSelectType = this.getIntent().getIntExtra(SELECTTYPE, SELECT_TYPE_SENDPIC);
		// initView runs first because initEvent attaches listeners to the views it finds, and the
		// scan's completion fills mGirdView.
		initView();
		getImages();
		initEvent();
	}

	/**
	 * 利用ContentProvider在子线程中扫描手机中的图片
	 */
	private void getImages(){
		// Without mounted external storage no scan runs, no progress dialog appears and the grid
		// stays empty.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
			return;
		}

		mProgressDialog = ProgressDialog.show(this, null, "正在加载...");

		new Thread(new Runnable() {

			@Override
			public void run() {
				String firstImage = null;

				Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver mContentResolver = getContentResolver();

				// Selects only JPEG and PNG rows, newest first, so the "/All" list and every
				// folder list are in descending modification order.
				Cursor mCursor = mContentResolver.query(mImageUri,
						null,MediaStore.Images.Media.MIME_TYPE+ "=? or "+ MediaStore.Images.Media.MIME_TYPE + "=?",
						new String[] { "image/jpeg", "image/png" },MediaStore.Images.Media.DATE_MODIFIED+" desc");

				mAllImgPaths = new ArrayList<String>();
				while (mCursor.moveToNext()) {
					String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path,options);
					// A bounds-only decode skips any entry whose file does not report a positive
					// width and height, or whose decode was cancelled.
					if(options.outHeight<=0 ||options.outWidth<=0 || options.mCancel){
						continue;
					}
					mAllImgPaths.add(path);

					if(firstImage == null){
						firstImage = path;
					}
					// Only images that have a parent directory are grouped into a folder, but
					// every kept image is already in mAllImgPaths.
					File parentFile = new File(path).getParentFile();
					if (parentFile == null){
						continue;
					}
					String dirPath = parentFile.getAbsolutePath();

					if(mFloderMaps.containsKey(dirPath)){
						mFloderMaps.get(dirPath).add(path);
					}else{
						ArrayList<String> paths = new ArrayList<String>();
						mFloderMaps.put(dirPath,paths);
						paths.add(path);
						mImageFloders.add(dirPath);
					}		
				}

				// "/All" goes in at the front so the popup lists it first, and it maps to the same
				// list the grid starts with.
				mImageFloders.add(0, "/All");
				mFloderMaps.put("/All", mAllImgPaths);
				mCursor.close();
				// Passes control back to the main thread; mHandler does not check the what value.
				mHandler.sendEmptyMessage(0x110);
			}
		}).start();

	}

	private void initView() {
		mGirdView = (GridView) findViewById(R.id.id_gridView);
		mChooseDir = (TextView) findViewById(R.id.id_choose_dir);
		mPreview   = (TextView)findViewById(R.id.preview);
		mBottomLy = (RelativeLayout) findViewById(R.id.id_bottom_ly);
		mOkButton = (Button)findViewById(R.id.id_ok);
		mBackButton = (Button)findViewById(R.id.back);
		mCheckBox = (CheckBox)findViewById(R.id.origin_image);
	}

	private void initEvent() {	
		mBottomLy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListImageDirPopupWindow == null) {
					return;
				}
				// Opens the folder popup below the bottom bar and dims the window to 30% alpha
				// until the popup is dismissed.
				mListImageDirPopupWindow.setAnimationStyle(R.style.anim_popup_dir);
				mListImageDirPopupWindow.showAsDropDown(mBottomLy, 0, 0);		
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 0.3f;
				getWindow().setAttributes(lp);
			}
		});
		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> selectedImagePath = mAdapter.getSelectedImage();
				// Uploads return the original paths. Sends return the originals only when the
				// checkbox is ticked, and otherwise compressed copies, matching
				// ImagePreviewActivity's confirm logic.
				if(mSelectType == SelectPicActivity.SELECT_TYPE_UPLOADFILE){
					setResultOk(selectedImagePath);
				}else{
					if(mCheckBox.isChecked()){
						setResultOk(selectedImagePath);
					}else{
						ArrayList<String> compressImagePath = new ArrayList<String>();
						for(String resPath : selectedImagePath){
							String desPath = IMConstants.ALB_LOCALPIC_PATH;
							// Names follow the same pattern as in ImagePreviewActivity: the
							// current time plus the number of copies already made. Failed
							// compressions are left out of the result.
							String desFileName = "hxexport"+System.currentTimeMillis()+"_"+compressImagePath.size()+".jpg";
							boolean success = BitmapUtil.compressImage(resPath, desPath, desFileName);						
							if(success){
								compressImagePath.add(desPath+"/"+desFileName);
							}
						}
						setResultOk(compressImagePath);
					}
				}
			}
		
		});
		
		mPreview.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// The preview receives the current selection and the type, so it can offer the
				// same original-or-compressed choice and return the final list.
				ArrayList<String> selectedImagePath = mAdapter.getSelectedImage();
				Intent intent = new Intent(SelectPicActivity.this, ImagePreviewActivity.class);
				intent.putExtra(SelectPicActivity.SELECTEDIMAGEPATHS, selectedImagePath);
				intent.putExtra(SelectPicActivity.SELECTTYPE, mSelectType);
				startActivityForResult(intent, REQUEST_CODE_PREVIEW);
			}
		});
		// Both controls start disabled until onSelectChange reports a non-zero count.
		mOkButton.setEnabled(false);
		mPreview.setEnabled(false);
		
		mBackButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Paths from a confirmed preview, which may already be compressed, are passed straight
		// through and close this picker too. Leaving the preview with back keeps the picker open.
		if(requestCode == REQUEST_CODE_PREVIEW && resultCode == RESULT_OK){
			ArrayList<String> paths = data.getStringArrayListExtra(SelectPicActivity.SELECTEDIMAGEPATHS);
			setResultOk(paths);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void setResultOk(ArrayList<String> paths){
		Intent intent = new Intent();
		intent.putExtra(SelectPicActivity.SELECTEDIMAGEPATHS, paths);
		setResult(RESULT_OK, intent); 
		finish();
	}
	
	@Override
	public void selected(ImageFloder floder){
		 // Switches the grid to the chosen folder's list. The selection is kept by path in the
		 // same adapter, so it survives folder switches, and choosing "/All" restores the full
		 // list.
		 mAdapter.setData(mFloderMaps.get(floder.getDir()));
		 mAdapter.notifyDataSetChanged();
		 mChooseDir.setText(floder.getName());
		 mListImageDirPopupWindow.dismiss();
	}
}
