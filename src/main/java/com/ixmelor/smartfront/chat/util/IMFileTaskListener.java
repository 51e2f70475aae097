/*
 * Receives each IMFileTaskResult a file task produces.
 */
package com.ixmelor.smartfront.chat.util;

public interface IMFileTaskListener {

	public abstract void onRsult(IMFileTaskResult result);
}
