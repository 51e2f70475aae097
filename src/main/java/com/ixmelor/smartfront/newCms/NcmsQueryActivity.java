/*
 * Searches documents inside the channel passed in by the launching intent, by title or by full
 * text, and pages through the results in a list. The search view, the search button and the Enter
 * key all start a search through getQueryTask, which requests page 1 and builds a new adapter.
 * Tapping the list footer calls footViewClickPost, which requests the next page and appends it to
 * that adapter. The two paths share page, searchQueryType, searchSeq, loadingMore and
 * footerViewClickable. A load-more can only follow a completed first-page search, because the item
 * listener that starts it is installed there.
 */
package com.ixmelor.smartfront.newCms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.android.myentity.Channel;
import com.ixmelor.android.myentity.Document;
import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.util.ChatSearchView;
import com.ixmelor.smartfront.deamon.OAAsyncTask;
import com.ixmelor.smartfront.deamon.OADeamonTaskListener;
import com.ixmelor.smartfront.deamon.OADeamonTaskResult;
import com.ixmelor.smartfront.newCms.adapter.NcmsDocListAdapter;

import java.util.List;

/**
 * 频道内文档查询界面，按标题或全文查询并分页加载结果
 */
public class NcmsQueryActivity extends MySecurityInterceptActivity implements View.OnClickListener {

	/**
	 * Extra keys for the detail screen, which receives the list's ids, the tapped position and the
	 * urls under them.
	 */
	private static String IDS = "com.ixmelor.smartfront.Newcms.Ids";
	private static String POSITION = "com.ixmelor.smartfront.Newcms.POSITION";
	private static String URLS = "com.ixmelor.smartfront.Newcms.URLS";

	private Button btnBack, btnDoSearch;
	private ProgressBar mProgressBar;
	private RadioGroup mSearchFlag;// 标题还是详细

