package com.ixmelor.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap decoding, rotation, compression and release.
 */
public abstract class BitmapUtil {

	/**
	 * Longest side, in pixels, of a compressed picture.
	 */
	public static final int COMPRESS_MAX_SIDE = 1280;

	/**
	 * JPEG quality of a compressed picture.
	 */
	public static final int COMPRESS_QUALITY = 80;

	/**
	 * The largest power of two that keeps both sides of the decoded image at least as large as
	 * the requested width and height.
	 */
	public static int caculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * A sample size that keeps the decoded image within maxNumOfPixels pixels and its shorter
	 * side near minSideLength (-1 leaves either bound out). Powers of two up to 8, then multiples
	 * of 8.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength,
			int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128
				: (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		if (upperBound < lowerBound) {
			return lowerBound;
		}
		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	/**
	 * The rotation, in degrees, that the Exif orientation of the picture asks for: 0, 90, 180 or
	 * 270.
	 */
	public static int readPictureDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			LogUtils.error("Cannot read the Exif of " + path, e);
			return 0;
		}
	}

	/**
	 * The bitmap turned clockwise by the given degrees. The source is recycled when a new bitmap
	 * was made.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		if (bitmap == null || degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}

	/**
	 * Writes the picture at srcPath as a JPEG of at most {@link #COMPRESS_MAX_SIDE} pixels a side,
	 * upright, into dstDir/dstName (the directory is created when missing).
	 * 
	 * @return true when the file was written
	 */
	public static boolean compressImage(String srcPath, String dstDir, String dstName) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return false;
		}
		int sampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / sampleSize > COMPRESS_MAX_SIDE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		if (bitmap == null) {
			return false;
		}
		bitmap = rotateBitmap(bitmap, readPictureDegree(srcPath));
		File dir = new File(dstDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(dir, dstName));
			return bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, out);
		} catch (IOException e) {
			LogUtils.error("Cannot compress " + srcPath, e);
			return false;
		} finally {
			bitmap.recycle();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					LogUtils.error("Cannot close " + dstName, e);
				}
			}
		}
	}

	/**
	 * Detaches the drawables of the view and of all its descendants, and empties its view groups,
	 * so that nothing keeps the destroyed views alive.
	 */
	public static void unbindDrawables(View view) {
		unbindDrawables(view, false);
	}

	/**
	 * As {@link #unbindDrawables(View)}, recycling the bitmaps of the drawables too.
	 */
	public static void unbindDrawablesWithRecycle(View view) {
		unbindDrawables(view, true);
	}

	/**
	 * Detaches the drawables of this view only.
	 */
	public static void unbindDrawablesSelf(View view) {
		unbindDrawable(view, false);
	}

	private static void unbindDrawables(View view, boolean recycle) {
		if (view == null) {
			return;
		}
		unbindDrawable(view, recycle);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i), recycle);
			}
			if (!(view instanceof AdapterView)) {
				group.removeAllViews();
			}
		}
	}

	/**
	 * Clears the callbacks of the background and image drawables. Before recycling, the drawables
	 * are also taken off the view, which must not draw a recycled bitmap.
	 */
	private static void unbindDrawable(View view, boolean recycle) {
		if (view == null) {
			return;
		}
		Drawable background = view.getBackground();
		if (background != null) {
			background.setCallback(null);
			if (recycle) {
				view.setBackgroundDrawable(null);
				recycle(background);
			}
		}
		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			Drawable drawable = imageView.getDrawable();
			if (drawable != null) {
				drawable.setCallback(null);
				if (recycle) {
					imageView.setImageDrawable(null);
					recycle(drawable);
				}
			}
		}
	}

	private static void recycle(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}

}
