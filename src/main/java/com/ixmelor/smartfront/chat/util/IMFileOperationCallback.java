package com.ixmelor.smartfront.chat.util;

/**
 * Lifecycle callbacks for a file operation. IMAvatarDownloaderTask may call onError off the UI
 * thread.
 */
public interface IMFileOperationCallback {
	void onPreExcute();
	void onProgress(int progress);
	void onSuccess(String message);
	void onError(String erroMsg);
}
