package com.ixmelor.smartfront.newCms.datasService;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.HttpAgentHelper;
import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.daemon.AttachmentsDirectoryHelper;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.utils.FileUtils;
import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.newCms.DocumentDBQueryHelper;
import com.ixmelor.smartfront.newCms.entity.DocContent;
import com.ixmelor.smartfront.newCms.entity.DocDetail;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 文档详情与附件的下载服务。请求在后台线程执行，结果在主线程交给 TaskListener。
 * <p>
 * A detail is fetched from the paper's address with the logged-in client. The reply is JSON:
 * {"paperId","channelId","title","author","time","body":[item],"attachments":[item],
 * "inscribes":[item],"additions":[item]}, each item {"contentId","type","name","value",
 * "description"}; an attachment's or image's value is the file's address, absolute or relative to
 * the paper's. HTTP 404 means the document does not exist. The detail is stored (T_DOCDETAIL,
 * T_CONTENT) before it is delivered, so it can be shown offline later.
 * <p>
 * Attachments are saved under the directory of the meta given to the constructor, as
 * contentId + fileName inside the paper's folder.
 */
public class DetailsServiceHelper {
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
	private static final int BUFFER_SIZE = 8192;

	private LocalDataMeta mDataMeta;
	private TaskListener mListener;
	private Context mContext;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Papers whose results are still wanted. unListenerGetDetailsTask removes one, and any
	 * result of that paper arriving later is dropped.
	 */
	private final Set<String> mListenedPapers = new HashSet<String>();

	/**
	 * @param dataMeta
	 *            the attachments' directory key; may be null when only details are fetched
	 */
	public DetailsServiceHelper(LocalDataMeta dataMeta, TaskListener listener, Context context) {
		mDataMeta = dataMeta;
		mListener = listener;
		mContext = context;
	}

	public void postGetDetailsTask(final String paperId, final String paperUrl) {
		listen(paperId);
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				TaskResult result = new TaskResult(TaskResult.DETAILS_COMPLETE, paperId, null);
				try {
					result.setDocument(getDetails(paperId, paperUrl));
				} catch (Exception e) {
					e.printStackTrace();
					result = new TaskResult(TaskResult.DETAILS_ERROR, paperId, null).setE(e);
				}
				postResult(result);
			}
		});
	}

	/**
	 * Downloads url into the attachment file contentId + fileName of paperId. Reports progress
	 * (17), then 18 or 19.
	 */
	public void postGetAttchmentTask(final String paperId, final String contentId,
			final String fileName, final String url) {
		listen(paperId);
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				TaskResult result = new TaskResult(TaskResult.ATTACHMENT_COMPLETE, paperId,
						contentId);
				try {
					downloadAttachment(paperId, contentId, fileName, url);
				} catch (Exception e) {
					e.printStackTrace();
					result = new TaskResult(TaskResult.ATTACHMENT_ERROR, paperId, contentId)
							.setE(e);
				}
				postResult(result);
			}
		});
	}

	public void unListenerGetDetailsTask(String paperId) {
		synchronized (mListenedPapers) {
			mListenedPapers.remove(paperId);
		}
	}

	private void listen(String paperId) {
		synchronized (mListenedPapers) {
			mListenedPapers.add(paperId);
		}
	}

	private void postResult(final TaskResult result) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				boolean listened;
				synchronized (mListenedPapers) {
					listened = mListenedPapers.contains(result.getPaperId());
				}
				if (listened && mListener != null) {
					mListener.onRsult(result);
				}
			}
		});
	}

	private DocDetail getDetails(String paperId, String paperUrl) throws Exception {
		if (!StringUtils.hasText(paperUrl)) {
			throw new IllegalStateException("-1");
		}
		ContextLogonManager.get(mContext).keepAliveLogged();
		HttpClient httpClient = HttpAgentHelper.get(mContext).getHttpClient();
		HttpGet get = NetUtils.buildHttpGet(paperUrl);
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient, get);
		if (response.getStatusLine().getStatusCode() == 404) {
			EntityUtils.consume(response.getEntity());
			throw new IllegalStateException("-1");
		}
		NetUtils.dealHttpStatus(mContext, response);
		String text = EntityUtils.toString(response.getEntity(), "UTF-8");
		DocDetail docDetail = JSON.parseObject(text, DocDetail.class);
		if (docDetail == null) {
			throw new IllegalStateException("-1");
		}
		// Stored under the id the caller looks it up by.
		docDetail.paperId = paperId;
		resolveAddresses(paperUrl, docDetail.body);
		resolveAddresses(paperUrl, docDetail.attachments);

		DocumentDBQueryHelper queryHelper = new DocumentDBQueryHelper(AgentDataDbHelper.get(
				mContext).getWritableDatabase());
		queryHelper.saveDocument(docDetail);
		return docDetail;
	}

	/**
	 * Makes file addresses absolute; text items are left alone.
	 */
	private void resolveAddresses(String paperUrl, List<DocContent> contents) {
		if (contents == null) {
			return;
		}
		for (DocContent content : contents) {
			if (content.type != null && !content.type.startsWith("text")
					&& StringUtils.hasText(content.value)) {
				try {
					content.value = URI.create(paperUrl).resolve(content.value.trim()).toString();
				} catch (IllegalArgumentException e) {
					// Not an address: kept as it is.
				}
			}
		}
	}

	private void downloadAttachment(String paperId, String contentId, String fileName,
			String url) throws Exception {
		String attachName = (contentId == null ? "" : contentId) + fileName;
		AttachmentsDirectoryHelper dirHelper = AttachmentsDirectoryHelper.get(mContext, mDataMeta);
		File finishedFile = dirHelper.getAttachmentFile(paperId, attachName);
		File parent = finishedFile.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}

		HttpClient httpClient = HttpAgentHelper.get(mContext).getHttpClient();
		HttpGet get = NetUtils.buildHttpGet(url);
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient, get);
		NetUtils.dealHttpStatus(mContext, response);
		long totalLength = response.getEntity().getContentLength();

		// Written to a ".tmp" sibling first, so an interrupted transfer never sits at the final
		// name.
		File cachedFile = new File(finishedFile.getAbsolutePath() + ".tmp");
		InputStream ism = null;
		OutputStream osm = null;
		try {
			ism = response.getEntity().getContent();
			osm = new FileOutputStream(cachedFile);
			byte[] cache = new byte[BUFFER_SIZE];
			long readTotal = 0;
			long lastReported = 0;
			int readLength;
			while ((readLength = ism.read(cache)) > 0) {
				osm.write(cache, 0, readLength);
				readTotal += readLength;
				// About one progress event per 5% (or per 64 KB when the size is unknown).
				long step = totalLength > 0 ? Math.max(totalLength / 20, BUFFER_SIZE) : 65536;
				if (readTotal - lastReported >= step) {
					lastReported = readTotal;
					postResult(new TaskResult(TaskResult.ATTACHMENT_PROGRESS, paperId, contentId)
							.setProgress(readTotal, totalLength));
				}
			}
			osm.close();
			osm = null;
			if (finishedFile.exists()) {
				FileUtils.deleteQuietly(finishedFile);
			}
			FileUtils.moveFile(cachedFile, finishedFile);
		} catch (IOException e) {
			FileUtils.deleteQuietly(cachedFile);
			throw e;
		} finally {
			IOUtils.closeQuietly(ism);
			IOUtils.closeQuietly(osm);
		}
	}
}
