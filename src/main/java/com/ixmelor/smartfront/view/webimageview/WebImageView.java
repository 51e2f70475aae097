package com.ixmelor.smartfront.view.webimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.ImageView;

import com.ixmelor.android.agents.HttpAgentHelper;
import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.android.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * ImageView that loads its picture from a url in the background. Pictures are kept in memory and in
 * the cache folder, so a url is fetched once. The view remembers the last url it was given, so a
 * recycled list row never shows a picture that arrives late for an earlier row.
 */
public class WebImageView extends ImageView {
	private static final int MEMORY_CACHE_SIZE = 4 * 1024 * 1024;
	private static final LruCache<String, Bitmap> sMemoryCache = new LruCache<String, Bitmap>(
			MEMORY_CACHE_SIZE) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};
	private static final ExecutorService sLoader = Executors.newFixedThreadPool(3);
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	private String mUrl;

	public WebImageView(Context context) {
		super(context);
	}

	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows the picture at url, loading it first if needed. Until then the view shows nothing.
	 */
	public void setImageWithURL(Context context, final String url) {
		mUrl = url;
		if (!StringUtils.hasText(url)) {
			setImageDrawable(null);
			return;
		}
		Bitmap cached = sMemoryCache.get(url);
		if (cached != null) {
			setImageBitmap(cached);
			return;
		}
		setImageDrawable(null);
		final Context appContext = context.getApplicationContext();
		sLoader.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(appContext, url);
				if (bitmap == null) {
					return;
				}
				sMemoryCache.put(url, bitmap);
				sMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The row may show another url by now.
						if (url.equals(mUrl)) {
							setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private static Bitmap loadBitmap(Context context, String url) {
		File cacheFile = new File(new File(context.getCacheDir(), "webimage"),
				StringUtils.getMD5String(url));
		if (cacheFile.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
			if (bitmap != null) {
				return bitmap;
			}
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			HttpClient httpClient = HttpAgentHelper.get(context).getHttpClient();
			HttpGet get = NetUtils.buildHttpGet(url);
			HttpResponse response = NetUtils.executeRequest(context, httpClient, get);
			NetUtils.dealHttpStatus(context, response);
			in = response.getEntity().getContent();
			cacheFile.getParentFile().mkdirs();
			File tmpFile = new File(cacheFile.getAbsolutePath() + ".tmp");
			out = new FileOutputStream(tmpFile);
			IOUtils.copy(in, out);
			out.close();
			out = null;
			if (!tmpFile.renameTo(cacheFile)) {
				return null;
			}
			return BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}
}
