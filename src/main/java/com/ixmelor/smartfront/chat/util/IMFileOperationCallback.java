package com.ixmelor.smartfront.chat.util;

/**
 * Lifecycle callbacks for a file operation.
 */
public interface IMFileOperationCallback {
	void onPreExcute();
	void onProgress(int progress);
	void onSuccess(String message);
	void onError(String erroMsg);
}
