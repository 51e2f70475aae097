package com.ixmelor.android.daemon;

/**
 * Receives the stages of an attachment download.
 */
public interface AttachmentDownloadListener {

	/**
	 * 附件开始下载
	 */
	public void onStartDownloadAttachment(String dataId, String attachmentName, long targetLength);

	/**
	 * 附件下载发生错误
	 */
	public void onErrorAttachmentDownload(String dataId, String attachmentName, Throwable e);

	/**
	 * 附件下载完成
	 */
	public void onCompleteAttachmentDownload(String dataId, String attachmentName, long finishedLength);

	/**
	 * 附件下载被取消
	 */
	public void onCancelAttachmentDownload(String dataId, String attachmentName, long finishedLength);

}
