/*
 * Lists a channel's documents page by page. loadDocuments(page) calls OAAsyncTask.PostGetQueryDoc,
 * and the listener hands the result to onDocumentsResult on the UI thread. There page 1 replaces
 * the adapter and later pages are appended. mPage, mHasMore and isLoading are shared between the
 * result handler and the footer row, which asks for the next page when tapped. A tapped document
 * opens DocumentDetailsActivity with the adapter's whole id and URL arrays and its index, so the
 * details screen can swipe through the list.
 */
package com.ixmelor.smartfront.newCms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.android.myentity.Channel;
import com.ixmelor.android.myentity.Document;
import com.ixmelor.android.utils.DateUtils;
import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.channel.view.ChannelTopBar;
import com.ixmelor.smartfront.deamon.OAAsyncTask;
import com.ixmelor.smartfront.deamon.OADeamonTaskListener;
import com.ixmelor.smartfront.deamon.OADeamonTaskResult;
import com.ixmelor.smartfront.newCms.adapter.NcmsDocListAdapter;
import com.ixmelor.smartfront.view.pullrefreshview.PullToRefreshBase;
import com.ixmelor.smartfront.view.pullrefreshview.PullToRefreshListView;

import java.util.Date;
import java.util.List;

/**
 * 频道文档列表：列出一个频道（Parcelable 放在 CHANNEL 下）的文档，最新的在前，每页 20 篇。
 * 下拉刷新重新加载第一页，列表底部加载下一页；顶栏右侧按钮进入频道内查询，点击文档打开详情。
 * The documents come from the document search service of the channel's fidList with an empty
 * query.
 */
