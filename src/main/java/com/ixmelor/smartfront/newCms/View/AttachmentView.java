/*
 * Attachment row built in code. populate binds the paper id, content, folder helper and meta, and
 * sets the status from whether the file is already on disk. A click opens the file or starts
 * download, which creates a DetailsServiceHelper on first use and passes its progress, completion
 * and error results to onDownloadResult. The local name, getContentKey plus getFileName, is
 * package-private and shared with AttachmentImageView.
 */
package com.ixmelor.smartfront.newCms.View;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.daemon.AttachmentsDirectoryHelper;
import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.LaunchProtectLockRunnable;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.newCms.MimeUtility;
import com.ixmelor.smartfront.newCms.UnitUtils;
import com.ixmelor.smartfront.newCms.datasService.DetailsServiceHelper;
import com.ixmelor.smartfront.newCms.datasService.TaskListener;
import com.ixmelor.smartfront.newCms.datasService.TaskResult;
import com.ixmelor.smartfront.newCms.entity.DocContent;

import java.io.File;

/**
 * 文档附件条目（布局 attacment_view 的根，子视图自己生成）：显示附件名和下载状态。
 * 点击时已下载则用系统应用打开，否则从附件地址（DocContent.value）下载到附件目录并显示进度。
 */
public class AttachmentView extends LinearLayout implements View.OnClickListener {
	private ImageView mIcon;
	private TextView mName;
	private TextView mStatus;
	private ProgressBar mProgressBar;

	private String mPaperId;
	private DocContent mContent;
	private AttachmentsDirectoryHelper mDirHelper;
	private LocalDataMeta mDataMeta;
	private DetailsServiceHelper mServiceHelper;
	/**
	 * Set in download and cleared only on completion or error. While true, clicks are ignored.
	 */
	private boolean isDownloading = false;

