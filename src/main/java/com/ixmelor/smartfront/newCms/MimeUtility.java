package com.ixmelor.smartfront.newCms;

import android.webkit.MimeTypeMap;

/**
 * MIME type and file extension lookups, backed by the platform's MimeTypeMap.
 */
public class MimeUtility {

	/**
	 * "application/pdf" gives "pdf"; parameters such as "; charset=utf-8" are ignored. Null when
	 * the type is empty or unknown.
	 */
	public static String getExtensionByMimeType(String mimeType) {
		if (mimeType == null) {
			return null;
		}
		int index = mimeType.indexOf(';');
		if (index != -1) {
			mimeType = mimeType.substring(0, index);
		}
		mimeType = mimeType.trim().toLowerCase();
		if (mimeType.length() == 0) {
			return null;
		}
		return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
	}

	/**
	 * "report.PDF" gives "application/pdf". Null when the name has no known extension.
	 */
	public static String getMimeTypeByExtension(String fileName) {
		if (fileName == null) {
			return null;
		}
		int index = fileName.lastIndexOf('.');
		if (index == -1 || index == fileName.length() - 1) {
			return null;
		}
		String extension = fileName.substring(index + 1).toLowerCase();
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}
}