public class NewCmsDocActivity extends MySecurityInterceptActivity implements
		ChannelTopBar.TopBarListener {
	/**
	 * Extra key of the channel, for this screen and NcmsQueryActivity alike.
	 */
	public static final String CHANNEL = "CHANNEL";
	/**
	 * A page with fewer rows than this ends the list.
	 */
	private static final int PAGESIZE = 20;

	private Channel mChannel;
	private String mChannelType;

	private PullToRefreshListView mPullView;
	private ListView mListView;
	private View mProgressContainer;
	private TextView mNoDocHint;
	private View mFooterView;
	private NcmsDocListAdapter mAdapter;
	/**
	 * The page asked for next. Set to 2 after the first page, advanced after every further one.
	 */
	private int mPage = 1;
	private boolean mHasMore = false;
	/**
	 * Set in loadDocuments and cleared in onDocumentsResult. While true, footer taps start no
	 * second request.
	 */
	private boolean isLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ncms_doc_activity);

		mChannel = getIntent().getParcelableExtra(CHANNEL);
		// A missing channel finishes the screen before any view is looked up or request sent.
		if (mChannel == null) {
			Toast.makeText(this, "频道不存在", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// A channel with no type label is treated as "other" in the adapter and the details pages.
		mChannelType = mChannel.getTypeLable() != null ? mChannel.getTypeLable() : "other";

		ChannelTopBar topBar = (ChannelTopBar) findViewById(R.id.ncmsDocTopBat);
		topBar.setPageTitle(mChannel.getName());
		topBar.setPageHelpVisible(View.VISIBLE);
		((TextView) findViewById(R.id.page_help)).setText("搜索");
		topBar.setTopBarListener(this);

		mProgressContainer = findViewById(R.id.ncms_progressbar_container);
		mNoDocHint = (TextView) findViewById(R.id.ncms_noDochint_txt);
		mPullView = (PullToRefreshListView) findViewById(R.id.ncms_doc_pullview);
		mPullView.setPullRefreshEnabled(true);
		// Pull-up loading is off, so later pages load only through the footer row.
		mPullView.setPullLoadEnabled(false);
		mPullView.setLastUpdatedLabel("");
		mListView = mPullView.getRefreshableView();
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// The footer is inflated once and reused. It joins the list only when the first page
		// arrives.
		mFooterView = getLayoutInflater().inflate(R.layout.listview_footer_view, mListView,
				false);

		mPullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// On success, page 1 replaces the adapter and resets mPage to 2.
				loadDocuments(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer is a list row, so its clicks arrive here too. It loads mPage only
				// when more pages exist and no request is pending.
				if (view == mFooterView) {
					if (mHasMore && !isLoading) {
						loadDocuments(mPage);
					}
					return;
				}
				// The position also counts any header views of the list, so they are subtracted to
				// index the adapter.
				int index = position - mListView.getHeaderViewsCount();
				if (mAdapter == null || index < 0 || index >= mAdapter.getCount()) {
					return;
				}
				Intent intent = new Intent(NewCmsDocActivity.this, DocumentDetailsActivity.class);
				// Both whole arrays are sent, so the details screen opens on the tapped document
				// and can reach the rest.
				intent.putExtra(DocumentDetailsActivity.IDS, mAdapter.getPaperIds());
				intent.putExtra(DocumentDetailsActivity.URLS, mAdapter.getUrls());
				intent.putExtra(DocumentDetailsActivity.POSITION, index);
				intent.putExtra(DocumentDetailsActivity.CHANNELNAME, mChannel.getName());
				intent.putExtra(DocumentDetailsActivity.CHANNELTYPE, mChannelType);
				intent.putExtra(DocumentDetailsActivity.OWNERAPP, mChannel.getOwnerApp());
				startActivity(intent);
			}
		});

		mProgressContainer.setVisibility(View.VISIBLE);
		loadDocuments(1);
	}

	@Override
	public void onPageBackClick() {
		finish();
	}

	/**
	 * The top bar's right button searches in this channel.
	 */
	@Override
	public void onPageHelpClick() {
		Intent intent = new Intent(this, NcmsQueryActivity.class);
		intent.putExtra(CHANNEL, mChannel);
		startActivity(intent);
	}

	private void loadDocuments(final int page) {
		// When offline, the spinner and pull state are ended and no request is sent.
		if (!NetUtils.isNetworkAlive(this)) {
			mProgressContainer.setVisibility(View.GONE);
			mPullView.onPullDownRefreshComplete();
			Toast.makeText(this, "网络连接不可用，请尝试检查网络", Toast.LENGTH_SHORT).show();
			return;
		}
		isLoading = true;
		setFooter(true, "正在加载...");
		// The page number is sent as a string. The last argument is the empty query.
		OAAsyncTask.PostGetQueryDoc(this, "0", mChannel.getFidList(), String.valueOf(page), "",
				new OADeamonTaskListener() {
					@Override
					public void onResult(final OADeamonTaskResult result) {
						// Results for a finishing activity are dropped. runOnUiThread makes sure
						// the views are touched on the UI thread whichever thread calls the
						// listener.
						if (!isFinishing()) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onDocumentsResult(page, result);
								}
							});
						}
					}
				});
	}

	@SuppressWarnings("unchecked")
	private void onDocumentsResult(int page, OADeamonTaskResult result) {
		isLoading = false;
		mProgressContainer.setVisibility(View.GONE);
		mPullView.onPullDownRefreshComplete();
		switch (result.getResultCode()) {
		case OADeamonTaskResult.TaskComplete: {
			List<Document> docs = (List<Document>) result.getResult();
			if (page == 1) {
				mAdapter = new NcmsDocListAdapter(this, docs, mChannelType);
				// Removing the footer first keeps a second refresh from adding it twice. It is
				// added before setAdapter, as older platform versions require.
				mListView.removeFooterView(mFooterView);
				mListView.addFooterView(mFooterView);
				mListView.setAdapter(mAdapter);
				mPullView.setLastUpdatedLabel(DateUtils.rebuildTime(new Date()));
			} else {
				// Only later pages reach here, and they come from footer taps, which exist only
				// after page 1 has built mAdapter.
				mAdapter.addAll(docs);
				mAdapter.notifyDataSetChanged();
			}
			int size = docs == null ? 0 : docs.size();
			// For example, 20 docs on page 3 set mHasMore true and mPage to 4. 7 docs end the
			// list. Null docs count as 0.
			mHasMore = size >= PAGESIZE;
			mPage = page + 1;
			setFooter(false, mHasMore ? "加载更多" : "没有更多了");
			mNoDocHint.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
			break;
		}
		case OADeamonTaskResult.TaskError:
			// On failure mPage and mHasMore are left as they were, so a footer tap retries the
			// same page.
			setFooter(false, mHasMore ? "加载更多" : "");
			Throwable e = result.getE();
			Toast.makeText(this, "获取文档失败 " + (e != null ? e.getMessage() : ""),
					Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	private void setFooter(boolean loading, String text) {
		ProgressBar progressBar = (ProgressBar) mFooterView.findViewById(R.id.footer_list_progress);
		TextView textView = (TextView) mFooterView.findViewById(R.id.footer__text);
		progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		textView.setText(text);
	}
}