	public AttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AttachmentView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * The row builds its own children: the file icon, then the name above the download state
	 * and a progress bar.
	 */
	private void init(Context context) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// The 36dp icon size is turned into pixels, and the text column is padded by a third of
		// it.
		int iconSize = UnitUtils.dip2Pix(36, getResources().getDisplayMetrics().density);
		mIcon = new ImageView(context);
		addView(mIcon, new LayoutParams(iconSize, iconSize));

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		texts.setPadding(iconSize / 3, 0, 0, 0);
		mName = new TextView(context);
		mName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		mName.setSingleLine(true);
		// A middle ellipsis keeps both the start of a long name and its extension visible.
		mName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		texts.addView(mName, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		mStatus = new TextView(context);
		mStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		texts.addView(mStatus, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		mProgressBar.setVisibility(View.GONE);
		texts.addView(mProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		// Zero width with weight 1 lets the text column take the width left after the icon.
		addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	/**
	 * The file is kept as contentId + name in the paper's folder of dirHelper; meta names that
	 * folder for the download.
	 */
	public void populate(String paperId, DocContent content,
			AttachmentsDirectoryHelper dirHelper, LocalDataMeta meta) {
		mPaperId = paperId;
		mContent = content;
		mDirHelper = dirHelper;
		mDataMeta = meta;
		mName.setText(getFileName(content));
		mProgressBar.setVisibility(View.GONE);
		// Both states use the same icon, and only the status text differs.
		if (isDownloaded()) {
			showState(R.drawable.doc_download_icon, "点击打开");
		} else {
			showState(R.drawable.doc_download_icon, "点击下载");
		}
		// The row becomes clickable only here, after the fields onClick needs are set.
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (isDownloading) {
			return;
		}
		if (isDownloaded()) {
			openFile();
		} else {
			download();
		}
	}

	/**
	 * The attachment's own name; a nameless one is named by its content id.
	 */
	static String getFileName(DocContent content) {
		String name = content.name;
		// The literal text "null" counts as no name. For example, a null name with contentId "a1"
		// gives "a1", and with both missing the name is "attachment".
		if (!StringUtils.hasText(name) || "null".equals(name)) {
			name = StringUtils.hasText(content.contentId) ? content.contentId : "attachment";
		}
		// A path in the name would leave the paper's folder.
		return name.replace('/', '_').replace('\\', '_');
	}

	static String getContentKey(DocContent content) {
		// A null id gives an empty key, so the stored name is then just the file name.
		return content.contentId == null ? "" : content.contentId;
	}

	private String getAttachName() {
		// For example, contentId "12" and name "a.pdf" give "12a.pdf".
		return getContentKey(mContent) + getFileName(mContent);
	}

	private boolean isDownloaded() {
		// Any exception from the folder helper counts as not downloaded.
		try {
			return mDirHelper.attachmentFileExisted(mPaperId, getAttachName());
		} catch (Exception e) {
			return false;
		}
	}

	private void showState(int iconRes, String status) {
		mIcon.setImageResource(iconRes);
		mStatus.setText(status);
	}

	private void download() {
		if (!StringUtils.hasText(mContent.value)) {
			showToast("附件地址不存在");
			return;
		}
		if (!NetUtils.isNetworkAlive(getContext())) {
			showToast("网络连接不可用，请尝试检查网络");
			return;
		}
		// One helper per row is reused for retries.
		if (mServiceHelper == null) {
			mServiceHelper = new DetailsServiceHelper(mDataMeta, new TaskListener() {
				@Override
				public void onRsult(TaskResult result) {
					onDownloadResult(result);
				}
			}, getContext());
		}
		isDownloading = true;
		mProgressBar.setVisibility(View.VISIBLE);
		// The bar spins until a progress result with a known total arrives.
		mProgressBar.setIndeterminate(true);
		showState(R.drawable.doc_download_icon, "正在下载...");
		mServiceHelper.postGetAttchmentTask(mPaperId, getContentKey(mContent),
				getFileName(mContent), mContent.value);
	}

	private void onDownloadResult(TaskResult result) {
		switch (result.getResultCode()) {
		case TaskResult.ATTACHMENT_PROGRESS:
			if (result.getTotal() > 0) {
				// Multiplying before dividing keeps whole-number progress from rounding down to 0.
				// For example, 300 of 1200 gives 25.
				int percent = (int) (result.getProgress() * 100 / result.getTotal());
				mProgressBar.setIndeterminate(false);
				mProgressBar.setMax(100);
				mProgressBar.setProgress(percent);
				mStatus.setText("正在下载 " + percent + "%");
			}
			break;
		case TaskResult.ATTACHMENT_COMPLETE:
			isDownloading = false;
			mProgressBar.setVisibility(View.GONE);
			showState(R.drawable.doc_download_icon, "点击打开");
			break;
		case TaskResult.ATTACHMENT_ERROR:
			isDownloading = false;
			mProgressBar.setVisibility(View.GONE);
			showState(R.drawable.doc_download_error, "下载失败，点击重试");
			showToast("附件下载错误：" + result.getE().getMessage());
			break;
		}
	}

	/**
	 * Opens with the attachment's MIME type, or the one its extension gives when the type is
	 * only a kind such as "application".
	 */
	private void openFile() {
		String type = mContent.type;
		if (type == null || !type.contains("/")) {
			type = MimeUtility.getMimeTypeByExtension(getFileName(mContent));
		}
		if (type == null) {
			type = "*/*";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The view's context may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			// If the file cannot be got, for example with no storage, the storage message is shown
			// and nothing opens.
			File file = mDirHelper.getAttachmentFile(mPaperId, getAttachName());
			intent.setDataAndType(Uri.fromFile(file), type);
		} catch (Exception e) {
			showToast(getContext().getString(R.string.sdcard_missed));
			return;
		}
		try {
			// When no installed app handles the type, the exception is caught and the type is
			// named in a toast.
			getContext().startActivity(intent);
			// 设置保护App启动计时标志位
			LaunchProtectLockRunnable.setStartCountTime(false);
		} catch (Exception e) {
			e.printStackTrace();
			showToast("不能打开" + type + "类型的文件");
		}
	}

	private void showToast(String msg) {
		Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
	}
}
