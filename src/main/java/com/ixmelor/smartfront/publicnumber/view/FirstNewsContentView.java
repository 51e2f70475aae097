/*
 * Shows a headline card: a full-size, centre-cropped picture with a fallback drawable until a
 * bitmap arrives, and a single-line white title on a translucent strip along the bottom.
 * setContent sets the title, makes the card open the content URL in WebActivity when one has text,
 * and requests the picture at 640 by 320. The static loadImage, also called by ForwardNewsView and
 * NewsContentView, derives the file name from the MD5 of pic_url. A bitmap found in the in-memory
 * ImageCache is shown at once, and a file already on disk is decoded by LoadLocalBigImgTask.
 * Otherwise IMPicDownloadTask fetches the file, and its success callback decodes, shows and caches
 * the bitmap.
 */
package com.ixmelor.smartfront.publicnumber.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.ixmelor.android.utils.MathUtil;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.WebActivity;
import com.ixmelor.smartfront.chat.smack.Content;
import com.ixmelor.smartfront.chat.util.ChatPicHelper;
import com.ixmelor.smartfront.chat.util.IMFileOperationCallback;
import com.ixmelor.smartfront.chat.util.IMPicDownloadTask;
import com.ixmelor.smartfront.chat.util.ImageCache;
import com.ixmelor.smartfront.chat.util.LoadLocalBigImgTask;

public class FirstNewsContentView extends FrameLayout {
	
	private TextView newsTitleView;
	private ImageView newsImage;

	public FirstNewsContentView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public FirstNewsContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public FirstNewsContentView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {

		newsImage = new ImageView(context);
		LayoutParams imageParams = new LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		// The image is added before the title, so the FrameLayout draws the title on top of it.
		addView(newsImage, imageParams);

		newsImage.setImageResource(R.drawable.pic_recevie_fail);
		newsImage.setScaleType(ScaleType.CENTER_CROP);

		newsTitleView = new TextView(context);
		LayoutParams titleViewParams = new LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// BOTTOM gravity pins the title strip to the lower edge of the picture.
		titleViewParams.gravity = Gravity.BOTTOM;
		newsTitleView.setBackgroundResource(R.color.thirty_transparent_black);
		newsTitleView.setGravity(Gravity.CENTER_VERTICAL);
		int padding8 = MathUtil.dip2px(context, 8);
		newsTitleView.setPadding(padding8, padding8, padding8, padding8);
		newsTitleView.setTextColor(Color.WHITE);
		newsTitleView.setSingleLine(true);
		addView(newsTitleView, titleViewParams);

		setPadding(padding8, padding8, padding8, padding8);
		setBackgroundResource(R.drawable.newsview_bg);
		// The card is clickable from the start, even when setContent attaches no listener because
		// the URL is empty.
		setClickable(true);
	}

	public void setContent(final Content content) {
		newsTitleView.setText(content.title);
		final String url = content.url;
		// When the URL has no text, no click listener is attached.
		if (StringUtils.hasText(url)) {
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					WebActivity.handAction(getContext(), url, WebActivity.FROM_URL);
				}
			});
		}
		loadImage(content, newsImage, 640, 320, getContext());
	}

	/**
	 * Requires a non-null content. When pic_url has no text nothing happens, and the ImageView
	 * keeps whatever it already shows. width and height are the decode size passed to the loading
	 * and decoding helpers.
	 */
	public static void loadImage(final Content content, final ImageView imageView, 
			final int width, final int height, final Context context) {
		if (StringUtils.hasText(content.pic_url)) {
			// Hashing the URL maps the same picture URL to the same file name, and the resulting
			// path doubles as the ImageCache key.
			String picName = StringUtils.getMD5String(content.pic_url);
			final String path = ChatPicHelper.getPicPath(picName);
			if (ChatPicHelper.isPicExists(picName)) {
				Bitmap bitmap = ImageCache.getInstance().get(path);
				if (bitmap == null) {
					LoadLocalBigImgTask task = new LoadLocalBigImgTask(context, path, 
							imageView, null, width, height);
					// Above API level 10, AsyncTask.execute runs tasks one at a time, so the
					// shared thread pool is used instead to let several pictures load in parallel.
					if (Build.VERSION.SDK_INT > 10) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						task.execute();
					}
				} else {
					// The cached bitmap goes through ChatPicHelper.changeLittlePicScaleB before
					// display, just as freshly downloaded bitmaps do below.
					imageView.setImageBitmap(ChatPicHelper.changeLittlePicScaleB(bitmap, context));
				}
			} else {
				IMPicDownloadTask task = new IMPicDownloadTask(context, content.pic_url, picName, false);
				IMFileOperationCallback callback = new IMFileOperationCallback() {
					
					@Override
					public void onSuccess(String resultMsg) {
						// Decodes from the path worked out before the download started. A null
						// result leaves the view and the cache unchanged.
						Bitmap bitmap = ChatPicHelper.decodeScaleImage(path, width, height);
						if (bitmap != null) {
							imageView.setImageBitmap(ChatPicHelper.changeLittlePicScaleB(bitmap, context));
							// The cache stores the decoded bitmap as is; the changeLittlePicScaleB
							// step is applied again on every cache hit.
							ImageCache.getInstance().put(path, bitmap);
						}
					}
					
					@Override
					public void onProgress(int progress) {
						
					}
					
					@Override
					public void onPreExcute() {
						
					}
					
					// Errors, progress and pre-execute events are ignored, so the fallback image
					// stays in place on failure.
					@Override
					public void onError(String errMsg) {
						
					}
				};
				task.setOperationListener(callback);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
}
