/*
 * Downloads one avatar image off the UI thread and saves it under picName in the custom avatar
 * directory. It also saves a grayscale copy under the offline file name from AvatarHelper. Results
 * reach the IMFileOperationCallback on the UI thread: onPreExcute before the work, then onSuccess
 * if a bitmap came back or onError with the exception's message.
 */
package com.ixmelor.smartfront.chat.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.ixmelor.smartfront.chat.smack.MyChatException;

public class IMAvatarDownloaderTask extends
		AsyncTask<Void, Void, Bitmap> {
	private final String TAG = "IMAvatarDownloaderTask:";
	private String url;
	private String picName;
	private Context context;
	private IMFileOperationCallback callback;
	private Exception error;
	public IMAvatarDownloaderTask(Context context,String url, String picName) {
		super();
		this.url = url;
		this.picName = picName;
		this.context  = context;
	}

	/**
	 * Must be called before execute, as onPreExecute and onPostExecute call the callback without a
	 * null check.
	 */
	public void setOperationListener(IMFileOperationCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		callback.onPreExcute();
	}
  
	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap bm = null;
		try {
			bm = ChatPicHelper.getPicFromNet(url, picName, context);
			// A null download becomes an exception so it takes the same error path as a thrown
			// one.
			if (bm == null) {
				throw new MyChatException("下载头像失败");
			} else {
				Log.d(TAG, "IM自定义头像图片成功");
				ChatPicHelper.saveFile(bm, picName, AvatarHelper.BASEPATH_CUSTOMEAVATAR);
				Bitmap graybm = AvatarHelper.toGrayscale(bm);
				if (graybm != null) {
					ChatPicHelper.saveFile(graybm, AvatarHelper.getOfflineAvatarfileName(picName), AvatarHelper.BASEPATH_CUSTOMEAVATAR);
				}
				
			}
		} catch (Exception e) {
			// The error is reported to onError from onPostExecute on the UI thread, and no bitmap
			// is returned, so onSuccess does not follow.
			error = e;
			bm = null;
			Log.d(TAG,"IM下载头像失败");
		}

		return bm;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		if (result != null) {
			callback.onSuccess("下载完成");
		} else if (error != null) {
			callback.onError(error.getMessage());
		}
	}
}