	private ListView resultList;
	private View mFooterView;
	private NcmsDocListAdapter mlistAdapter;
	private List<Document> searchDocs;
	/**
	 * Next page to request on load-more. It is set to 2 after each first-page search and raised
	 * after each appended page, so after pages 1 and 2 have loaded it is 3.
	 */
	private int page = 1;
	/**
	 * Becomes false once a page returns fewer than 20 documents, so footer taps stop sending
	 * requests.
	 */
	private boolean footerViewClickable = true;
	/**
	 * Read only when a new search starts, so changing the radio does not affect load-more of the
	 * results already shown.
	 */
	private String queryType = "0";// 0代表标题，1代表全文
	private String searchQueryType = "0";// query type of the search whose results are shown
	private int searchSeq = 0;// bumped whenever a new search replaces the list
	/**
	 * Blocks a second footer tap from sending a duplicate request for the same page.
	 */
	private boolean loadingMore = false;// true while a load-more request is pending
	private String channelType;//此字段来自传入频道的类型
	private ChatSearchView mSearchView;//自定义Seachview
	private Channel channel;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ncmsquery_activity);
		initView();
		
		// The channel extra supplies the type label chosen here and the fid list, name and owner
		// app used by searches and by the detail screen.
		channel = getIntent().getParcelableExtra("CHANNEL");
		if(channel.getTypeLable() != null){
			channelType = channel.getTypeLable();
		}else{
			channelType = "other";
		}
		
		btnDoSearch.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		
		
		mSearchView.setSearchListener(new ChatSearchView.ChatSearchListener() {
			
			@Override public void doSearchByTitle(String searchContent) {
				// 按标题实时查询,当输入框内容为空时，不显示查询结果
				if (!StringUtils.hasText(searchContent)) {
					resultList.setVisibility(View.GONE);
				}
			}
			
			// Runs a search with the current input, just as doCommit does with its argument.
			@Override public void doCancel() {
				// 查询
				if (StringUtils.hasText(mSearchView.getInputContent())) {
					getQueryTask(mSearchView.getInputContent());
					hideSoftInPut();
				} else {
					Toast.makeText(NcmsQueryActivity.this, "请输入查询条件", Toast.LENGTH_SHORT).show();
				}

			}
			
			@Override public void deleteAll() {
				// 输入框内容全部删除后不显示查询结果
				resultList.setVisibility(View.GONE);

			}

			@Override public void doCommit(String searchContent) {
				// 查询
				if (StringUtils.hasText(searchContent)) {
					getQueryTask(searchContent);
					hideSoftInPut();
				} else {
					Toast.makeText(NcmsQueryActivity.this, "请输入查询条件", Toast.LENGTH_SHORT).show();
				}
		
			}
		});
	}
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the screen with the slide-out-bottom exit animation and then still
		// goes through the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(0, com.ixmelor.smartfront.R.anim.slide_out_bottom);
		}
		return super.onKeyDown(keyCode, event);
	}


	private void initView() {

		// 组件申明
		mSearchFlag = (RadioGroup) findViewById(R.id.radiogroup);
		btnBack = (Button) findViewById(R.id.btn_ncmsQueryback);
		resultList = (ListView) findViewById(R.id.searchResultList);
		resultList.setOverScrollMode(View.OVER_SCROLL_NEVER);//效果为：拉动到最顶（底）下不显示边缘色
		// The footer is added before any adapter is set, so it stays in the list across every
		// setAdapter call. The item listener recognises it by identity.
		resultList.addFooterView(getFooterView(resultList));
		btnDoSearch = (Button) findViewById(R.id.btnDoSearch);
		mProgressBar = (ProgressBar) findViewById(R.id.ncms_search_progressbar);
		mSearchView =  (ChatSearchView) findViewById(R.id.searchView);
		mSearchView.setHint("请输入查询条件");
		mSearchView.setButtonText("搜索");
		mSearchFlag.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Any other checked id leaves queryType as it was.
				switch (checkedId) {
				case R.id.btnBiaoti:
					queryType = "0";
					break;
				case R.id.btnQuanwen:
					queryType = "1";
					break;
				}

			}
		});

	}


	/**
	 * 获取查询内容
	 * @param content
	 */
	private void getQueryTask(String content) {

		// With no network a dialog is shown and no request is sent.
		if (isNetworkConnected()) {
			mProgressBar.setVisibility(View.VISIBLE);
			// Captured so the reply records the type this search actually used, even if the radio
			// changes before the reply arrives.
			final String type = queryType;
			OAAsyncTask.PostGetQueryDoc(NcmsQueryActivity.this, type, channel.getFidList(), "1", content, new OADeamonTaskListener() {

				@Override public void onResult(final OADeamonTaskResult result) {
					// Replies that arrive after the activity starts finishing are ignored. All UI
					// work is posted to the main thread.
					if (!NcmsQueryActivity.this.isFinishing()) {
						NcmsQueryActivity.this.runOnUiThread(new Runnable() {

							@SuppressWarnings("unchecked")
							@Override public void run() {
								switch (result.getResultCode()) {
								// 要刷新界面
								case OADeamonTaskResult.TaskComplete:
									mProgressBar.setVisibility(View.GONE);
									Object obj = result.getResult();
									// A null result leaves the previous list and paging state as
									// they were.
									if (obj != null) {
										searchDocs = (List<Document>) obj;

										// Fewer than 20 documents counts as the last page. With 12
										// results the footer shows no-more and ignores taps; with
										// 20 it offers more.
										if (searchDocs.size() < 20) {
											FooterViewHolder holder = (FooterViewHolder) mFooterView.getTag();
											holder.progressBar.setVisibility(View.GONE);
											holder.textView.setText("没有更多了");
											footerViewClickable = false;
										} else {
											FooterViewHolder holder = (FooterViewHolder) mFooterView.getTag();
											holder.progressBar.setVisibility(View.GONE);
											holder.textView.setText("查询更多结果");
											footerViewClickable = true;
										}
										// A fresh adapter replaces the earlier search's list, so
										// pages appended to that search are dropped.
										mlistAdapter = new NcmsDocListAdapter(NcmsQueryActivity.this, searchDocs, channelType);
										resultList.setAdapter(mlistAdapter);
										resultList.setVisibility(View.VISIBLE);
										resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

											@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
												// The footer is one of the list's items, so it is
												// told apart by comparing views.
												if (view == mFooterView) {
													if (footerViewClickable) {
														// Keeps the text of the search that built this
														// listener. The page is read from the field when
														// the request is sent; the query type is the one
														// this search used.
														footViewClickPost(content);
													}
												} else {
													Intent i;
													i = new Intent(NcmsQueryActivity.this, DocumentDetailsActivity.class);
													// The detail screen gets the adapter's ids and urls
													// plus the tapped position, so it can move between
													// results.
													i.putExtra(IDS, mlistAdapter.getPaperIds());
													i.putExtra(POSITION, position);
													i.putExtra(URLS, mlistAdapter.getUrls());
													i.putExtra(DocumentDetailsActivity.CHANNELNAME, channel.getName());
													i.putExtra(DocumentDetailsActivity.CHANNELTYPE, channelType);
													i.putExtra(DocumentDetailsActivity.OWNERAPP,channel.getOwnerApp());
													startActivity(i);
												}
											}
										});

										// Page 1 is loaded, so the next load-more asks for page 2.
										// Raising searchSeq invalidates any load-more still in
										// flight for the old list. Clearing loadingMore lets the
										// footer work at once.
										page = 2;
										searchQueryType = type;
										searchSeq++;
										loadingMore = false;
										showProgressBar(false);
									}
									break;
								// 抛出异常
								case OADeamonTaskResult.TaskError:
									// On error the shown list and the paging state stay unchanged.
									mProgressBar.setVisibility(View.GONE);
									String errorInfo = result.getE().getMessage();
									Toast.makeText(NcmsQueryActivity.this, errorInfo, Toast.LENGTH_SHORT).show();
									break;

								default:
									break;
								}
							}
						});
					}
				}
			});
		}
	}

	/**
	 * 点击view查询更多内容
	 * @param content
	 */
	private void footViewClickPost( String content) {
		// Ignored while another page is loading or when there is no network.
		if (!loadingMore && isNetworkConnected()) {
			loadingMore = true;
			// Captured so the reply can tell whether the list it was requested for is still shown.
			final int seq = searchSeq;
			FooterViewHolder holder = (FooterViewHolder) mFooterView.getTag();
			holder.progressBar.setVisibility(View.VISIBLE);
			// Sends the shown search's type and the current page as a string, for example "3"
			// after two pages have loaded.
			OAAsyncTask.PostGetQueryDoc(NcmsQueryActivity.this, searchQueryType,channel.getFidList(), String.valueOf(page), content, new OADeamonTaskListener() {
				@Override public void onResult(final OADeamonTaskResult result) {
					if (!NcmsQueryActivity.this.isFinishing()) {
						NcmsQueryActivity.this.runOnUiThread(new Runnable() {

							@SuppressWarnings("unchecked")
							@Override public void run() {
								// A reply for a replaced list is dropped without touching
								// loadingMore, which the new search has already reset.
								if (seq != searchSeq) {
									return;
								}
								// Cleared for every result code, so after an error the user can
								// tap again.
								loadingMore = false;
								FooterViewHolder holder = (FooterViewHolder) mFooterView.getTag();
								switch (result.getResultCode()) {
								// 要刷新界面
								case OADeamonTaskResult.TaskComplete:
									Object obj = result.getResult();
									if (obj != null) {
										List<Document> docs = (List<Document>) obj;
										// The new page is appended to the current adapter rather
										// than replacing it.
										mlistAdapter.addAll(docs);
										if (docs.size() < 20) {
											holder.progressBar.setVisibility(View.GONE);
											holder.textView.setText("没有更多了");
											footerViewClickable = false;
										} else {
											holder.progressBar.setVisibility(View.GONE);
											holder.textView.setText("查询更多结果");
											footerViewClickable = true;
										}
										mlistAdapter.notifyDataSetChanged();
										holder.progressBar.setVisibility(View.GONE);
										// Advances only on a non-null result; after an error the
										// next tap asks for the same page again.
										page++;
									}

									break;
								// 抛出异常
								case OADeamonTaskResult.TaskError:
									String errorInfo = result.getE().getMessage();
									Toast.makeText(NcmsQueryActivity.this, errorInfo, Toast.LENGTH_SHORT).show();
									holder.progressBar.setVisibility(View.GONE);
									break;

								default:
									break;
								}
							}
						});
					}
				}
			});
		}

	}
	/**
	 * Returns its argument, so it can be used inline.
	 */
	private boolean showProgressBar(boolean show) {
		if (show) {
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mProgressBar.setVisibility(View.GONE);
		}
		return show;
	}
	private class FooterViewHolder {
		ProgressBar progressBar;
		TextView textView;
	}

	/**
	 * Inflates the footer once and keeps a holder in its tag. Both result paths read the holder
	 * from the tag to update the footer's progress and text.
	 */
	protected View getFooterView(ViewGroup parent) {
		if (mFooterView == null) {
			// 填充列表底部加载更多布局
			mFooterView = getLayoutInflater().inflate(R.layout.listview_footer_view, parent, false);
			FooterViewHolder holder = new FooterViewHolder();
			holder.progressBar = (ProgressBar) mFooterView.findViewById(R.id.footer_list_progress);
			holder.textView = (TextView) mFooterView.findViewById(R.id.footer__text);
			mFooterView.setTag(holder);
		}
		return mFooterView;
	}
	/**
	 * Returns false after showing a dialog whose confirm button opens the network settings;
	 * callers then skip the request.
	 */
	@Override protected boolean isNetworkConnected() {
		if (!NetUtils.isNetworkAlive(this)) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setMessage(R.string.set_for_no_network);
			alertDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					NetUtils.launchNetworkSetup(NcmsQueryActivity.this);
				}
			});
			alertDialogBuilder.setNegativeButton("取消", null);
			alertDialogBuilder.show();
			return false;
		}
		return true;
	}

	
	@Override public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ncmsQueryback:
			finish();
			overridePendingTransition(0, com.ixmelor.smartfront.R.anim.slide_out_bottom);// 后面是退出动画
			break;
		// Unlike the other search triggers, the button does not hide the keyboard.
		case R.id.btnDoSearch:// 点击查询

			if (StringUtils.hasText(mSearchView.getInputContent())) {
				getQueryTask(mSearchView.getInputContent());
			} else {
				Toast.makeText(this, "请输入查询条件", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;

		}
	}
	
	private void hideSoftInPut() {
		// 隐藏输入法
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard only while the input method is active, using the focused view's
		// window token.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}
	/*
	 * 回车事件监听
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override public boolean dispatchKeyEvent(KeyEvent event) {
		// When no view has focus, Enter still starts a search here.
		View focus = getCurrentFocus();
		// 捕捉回车按下事件; in the search field its own listener commits
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN
				&& (focus == null || focus.getId() != R.id.edt_search_input)) {
			if (StringUtils.hasText(mSearchView.getInputContent())) {
				getQueryTask(mSearchView.getInputContent());
				hideSoftInPut();
			} else {
				Toast.makeText(this, "请输入查询条件", Toast.LENGTH_SHORT).show();
			}
		}
		// The event is always passed on, including an Enter that started a search.
		return super.dispatchKeyEvent(event);
	}

}
