/*
 * Lists finished work items page by page, filtered by a title typed into the search view and by
 * sender and date picked from two pop-up filters. Each filter change, search commit or restart
 * sets refreshType to pull-down and calls postQueryTask, which cancels any pending task and asks
 * for page 1. Tapping the list footer sets pull-up and asks for the next page instead. The result
 * callback either replaces or extends mWorkitemList, updates the footer text and resets
 * refreshType to pull-down. The footer's views are kept in a holder attached to the footer as its
 * tag.
 */
package com.ixmelor.smartfront.oa.workitem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.android.uis.NumberUtils;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.util.ChatSearchView;
import com.ixmelor.smartfront.deamon.OAAsyncTask;
import com.ixmelor.smartfront.deamon.OADeamonTaskListener;
import com.ixmelor.smartfront.deamon.OADeamonTaskResult;
import com.ixmelor.smartfront.oa.adapter.WorkitemListAdapter;
import com.ixmelor.smartfront.oa.workitem.resultBean.Workitem;
import com.ixmelor.smartfront.oa.workitem.resultBean.WorkitemResultPage;
import com.ixmelor.smartfront.view.query_module.AbstractModule;
import com.ixmelor.smartfront.view.query_module.DefaultValue;
import com.ixmelor.smartfront.view.query_module.PopupModulesView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class QueryWorkitemActivity extends MySecurityInterceptActivity {
    /**
     * 1-based page number sent with the next query; postQueryTask resets it to 1 for a pull-down,
     * and a footer tap works it out from the number of rows already loaded.
     */
    private int mPageId = 1;
    private ListView mListView;
    private ProgressBar mProgress;
    private WorkitemListAdapter mAdaper ;
    private View mFooterView;
    private OAAsyncTask mQueryTask;
    /**
     * Pull-up appends the next page to the list, while pull-down replaces the list with page 1.
     */
    private static int REFRESHTYPE_PULL_UP = 1;
    private static int REFRESHTYPE_PULL_DOWN = 2;
    private int refreshType = REFRESHTYPE_PULL_DOWN;
    /**
     * All rows loaded so far, across pages; the adapter is built over this list and refreshed
     * after each successful result.
     */
    private List<Workitem> mWorkitemList = new ArrayList<Workitem>();
    private ChatSearchView searchView;
    private PopupModulesView mDateWidget;
    private PopupModulesView mFromWidget;
    private RadioGroup mRadioGroup;
    private RadioButton mFromFilterView;
    private RadioButton mDateFilterView;
    private InputMethodManager mInputMethodManager ;
    /**
     * Filter values sent with every query; each stays null until its pop-up or the search view
     * sets it.
     */
    private String date;
    private String from;
    private String title;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_workitem);

        mListView = (ListView)findViewById(R.id.listview);
        searchView = (ChatSearchView)findViewById(R.id.searchView);
        mProgress = (ProgressBar)findViewById(R.id.progressbar);
        searchView.setHint("按标题查询已办信息");
        mRadioGroup = (RadioGroup)findViewById(R.id.radiogroup);
        searchView.setSearchListener(new ChatSearchView.ChatSearchListener() {
            @Override
            public void doSearchByTitle(String searchString) {
            }

            @Override
            public void doCancel() {
                searchView.setViewVisibility(false);
                searchView.clearQuery();
                finish();
            }

            @Override
            public void deleteAll() {
                searchView.clearQuery();
            }

            @Override
            public void doCommit(String searchString) {
                QueryWorkitemActivity.this.title = searchString;
                // Set before the query, so it starts at page 1 even while a footer load is in
                // flight, and its result replaces the list.
                refreshType = REFRESHTYPE_PULL_DOWN;
                postQueryTask();
            }
        });
        // The footer is added before any adapter is set, which older ListView versions require for
        // footers to appear.
        mListView.addFooterView(getFooterView());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(view == mFooterView) {
                    refreshType = REFRESHTYPE_PULL_UP;
                    // Pages hold 15 rows, so with 30 rows loaded this asks for page 3 (30/15+1).
                    mPageId = mWorkitemList.size()/15+1;
                    postQueryTask();
                    // The footer spinner is shown here and hidden again in the result callback,
                    // whatever the outcome.
                    FooterViewHolder holder = getFooterViewHolder();
                    if(holder != null){
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    // There are no header views, so the clicked position is also the adapter
                    // index.
                    Workitem workitem = mAdaper.getItem(position);
                    FragmentWorkitem.openWorkitem(workitem,QueryWorkitemActivity.this);
                }
            }
        });
        setQueryFilter();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to this screen reloads page 1 with the current filters, replacing the list.
        refreshType = REFRESHTYPE_PULL_DOWN;
        postQueryTask();
    }

    private void setQueryFilter(){
        mFromWidget = new PopupModulesView(this);
        mFromWidget.setBottomButtonVisiable(false);
        mDateWidget = new PopupModulesView(this);
        mFromWidget.setView((AbstractModule)getLayoutInflater().inflate(R.layout.module_from,null));
        mDateWidget.setView((AbstractModule) getLayoutInflater().inflate(R.layout.module_date,null));
        mFromFilterView = (RadioButton)findViewById(R.id.from_filter);
        mDateFilterView = (RadioButton)findViewById(R.id.date_filter);
        // The date button starts out labelled with today's date plus a suffix; Calendar months are
        // 0-based, hence the +1, and NumberUtils formats month and day.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH)+1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        StringBuilder builder = new StringBuilder();
        builder.append(year);
        builder.append("-");
        builder.append(NumberUtils.format(month));
        builder.append("-");
        builder.append(NumberUtils.format(day));
        builder.append("之前");
        mDateFilterView.setText(builder.toString());
        mInputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        mFromFilterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before showing the pop-up, which is anchored to the radio
                // group.
                mInputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                mFromWidget.show(mRadioGroup);
            }
        });
        mDateFilterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                mDateWidget.show(mRadioGroup);
            }
        });
        mDateWidget.setQueryModuleChangedListener(new PopupModulesView.OnQueryModulesListener() {
            @Override
            public void onQueryModulesSeted(String[] resulstToshow, String resultToServer, ArrayList<DefaultValue> defaultValues) {
                // The first display string becomes the button label, while resultToServer is the
                // value the query sends.
                mDateFilterView.setText(resulstToshow[0]);
                date = resultToServer;
                refreshType = REFRESHTYPE_PULL_DOWN;
                postQueryTask();
            }

            @Override
            public void onDismiss() {
                // Clears the check so neither filter button stays selected after its pop-up
                // closes.
                mRadioGroup.clearCheck();
            }
        });
        mFromWidget.setQueryModuleChangedListener(new PopupModulesView.OnQueryModulesListener() {
            @Override
            public void onQueryModulesSeted(String[] resulstToshow, String resultToServer, ArrayList<DefaultValue> defaultValues) {
                mFromFilterView.setText(resulstToshow[0]);
                from = resultToServer;
                refreshType = REFRESHTYPE_PULL_DOWN;
                postQueryTask();
            }

            @Override
            public void onDismiss() {
                mRadioGroup.clearCheck();
            }
        });
    }

    private void postQueryTask() {
        // A pending query is cancelled so its result cannot be mixed into the list built by the
        // new one.
        if(mQueryTask != null && (!mQueryTask.isCancelled())){
            mQueryTask.cancel(true);
        }
        // A new query starts at page 1; loading more keeps the page worked out from the list.
        if(refreshType == REFRESHTYPE_PULL_DOWN) {
            mProgress.setVisibility(View.VISIBLE);
            mPageId = 1;
        }

        // Asks for finished work items, 15 per page, passing the sender, date and title filters,
        // with an empty string in the slot between sender and date.
        mQueryTask = OAAsyncTask.PostGetWorkitemList(this, new OADeamonTaskListener() {
            @Override
            public void onResult(OADeamonTaskResult result) {
                // Both spinners are hidden before the result is checked, so they also disappear on
                // failure.
                FooterViewHolder holder = getFooterViewHolder();
                if(holder != null) {
                    holder.progressBar.setVisibility(View.GONE);
                }
                mProgress.setVisibility(View.GONE);
                if(result.getResultCode() == OADeamonTaskResult.TaskComplete) {
                    // Only a pull-down clears the list; a pull-up keeps the earlier pages and
                    // appends to them.
                    if(refreshType == REFRESHTYPE_PULL_DOWN) {
                        mWorkitemList.clear();
                    }
                    WorkitemResultPage resultPage = (WorkitemResultPage) result.getResult();
                    mWorkitemList.addAll(resultPage.result);
                    // There are no more pages once the list holds at least totalCount rows; for
                    // example, with totalCount 32 and 32 rows loaded, the footer shows the end
                    // text.
                    if(mWorkitemList.size() > 0 && mWorkitemList.size() >= resultPage.totalCount ) {
                        if(holder != null){
                            holder.textView.setText("没有更多数据了");
                        }
                        // The footer is focusable when there is nothing more to load, and not
                        // focusable in the branch where it offers more results.
                        mFooterView.setFocusable(true);
                        mFooterView.setFocusableInTouchMode(true);
                    } else {
                        if(mWorkitemList.size() == 0 ){
                            //没有记录了
                            if(holder != null) {
                                holder.textView.setText("没有查询结果");
                            }

                            mFooterView.setFocusable(true);
                            mFooterView.setFocusableInTouchMode(true);

                        } else {
                            if(holder != null) {
                                holder.textView.setText("查询更多结果");
                            }
                            mFooterView.setFocusable(false);
                            mFooterView.setFocusableInTouchMode(false);
                        }
                    }
                    // The adapter is created on the first successful result; later results change
                    // the list in place and only notify it.
                    if(mAdaper == null) {
                        mAdaper = new WorkitemListAdapter(QueryWorkitemActivity.this,mWorkitemList);
                        mListView.setAdapter(mAdaper);
                    } else {
                        mAdaper.notifyDataSetChanged();
                    }
                } else {
                    // On failure the list and footer text are left as they were, and the
                    // exception's message is shown.
                    Toast.makeText(QueryWorkitemActivity.this,result.getE().getMessage(),Toast.LENGTH_SHORT).show();
                }
                // This is reset after both success and failure, so the next query replaces the
                // list unless a footer tap sets pull-up first.
                refreshType = REFRESHTYPE_PULL_DOWN;
            }
        }, FragmentWorkitem.WORKITEM_STATE_FINISHED, mPageId, 15, from, "", date, title);
    }

    /**
     * The footer is inflated once and cached with its holder as its tag; later calls return the
     * same view.
     */
    protected View getFooterView(){
        if(mFooterView==null) {
            mFooterView = getLayoutInflater().inflate(R.layout.listview_footer_view, mListView, false);
            FooterViewHolder holder = new FooterViewHolder();
            holder.progressBar = (ProgressBar)mFooterView.findViewById(R.id.footer_list_progress);
            holder.textView = (TextView)mFooterView.findViewById(R.id.footer__text);
            mFooterView.setTag(holder);
        }
        return mFooterView;
    }

    private FooterViewHolder getFooterViewHolder(){
         // Null until getFooterView has run.
         return  mFooterView != null ? (FooterViewHolder)mFooterView.getTag():null;
    }

    private class FooterViewHolder {
        ProgressBar progressBar;
        TextView textView;
    }

    /**
     * Starts this screen from any context.
     */
    public static void handAction(Context context) {
        Intent intent = new Intent(context,QueryWorkitemActivity.class);
        context.startActivity(intent);
    }
}
