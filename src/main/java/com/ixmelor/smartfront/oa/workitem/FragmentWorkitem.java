/*
 * Shows one paged list of work items, pending or finished as chosen by the int argument under
 * FRAGMENT_TYPE_KEY, in a pull-to-refresh list with a load-more footer. Pull down and doRefresh
 * reset to page 1; pull up and footer taps derive the next page from the current list size. All of
 * them set the shared refreshType and mPageId and then call postGetWorkitemTask, which cancels a
 * running request and starts a new one. The result callback replaces or appends to mWorkitemList,
 * updates the footer and the empty message, and creates the adapter on its first success.
 * openWorkitem routes a tapped item to a web page, the single-page handler, or a toast.
 */
package com.ixmelor.smartfront.oa.workitem;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.WebActivity;
import com.ixmelor.smartfront.deamon.OAAsyncTask;
import com.ixmelor.smartfront.deamon.OADeamonTaskListener;
import com.ixmelor.smartfront.deamon.OADeamonTaskResult;
import com.ixmelor.smartfront.oa.OASinglePageActivity;
import com.ixmelor.smartfront.oa.adapter.WorkitemListAdapter;
import com.ixmelor.smartfront.oa.workitem.resultBean.Workitem;
import com.ixmelor.smartfront.oa.workitem.resultBean.WorkitemResultPage;
import com.ixmelor.smartfront.view.pullrefreshview.PullToRefreshBase;
import com.ixmelor.smartfront.view.pullrefreshview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class FragmentWorkitem extends Fragment {
    /**
     * Sent as the page size of each request and used to derive the next page number from the list
     * size.
     */
    public static final int PAGESIZE = 15;
    public static String FRAGMENT_TYPE_KEY = "com.ixmelor.smartfront.oa.workitem.FragmentWorkitem.FRAGMENT_TYPE_KEY";
    public static int WORKITEM_STATE_RAMAIN = 1;//待办
    public static int WORKITEM_STATE_FINISHED = 2;//已办
    private static int REFRESHTYPE_PULL_UP = 1;
    private static int REFRESHTYPE_PULL_DOWN = 2;
    /**
     * One-based page number sent with the next request.
     */
    private int mPageId = 1;
    private PullToRefreshListView mPullView;
    private ListView mListView;
    private WorkitemListAdapter mAdaper;
    private TextView noDataView;
    /**
     * Read by the result callback when the result arrives, not when the request is sent, so it
     * must be set before posting.
     */
    private int refreshType = REFRESHTYPE_PULL_DOWN;
    
    private int mWorkitemState = WORKITEM_STATE_RAMAIN;
    /**
     * The adapter is given this same list instance, so changes show after notifyDataSetChanged.
     */
    private List<Workitem> mWorkitemList = new ArrayList<Workitem>();
    private OAAsyncTask mGetWorkitemsTask;
    private Activity mActivity;
    private View mFooterView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key falls back to the pending list.
            mWorkitemState = bundle.getInt(FRAGMENT_TYPE_KEY, WORKITEM_STATE_RAMAIN);
        }
        // Cached before super.onCreate, since the footer inflation and the task both use it.
        mActivity = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_workitem, container, false);
        mPullView = (PullToRefreshListView) fragment.findViewById(R.id.pull_view);
        mListView = mPullView.getRefreshableView();
        // The footer is added here, before the first successful result sets the adapter.
        mListView.addFooterView(getFooterView());
        noDataView = (TextView) fragment.findViewById(R.id.no_data_message);
        mPullView.setPullRefreshEnabled(true);
        mPullView.setLastUpdatedLabel("");
        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Only the finished list shows the search entry.
        if (mWorkitemState == WORKITEM_STATE_FINISHED) {
            fragment.findViewById(R.id.search).setVisibility(View.VISIBLE);
            fragment.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QueryWorkitemActivity.handAction(mActivity);
                }
            });
        }
        // The first load runs with page 1 and the pull-down type, so its result replaces the list.
        postGetWorkitemTask();
        mPullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshType = REFRESHTYPE_PULL_DOWN;
                mPageId = 1;
                postGetWorkitemTask();

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshType = REFRESHTYPE_PULL_UP;
                // Integer division gives the next page: with 30 items loaded, 30 / 15 + 1 = 3.
                mPageId = (mWorkitemList.size() / PAGESIZE) + 1;
                postGetWorkitemTask();
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on the footer come through the item listener; it loads the next page and
                // shows the footer spinner.
                if (view == mFooterView) {
                    refreshType = REFRESHTYPE_PULL_UP;
                    mPageId = (mWorkitemList.size() / PAGESIZE)  + 1;
                    postGetWorkitemTask();
                    FooterViewHolder footerViewHolder = getFooterViewHolder();
                    if (footerViewHolder != null)
                        footerViewHolder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    Workitem workitem = mAdaper.getItem(position);
                    openWorkitem(workitem, getActivity());
                }
            }
        });
        return fragment;
    }

    /**
     * Before onCreateView has run, mPullView is null and this call does nothing.
     */
    public void doRefresh(){
        if (mPullView != null){
            refreshType = REFRESHTYPE_PULL_DOWN;
            mPageId = 1;
            postGetWorkitemTask();
        }
    }

    /**
     * Routing: an item that cannot open gets a toast; a null portal does nothing; http with a url
     * opens WebActivity; the HNZY protocol opens the single-page handler; any other protocol gets
     * a toast.
     */
    public static void openWorkitem(Workitem workitem, Context context) {
        if (workitem.canOpen()) {
            Workitem.Portal mportal = workitem.mportal;
            if (mportal != null) {
                if (Workitem.PROTOCOL_HTTP.equals(mportal.protocol) && StringUtils.hasText(mportal.url)) {
                    //获取到的是网址 直接用html加载
                    WebActivity.handAction(context, mportal.url, WebActivity.FROM_URL);
                } else if (Workitem.PROTOCOL_HNZY.equals(mportal.protocol)) {
                    // handle is 2 unless readonly is "yes", which gives 1; state is -1 unless the
                    // item state is 2, which gives 1. A finished read-only item therefore passes
                    // handle 1 and state 1.
                    int handle = 2;
                    if ("yes".equals(mportal.readonly)){
                        handle = 1;
                    }
                    int state = -1;
                    if (workitem.state == 2){
                        state = 1;
                    }
                    // The url is read as "flowinstanceId/workitemId": "a/b/c" gives a and b and
                    // ignores c, and fewer than two parts leads to the toast.
                    String[] urlSplit = workitem.mportal.url.split("/");
                    if(urlSplit.length >= 2){
                        String flowinstanceId = urlSplit[0];
                        String workitemId = urlSplit[1];
                        OASinglePageActivity.handAction(context, workitemId, workitem.title, workitem.system, flowinstanceId, handle, state);
                    }else{
                        Toast.makeText(context, "目前暂不能通过移动端处理该待办，请您登录和信•桌面端进行办理。", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "目前暂不能通过移动端处理该待办，请您登录和信•桌面端进行办理。", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(context, "目前暂不能通过移动端处理该待办，请您登录和信•桌面端进行办理。", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The footer is inflated once, with the list view supplying layout params but not attaching;
     * its holder is stored in the tag.
     */
    protected View getFooterView() {
        if (mFooterView == null) {
            mFooterView = mActivity.getLayoutInflater().inflate(R.layout.listview_footer_view, mListView, false);
            FooterViewHolder footerViewHolder = new FooterViewHolder();
            footerViewHolder.progressBar = (ProgressBar) mFooterView.findViewById(R.id.footer_list_progress);
            footerViewHolder.textView = (TextView) mFooterView.findViewById(R.id.footer__text);
            mFooterView.setTag(footerViewHolder);
        }
        return mFooterView;
    }

    /**
     * Returns null until the footer has been inflated.
     */
    private FooterViewHolder getFooterViewHolder() {
        if (mFooterView != null)
            return (FooterViewHolder) mFooterView.getTag();
        else
            return null;
    }

    private class FooterViewHolder {
        ProgressBar progressBar;
        TextView textView;
    }

    /**
     * Cancelling first lets the newest request replace one still running.
     */
    private void postGetWorkitemTask() {
        if (mGetWorkitemsTask != null && !mGetWorkitemsTask.isCancelled()) {
            mGetWorkitemsTask.cancel(true);
        }
        mGetWorkitemsTask = OAAsyncTask.PostGetWorkitemList(mActivity, new OADeamonTaskListener() {
            @Override
            public void onResult(OADeamonTaskResult result) {
                // Results that arrive after the activity is finishing or the view is gone are dropped.
                if (mActivity.isFinishing() || getView() == null) {
                    return;
                }
                // The pull-to-refresh completion is signalled for both refresh types.
                mPullView.onPullDownRefreshComplete();
                // Hides the loading indicator shown before the first result.
                getView().findViewById(R.id.progressbar).setVisibility(View.GONE);
                FooterViewHolder footerViewHolder = getFooterViewHolder();
                if (footerViewHolder != null)
                    footerViewHolder.progressBar.setVisibility(View.GONE);
                if (result.getResultCode() == OADeamonTaskResult.TaskComplete) {
                    // Pull-down replaces the list; pull-up keeps it and appends the new page.
                    if (FragmentWorkitem.this.refreshType == REFRESHTYPE_PULL_DOWN) {
                        mWorkitemList.clear();
                    }
                    final WorkitemResultPage resultPage = (WorkitemResultPage) result.getResult();
                    mWorkitemList.addAll(resultPage.result);
                    // With a totalCount of 32, pages of 15, 15 and 2 bring the size to 32, and the
                    // footer says there is no more data.
                    if (mWorkitemList.size() >= resultPage.totalCount) {
                        if (footerViewHolder != null)
                            footerViewHolder.textView.setText("没有更多数据了");
                        mFooterView.setFocusable(true);
                        mFooterView.setFocusableInTouchMode(true);
                    } else {
                        if (footerViewHolder != null)
                            footerViewHolder.textView.setText("查询更多结果");
                        mFooterView.setFocusable(false);
                        mFooterView.setFocusableInTouchMode(false);
                    }
                    // The adapter is created on the first successful result, wrapping the shared
                    // list.
                    if (mAdaper == null) {
                        mAdaper = new WorkitemListAdapter(mActivity, mWorkitemList);
                        mListView.setAdapter(mAdaper);
                    } else {
                        mAdaper.notifyDataSetChanged();
                    }
                    // An empty result hides the message again only once items exist.
                    if (mWorkitemList.size() > 0) {
                        mPullView.setVisibility(View.VISIBLE);
                        noDataView.setVisibility(View.GONE);
                    } else {
                        // The message text is chosen here and the message is shown.
                        noDataView.setVisibility(View.VISIBLE);
                        if (mWorkitemState == WORKITEM_STATE_RAMAIN) {
                            noDataView.setText("暂无待办数据");
                        } else {
                            noDataView.setText("暂无已办数据");
                        }
                    }
                } else {
                    // On failure the exception's message is shown and the list is left unchanged.
                    Toast.makeText(mActivity,result.getE().getMessage(),Toast.LENGTH_SHORT).show();
                }
            }
        }, mWorkitemState, mPageId, PAGESIZE, null, null, null, null);
    }
}
