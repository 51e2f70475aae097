/*
 * Subclass of the shared image view whose populate works out the local file name exactly as
 * AttachmentView does. It shows what is on disk and downloads through DetailsServiceHelper only
 * when the file is missing. Each outcome goes to the superclass's populateView: null to show the
 * file or its placeholder, an exception to show the failure.
 */
package com.ixmelor.smartfront.newCms.View;

import android.content.Context;
import android.util.AttributeSet;

import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.daemon.AttachmentsDirectoryHelper;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.newCms.datasService.DetailsServiceHelper;
import com.ixmelor.smartfront.newCms.datasService.TaskListener;
import com.ixmelor.smartfront.newCms.datasService.TaskResult;
import com.ixmelor.smartfront.newCms.entity.DocContent;

/**
 * 文档正文中的图片（布局 attachment_imageview 的根）：图片未下载时先从 DocContent.value 下载，
 * 下载完成后显示，点击用系统应用查看。Showing, placeholders and opening are those of
 * view.AttachmentImageView.
 */
public class AttachmentImageView extends com.ixmelor.smartfront.view.AttachmentImageView {
	private DetailsServiceHelper mServiceHelper;

	public AttachmentImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AttachmentImageView(Context context) {
		super(context);
	}

	/**
	 * The file is kept as contentId + name in the paper's folder of dirHelper, like
	 * AttachmentView's.
	 */
	public void populate(final String paperId, DocContent content,
			final AttachmentsDirectoryHelper dirHelper, LocalDataMeta meta) {
		// The same key plus name as AttachmentView uses, so a file downloaded by either view is
		// found by both.
		final String attachName = AttachmentView.getContentKey(content)
				+ AttachmentView.getFileName(content);
		boolean existed = false;
		// A failure while checking the folder is treated as a missing file, which leads to a
		// download.
		try {
			existed = dirHelper.attachmentFileExisted(paperId, attachName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Without the file this shows the downloading placeholder.
		populateView(paperId, attachName, dirHelper, null);
		if (existed) {
			return;
		}
		if (!StringUtils.hasText(content.value)) {
			// Without a URL there is nothing to download, so the error state is shown at once.
			populateView(paperId, attachName, dirHelper, new IllegalStateException("-1"));
			return;
		}
		// The helper is kept in a field. Progress results are ignored, and only completion and
		// error change the view.
		mServiceHelper = new DetailsServiceHelper(meta, new TaskListener() {
			@Override
			public void onRsult(TaskResult result) {
				switch (result.getResultCode()) {
				case TaskResult.ATTACHMENT_COMPLETE:
					populateView(paperId, attachName, dirHelper, null);
					break;
				case TaskResult.ATTACHMENT_ERROR:
					populateView(paperId, attachName, dirHelper, result.getE());
					break;
				}
			}
		}, getContext());
		// Same key, name and URL arguments as AttachmentView.download passes.
		mServiceHelper.postGetAttchmentTask(paperId, AttachmentView.getContentKey(content),
				AttachmentView.getFileName(content), content.value);
	}
}
