/*
 * Declares how clients start attachment downloads for a catalog, subscribe to their results and
 * stop either. Each operation has a listener form and a Handler form. The listen and post calls
 * that take an AttachmentDownloadListener or a DataDaemonTaskListener return a Handler; the ones
 * that take a Handler return nothing. Adding arguments narrows the scope from the whole catalog to
 * one data item, then to one named attachment.
 */
package com.ixmelor.android.daemon;

import android.os.Handler;

import com.ixmelor.android.agents.LocalDataMeta;

/**
 * Posting, listening to and cancelling attachment downloads. A data id "__any_data_id__" or an
 * attachment "__any_data_atts__" stands for any.
 */
public interface AttachDownloadProvider {

	/**
	 * 监听附件下载任务，结果回调到监听器中
	 */
	public Handler listenAttachmentDownloadTask(LocalDataMeta archive, AttachmentDownloadListener listener);

	/**
	 * Narrows the listening to one data item of the catalog.
	 */
	public Handler listenAttachmentDownloadTask(LocalDataMeta archive, String dataId,
			AttachmentDownloadListener listener);

	/**
	 * Narrows it further to one attachment of that item, by name.
	 */
	public Handler listenAttachmentDownloadTask(LocalDataMeta archive, String dataId, String attName,
			AttachmentDownloadListener listener);

	/**
	 * Same scopes as above, but results arrive as DataDaemonTaskResult objects instead of the
	 * per-stage attachment callbacks.
	 */
	public Handler listenAttachmentDownloadTask(LocalDataMeta archive, DataDaemonTaskListener listener);

	public Handler listenAttachmentDownloadTask(LocalDataMeta archive, String dataId,
			DataDaemonTaskListener listener);

	public Handler listenAttachmentDownloadTask(LocalDataMeta archive, String dataId, String attName,
			DataDaemonTaskListener listener);

	/**
	 * 监听附件下载任务，结果发送到Handler中
	 */
	public void listenAttachmentDownloadTask(LocalDataMeta archive, Handler handler);

	public void listenAttachmentDownloadTask(LocalDataMeta archive, String dataId, Handler handler);

	public void listenAttachmentDownloadTask(LocalDataMeta archive, String dataId, String attName,
			Handler handler);

	/**
	 * 发起附件下载任务
	 */
	public Handler postAttachmentDownloadTask(LocalDataMeta archive, String dataId, String attName,
			DataDaemonTaskListener listener);

	public Handler postAttachmentDownloadTask(LocalDataMeta archive, String dataId, String attName,
			AttachmentDownloadListener listener);

	/**
	 * Starts the download without any listener or Handler argument.
	 */
	public void postAttachmentDownloadTask(LocalDataMeta archive, String dataId, String attName);

	public void postAttachmentDownloadTask(LocalDataMeta archive, String dataId, String attName, Handler handler);

	/**
	 * 取消附件下载任务；带Handler时仅取消该Handler的监听
	 */
	public void cancelAttachmentDownloadTask(LocalDataMeta archive);

	/**
	 * Cancels by scope: the whole catalog, one data item, or one attachment of it.
	 */
	public void cancelAttachmentDownloadTask(LocalDataMeta archive, String dataId);

	public void cancelAttachmentDownloadTask(LocalDataMeta archive, String dataId, String attachName);

	public void cancelAttachmentDownloadTask(LocalDataMeta archive, String dataId, Handler handler);

	public void cancelAttachmentDownloadTask(LocalDataMeta archive, Handler handler);

	public void cancelAttachmentDownloadTask(LocalDataMeta archive, String dataId, String attachName,
			Handler handler);

}
