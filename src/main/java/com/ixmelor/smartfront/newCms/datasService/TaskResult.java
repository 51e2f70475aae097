package com.ixmelor.smartfront.newCms.datasService;

import com.ixmelor.smartfront.newCms.entity.DocDetail;

/**
 * Result of a DetailsServiceHelper task. Codes: 10 detail loaded (getDocument), 11 detail failed
 * (getE; message "-1" when the document does not exist), 17 attachment progress (getProgress of
 * getTotal bytes, total negative when unknown), 18 attachment downloaded, 19 attachment failed
 * (getE). Attachment results carry the paper id and the content id they were posted with.
 */
public class TaskResult {
	public static final int DETAILS_COMPLETE = 10;
	public static final int DETAILS_ERROR = 11;
	public static final int ATTACHMENT_PROGRESS = 17;
	public static final int ATTACHMENT_COMPLETE = 18;
	public static final int ATTACHMENT_ERROR = 19;

	private int resultCode;
	private String paperId;
	private String contentId;
	private DocDetail document;
	private Throwable e;
	private long progress;
	private long total;

	public TaskResult(int resultCode, String paperId, String contentId) {
		this.resultCode = resultCode;
		this.paperId = paperId;
		this.contentId = contentId;
	}

	public TaskResult setDocument(DocDetail document) {
		this.document = document;
		return this;
	}

	public TaskResult setE(Throwable e) {
		this.e = e;
		return this;
	}

	public TaskResult setProgress(long progress, long total) {
		this.progress = progress;
		this.total = total;
		return this;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getPaperId() {
		return paperId;
	}

	public String getContentId() {
		return contentId;
	}

	public DocDetail getDocument() {
		return document;
	}

	public Throwable getE() {
		return e;
	}

	public long getProgress() {
		return progress;
	}

	public long getTotal() {
		return total;
	}

	@Override
	public String toString() {
		return "TaskResult [resultCode=" + resultCode + ", paperId=" + paperId
				+ ", contentId=" + contentId + ", progress=" + progress + "/" + total
				+ ", e=" + e + "]";
	}
}
