/*
 * Full-screen zoomable viewer for one chat picture. onCreate picks a source from the intent: a
 * local file at the "uri" extra is shown from ImageCache or decoded by LoadLocalBigImgTask.
 * Otherwise, when both "remotepath" and "picName" are given, downloadBigImage fetches it with
 * IMPicDownloadTask behind a progress dialog. Failing both, the "default_image" drawable is shown.
 * Tapping the photo or pressing back finishes the activity.
 */
package com.ixmelor.smartfront.chat.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.util.ChatPicHelper;
import com.ixmelor.smartfront.chat.util.IMFileOperationCallback;
import com.ixmelor.smartfront.chat.util.IMPicDownloadTask;
import com.ixmelor.smartfront.chat.util.ImageCache;
import com.ixmelor.smartfront.chat.util.LoadLocalBigImgTask;
import com.ixmelor.smartfront.chat.view.photoview.PhotoView;
import com.ixmelor.smartfront.chat.view.photoview.PhotoViewAttacher;
import com.ixmelor.smartfront.qrcodescan.CaptureActivity;

import java.io.File;

/**
 * 查看大图
 */
public class ShowBigImageActivity extends Activity {
    private static final String TAG = "ShowBigImageActivity";
    private ProgressDialog pd;
    private PhotoView image;
    private String localPath;
    private Bitmap bitmap;
    private boolean isDownloaded;
    private ProgressBar loadLocalPb;
	private String remotepath;
	private String picName;
	/**
	 * Fallback drawable for missing or failed images; onCreate replaces it with the
	 * "default_image" extra.
	 */
	private int default_res = R.drawable.pic_recevie_fail;
    private boolean deleteAfterDownload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showbigimage);
		image = (PhotoView) findViewById(R.id.image);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		loadLocalPb = (ProgressBar) findViewById(R.id.pb_load_local);
        default_res = getIntent().getIntExtra("default_image", R.drawable.pic_recevie_fail);
        // 看大图之后是否删除
        deleteAfterDownload = getIntent().getBooleanExtra("delete",false);

        // getExtras() is dereferenced directly, so the intent must carry extras.
        picName = getIntent().getExtras().getString("picName");
        Uri uri = getIntent().getParcelableExtra("uri");

        if (StringUtils.hasText(picName)) {
        	Log.d("即时通讯图片名称 ",picName);
		}
      
        if (uri != null && StringUtils.hasText(uri.toString())) {
        	Log.d("即时通讯图片url ",uri.toString());
		}
        
     // 远程地址，非必须
        remotepath = getIntent().getExtras().getString("remotepath");
        //  加密密匙
        getIntent().getExtras().getString("secret");
        
     // 判断本地路径存不存在
		if (uri != null && new File(uri.getPath()).exists()) {
		    System.err.println("showbigimage file exists. directly show it");
		    DisplayMetrics metrics = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(metrics);

		    // The cache is keyed by file path, the same kind of key downloadBigImage uses when it
		    // stores a decoded bitmap.
		    bitmap = ImageCache.getInstance().get(uri.getPath());

		    if (bitmap == null) {

                // On a cache miss the file is decoded off the UI thread within 640 by 960; the
                // task is given the view and progress bar to update itself.
                LoadLocalBigImgTask task = new LoadLocalBigImgTask(this, uri.getPath(), image, loadLocalPb, 640, 960);
                // executeOnExecutor exists only from API 11, so older devices fall back to
                // execute().
                if (Build.VERSION.SDK_INT > 10) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            }else {
                image.setImageBitmap(ChatPicHelper.changeLittlePicScaleB(bitmap,this));

            }
        }else if(remotepath!=null&&picName!=null){
                downloadBigImage();
        }
		else {
		    image.setImageResource(default_res);
        }

     // 点击屏幕finish自己
		image.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

			@Override
			public void onPhotoTap(View view, float x, float y) {
				// 执行finish这个activity
				finish();
			}
		});

	}

	private void setImageViewLongClickListener(String localPath){
        if(StringUtils.hasText(localPath)){
        	CaptureActivity.scanningImage(localPath);
        }
    }
	
	/**
     * 下载大图
     */
    private void downloadBigImage() {
        // Local destination derived from picName; onSuccess decodes from it and onError deletes
        // it.
        final String path = ChatPicHelper.getPicPath(picName);
        IMPicDownloadTask task = new IMPicDownloadTask(this, remotepath,picName, false);
        IMFileOperationCallback callback = new IMFileOperationCallback() {

            @Override
            public void onPreExcute() {
                // onError and onProgress use pd without a null check, so they rely on this
                // callback having run first.
                pd = new ProgressDialog(ShowBigImageActivity.this);
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.setCanceledOnTouchOutside(false);
                pd.setMessage("下载图片: 0%");
                pd.show();
            }

            @Override
            public void onSuccess(String resultMsg) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        int screenWidth = metrics.widthPixels;
                        int screenHeight = metrics.heightPixels;
                        // Decoded with the screen's pixel width and height as the bounds.
                        bitmap = ChatPicHelper.decodeScaleImage(path, screenWidth, screenHeight);
                        if (bitmap == null) {
                            image.setImageResource(default_res);
                        } else {
                            image.setImageBitmap(ChatPicHelper.changeLittlePicScaleB(bitmap,ShowBigImageActivity.this));
                            // Only a successful decode is cached, keyed by the download path, and
                            // only then is the picture marked as downloaded.
                            ImageCache.getInstance().put(path, bitmap);
                            isDownloaded = true;
                        }

                        if (pd != null) {
                            pd.dismiss();
                        }
                    }

                });

            }

            @Override
            public void onError(String errMsg) {
                Log.e("IM", "图片下载失败:" + errMsg);
                // Deletes whatever was written, so a failed download leaves no file at the path.
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pd.dismiss();
                        image.setImageResource(default_res);
                    }

                });

            }

            @Override
            public void onProgress(int progress) {
                // For a progress of 42 the dialog reads "下载图片: 42%".
                pd.setMessage("下载图片: " + String.valueOf(progress) + "%");

            }

        };

        task.setOperationListener(callback);
        // Runs on the thread pool, so it doesn't queue behind other AsyncTasks on the serial
        // executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	@Override
	public void onBackPressed() {
		finish();
	}
	
	
}
