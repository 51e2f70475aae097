package com.ixmelor.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * File helpers: commons-io's FileUtils plus the data directory of the application.
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

	/**
	 * Name of the data directory when no context is known yet.
	 */
	private static final String COMMONS_DATA_DIRECTORY = "mobdits";

	/**
	 * Suffix of the FileProvider authority (package name + suffix) that shares files with the
	 * viewer apps.
	 */
	public static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

	private static Context context;

	/**
	 * Given by the application as soon as it is attached, so that
	 * {@link #getCommonsDataDirectory()} can work without a context of its own.
	 */
	public static void setContext(Context ctx) {
		context = ctx;
	}

	/**
	 * The directory holding the application's files (IM pictures, downloads, attachments): the
	 * application's external files directory, or its internal files directory when no external
	 * storage is mounted. Created when missing; never null.
	 */
	public static File getCommonsDataDirectory() {
		File dir = null;
		if (context != null) {
			dir = context.getExternalFilesDir(null);
			if (dir == null) {
				dir = context.getFilesDir();
			}
		} else {
			dir = new File(Environment.getExternalStorageDirectory(), COMMONS_DATA_DIRECTORY);
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * True when files can be written under {@link #getCommonsDataDirectory()}.
	 */
	public static boolean isSdAvailable() {
		File dir = getCommonsDataDirectory();
		return dir.isDirectory() && dir.canWrite();
	}

	/**
	 * Opens the file with the app that views its MIME type (an APK starts the installer). From
	 * Android 7 the file is shared through the FileProvider {@code <package>.fileprovider}.
	 */
	public static void externLaunchFile(Context ctx, File file) {
		try {
			ctx.startActivity(getLaunchFileIntent(ctx, file));
		} catch (ActivityNotFoundException e) {
			LogUtils.error("No application opens " + file.getName(), e);
		}
	}

	/**
	 * The ACTION_VIEW intent that {@link #externLaunchFile(Context, File)} starts.
	 */
	public static Intent getLaunchFileIntent(Context ctx, File file) {
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + FILE_PROVIDER_SUFFIX, file);
		} else {
			uri = Uri.fromFile(file);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, getMimeType(file));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	private static String getMimeType(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
		if ("apk".equals(extension)) {
			return "application/vnd.android.package-archive";
		}
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return mimeType != null ? mimeType : "*/*";
	}

	/**
	 * A size for people: "512B", "1.50KB", "2.25MB", "1.00GB".
	 */
	public static String FormetFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024L * 1024) {
			return df.format(size / 1024d) + "KB";
		} else if (size < 1024L * 1024 * 1024) {
			return df.format(size / (1024d * 1024)) + "MB";
		}
		return df.format(size / (1024d * 1024 * 1024)) + "GB";
	}

}
