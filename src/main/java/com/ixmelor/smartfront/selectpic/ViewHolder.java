package com.ixmelor.smartfront.selectpic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds one row of a CommonAdapter, stored as the row view's tag, with its child views looked up
 * once. setImageByUrl loads a scaled thumbnail of a local picture in the background and keeps it
 * in a memory cache shared by all rows.
 */
public class ViewHolder {
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2);
	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	/**
	 * An eighth of the heap, counted in kilobytes.
	 */
	private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount() / 1024;
		}
	};

	private final SparseArray<View> mViews = new SparseArray<View>();
	private final View mConvertView;
	/**
	 * Thumbnails are decoded to about a third of the screen width, the size of a grid cell.
	 */
	private final int mThumbnailSize;

	private ViewHolder(Context context, ViewGroup parent, int layoutId) {
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		mConvertView.setTag(this);
		mThumbnailSize = Math.max(context.getResources().getDisplayMetrics().widthPixels / 3, 1);
	}

	/**
	 * Reuses the holder of a recycled row, or inflates a new row.
	 */
	public static ViewHolder get(Context context, View convertView, ViewGroup parent,
			int layoutId) {
		if (convertView == null) {
			return new ViewHolder(context, parent, layoutId);
		}
		return (ViewHolder) convertView.getTag();
	}

	public View getConvertView() {
		return mConvertView;
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		return (T) view;
	}

	public ViewHolder setImageResource(int viewId, int drawableId) {
		ImageView view = getView(viewId);
		// A row reused for another picture must not receive the old picture's thumbnail.
		view.setTag(null);
		view.setImageResource(drawableId);
		return this;
	}

	/**
	 * Shows the thumbnail of the local file path; until it is decoded the view keeps what it
	 * shows. A view recycled for another path in the meantime is left alone.
	 */
	public ViewHolder setImageByUrl(int viewId, final String path) {
		final ImageView view = getView(viewId);
		view.setTag(path);
		if (path == null) {
			return this;
		}
		Bitmap cached = sCache.get(path);
		if (cached != null) {
			view.setImageBitmap(cached);
			return this;
		}
		final int size = mThumbnailSize;
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decodeThumbnail(path, size);
				if (bitmap == null) {
					return;
				}
				sCache.put(path, bitmap);
				sHandler.post(new Runnable() {
					@Override
					public void run() {
						if (path.equals(view.getTag())) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
		return this;
	}

	/**
	 * Decodes with the largest power-of-two sample size that keeps both sides at least size.
	 */
	private static Bitmap decodeThumbnail(String path, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= size
				&& options.outHeight / (sampleSize * 2) >= size) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		try {
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			sCache.evictAll();
			return null;
		}
	}
}
