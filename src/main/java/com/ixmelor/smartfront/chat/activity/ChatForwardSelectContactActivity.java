/*
 * Lets the user pick one colleague, either from the organization tree or from a name search, to
 * forward a chat message to. onCreate reads the forwarded content and its type from the intent and
 * loads the top level of the logged user's corporation into an expandable list with a sub-unit
 * group and a staff group. Tapping a unit drills into it: the scroll position of the level being
 * left is saved, the unit is pushed onto the selectedUnits stack and the breadcrumb bar is rebuilt
 * from that stack, while the back key, the return arrow and the breadcrumb pop it again. Searches
 * run on a looper thread that starts on the first tap of the search button, wait 300 ms, query
 * employees within the deepest selected unit and post the results back to the UI thread. Picking
 * an employee in either list opens ContactAndChatGroup.showDialog with that employee's name and
 * uid plus the message content and type.
 */
package com.ixmelor.smartfront.chat.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.User;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.utils.MathUtil;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.QueryContact;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.smack.ChatUserInfo;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.chat.util.ChatSearchView;
import com.ixmelor.smartfront.contact.ContactAndChatGroup;
import com.ixmelor.smartfront.contact.Employee;
import com.ixmelor.smartfront.contact.Unit;
import com.ixmelor.smartfront.contact.adapter.FriendEventListAdapter;
import com.ixmelor.smartfront.main.MainActivity;
import com.ixmelor.smartfront.view.CMSBottomBar;
import com.ixmelor.smartfront.view.TopBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * The activity object is also the lock that guards selectedUnits between the UI thread and the
 * search thread.
 */
public class ChatForwardSelectContactActivity extends MySecurityInterceptActivity {
    private ListView mQueryListView;
    private ExpandableListView mExpandListView;
    private QueryContact mQueryContact;
    private ForwardContactSelectAdapter mExpandAdapter;
    private String mTopDpid;
    /**
     * Bottom bar whose search button opens the search view and whose home button leaves for the
     * main screen.
     */
    private CMSBottomBar bottomBar;
    private ChatSearchView searchView;
    /**
     * Created in onCreate but only started on the first search button tap, so no search can run
     * before then.
     */
    private SearchThread mSearchThread;
    private View mFirstPageBtn, mDivierLine;
    /**
     * Thread created by queryCantact, which runs a search at once without the delay or the looper.
     */
    private Thread serarchTread;
    /**
     * Written by the search thread and read on the UI thread through mUpdateResults; it keeps its
     * last value whenever the query is empty.
     */
    private List<Employee> querylist;
    /**
     * Stack of units the user has drilled into, with the deepest unit last; it stays null until
     * the first drill-in, and an empty stack means the top level is showing.
     */
    private List<Unit> selectedUnits;
    /**
     * Scroll position and row offset of the top level, saved when leaving it and restored by
     * showData when it is shown again.
     */
    private int firstPagePosition = 0;
    private int firstPageOffsetY = 0;
    private ForwardContactQueryListAdapter mQueryListAdapter;
    private LinearLayout mSelectedUnitView, mTitleView;
    /**
     * Trimmed search text, set on the UI thread and read by the search thread; a null or blank
     * value means no search results are shown.
     */
    private String mQuery = null;
    /**
     * Message content and type taken from the intent, passed unchanged to the forward dialog.
     */
    private String msgText;
    private String msg_type;
    /**
     * Created while the activity is constructed on the main thread, so everything posted to it
     * runs on the UI thread, including posts from the search thread.
     */
    private Handler uiHandler = new Handler();
    /**
     * Restores a remembered session when the user is not logged in, then takes the corporation id
     * that serves as the root of the tree.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward_select_gotocontact);
        User user = ContextLogonManager.get(ChatForwardSelectContactActivity.this).getLoggedUser();
        if (!user.isLogged()) {
            ContextLogonManager.get(ChatForwardSelectContactActivity.this).restoreRememberedLoggedSession();
        }
        mTopDpid = user.getCorpId();
        msgText = getIntent().getStringExtra("forward_msg_content");
        msg_type = getIntent().getStringExtra("forward_msg_type");
        // The thread is only created here; starting it waits for the search button.
        initSearchThread();
        setupView();
        // Runs on the UI thread, so showData's runOnUiThread fills the list at once, before the
        // first frame is drawn.
        buildFirstOrgListSync();
    }
    /**
     * Idempotent: a second call keeps the existing thread.
     */
    private void initSearchThread() {
        if (mSearchThread == null) {
            mSearchThread = new SearchThread();
        }
    }
    /**
     * This is a looper thread, so searches run off the UI thread one at a time. searchHandler
     * exists only once run() has created it; doSearch and stopSearch do nothing before that.
     */
    private class SearchThread extends Thread {
        /**
         * Volatile because run() assigns it on the search thread while doSearch, stopSearch and
         * onDestroy read it on the UI thread.
         */
        private volatile Handler searchHandler;
        @Override
        public void run() {
            Looper.prepare();
            searchHandler = new SearchHandler(ChatForwardSelectContactActivity.this);
            // Blocks until onDestroy quits this looper; only after that does the thread finish.
            Looper.loop();
            super.run();
        }
        /**
         * Message 1 asks for a search with the current mQuery.
         */
        public void doSearch() {
            if (searchHandler != null) {
                searchHandler.sendEmptyMessage(1);
            }
        }
        /**
         * Message 0 cancels a search that is queued but not yet running; a search already sleeping
         * or querying still completes.
         */
        public void stopSearch() {
            if (searchHandler != null) {
                searchHandler.sendEmptyMessage(0);
            }
        }
    }
    /**
     * Handles the search thread's messages and runs mSearchRunnable on that same thread, one
     * search at a time.
     */
    private class SearchHandler extends Handler {
        /**
         * Built in SearchThread.run after Looper.prepare, so the implicit default Handler
         * constructor binds to the search thread's looper.
         */
        public SearchHandler(Activity activity) {

        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Removing before posting leaves at most one pending search; requests that
                    // pile up while a search sleeps collapse into a single later run.
                    removeCallbacks(mSearchRunnable);
                    post(mSearchRunnable);
                    break;
                case 0:
                    removeCallbacks(mSearchRunnable);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Finds every view and wires every listener; it must run before buildFirstOrgListSync, which
     * uses mQueryContact and the list views.
     */
    private void setupView() {
        TopBar mTopBar = (TopBar) findViewById(R.id.top_bar);
        mTopBar.setPageTitle("选择联系人");
        mTopBar.mPageHelp.setText("取消");
        // Both top bar buttons simply close the activity without forwarding.
        mTopBar.setTopBarListener(new TopBar.TopBarListener() {
            @Override
            public void onPageHelpClick() {
                finish();
            }

            @Override
            public void onPageBackClick() {
                finish();
            }
        });
        bottomBar = (CMSBottomBar) findViewById(R.id.cms_bottom_bar);
        bottomBar.setRefreshButtonVisibility(false);
        bottomBar.setlistener(new CMSBottomBar.CMSBottomBarListener() {
            @Override
            public void doClickSearch() {
                searchView.setViewVisibility(true);
                // isAlive is false until the first start, so the thread starts only on the first
                // tap and later taps just show the search view again.
                if (!mSearchThread.isAlive()) {
                    mSearchThread.start();
                }
            }

            @Override
            public void doClickRefresh() {
            }

            @Override
            public void doClickHomePage() {
                MainActivity.handMainActivityAction(ChatForwardSelectContactActivity.this);
                ChatForwardSelectContactActivity.this.finish();
            }
        });
        searchView = (ChatSearchView) findViewById(R.id.searchView);
        searchView.setSearchListener(new ChatSearchView.ChatSearchListener() {
            @Override
            public void doSearchByTitle(String searchString) {
                // The text is trimmed before storing, so a query of only spaces counts as empty.
                mQuery = searchString.trim();
                // Input before the thread is running is dropped; typing more after the search
                // button has been tapped triggers a new search.
                if (mSearchThread.isAlive()) {
                    mSearchThread.doSearch();
                }
            }

            @Override
            public void doCommit(String searchString) {
            }

            @Override
            public void doCancel() {
                searchView.setViewVisibility(false);
                searchView.clearQuery();
                // The interrupt cuts a search short while it sleeps; if it comes while the thread
                // is idle, mSearchRunnable clears the flag before its next wait.
                if (mSearchThread.isAlive())
                    mSearchThread.interrupt();
                // Brings back the tree; a search that was already running can still post results,
                // but mUpdateResults shows them only while mQuery has text.
                setupQueryListViewVisiable(false);
            }

            @Override
            public void deleteAll() {
                // Clearing the text cancels a pending search and returns to the tree.
                if (mSearchThread.isAlive())
                    mSearchThread.stopSearch();
                setupQueryListViewVisiable(false);
            }
        });
        // Shared contact query object over the agent database, used for both tree levels and
        // searches.
        mQueryContact = QueryContact.getInstance(AgentDataDbHelper.get(this));
        mTitleView = (LinearLayout) findViewById(R.id.org_position_info);
        mSelectedUnitView = (LinearLayout) findViewById(R.id.txt_org_name);
        mFirstPageBtn = findViewById(R.id.btn_org_back);
        mDivierLine = findViewById(R.id.divider_line);
        mExpandListView = (ExpandableListView) findViewById(R.id.chat_forward_organization_list);
        mQueryListView = (ListView) findViewById(R.id.chat_forward__query_list);
        mExpandListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mQueryListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mQueryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Search results hold only employees, so a tap opens the forward dialog straight
                // away as a one-to-one chat.
                Employee item = mQueryListAdapter
                        .getItem(position);
                if (item != null){
                    String fname = item.getName();
                    String uid = item.getUid();
                    ContactAndChatGroup.showDialog(fname,uid,ChatForwardSelectContactActivity.this,msgText,msg_type,ChatMessage.ChatType.Chat.getDes());
                }
            }
        });
        mExpandListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                // Children of the sub-unit group are Unit objects; any other child is treated as
                // an Employee.
                Object child = mExpandAdapter.getChild(groupPosition, childPosition);
                int type;
                if (child instanceof Unit) {
                    type = ForwardContactSelectAdapter.TYPE_UNIT;
                } else {
                    type = ForwardContactSelectAdapter.TYPE_EMPLOYEE;
                }
                if (ForwardContactSelectAdapter.TYPE_EMPLOYEE == type) {
                    Employee item = (Employee) child;
                    if (item != null){
                        String fname = item.getName();
                        String uid = item.getUid();
                        ContactAndChatGroup.showDialog(fname,uid,ChatForwardSelectContactActivity.this,msgText,msg_type,ChatMessage.ChatType.Chat.getDes());
                    }
                } else if (ForwardContactSelectAdapter.TYPE_UNIT == type) {
                    Unit unit = (Unit) child;
                    // Swaps the adapter's data to the tapped unit's contents; the following lines
                    // save the scroll state of the level being left.
                    buildOrgList(unit);
                    // point.y from getChildVisibleRect gives the top of the first visible row,
                    // used later as the offset for setSelectionFromTop.
                    Rect rect = new Rect();
                    View view = mExpandListView.getChildAt(0);
                    Point point = new Point();
                    mExpandListView.getChildVisibleRect(view, rect, point);
                    // At the top level the position goes into the firstPage fields; deeper, it is
                    // stored on the current deepest unit, which is why this step runs before the
                    // new unit is pushed.
                    if (selectedUnits == null || selectedUnits.size() == 0) {
                        firstPagePosition = mExpandListView.getFirstVisiblePosition();
                        firstPageOffsetY = point.y;
                    } else {
                        selectedUnits.get(selectedUnits.size() - 1).setPosition(mExpandListView.getFirstVisiblePosition());
                        selectedUnits.get(selectedUnits.size() - 1).setOffset(point.y);
                    }
                    // The push happens after the save, so the tapped unit becomes the new deepest
                    // entry and the breadcrumb shows it.
                    changeSelectedUnits(unit);
                    setOrgName(selectedUnits);
                }
                // Returning true consumes the click so the list does no default child handling.
                return true;
            }
        });
        mExpandListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                        long id) {
                // Flips the stored status between 0 and 1; it only records what the user did,
                // since expanding is left to the list.
                if (mExpandAdapter.getGroupClickStatus(groupPosition) == 0) {
                    mExpandAdapter.setGroupClickStatus(groupPosition, 1);
                } else {
                    mExpandAdapter.setGroupClickStatus(groupPosition, 0);
                }
                // Returning false lets the ExpandableListView expand or collapse the group itself.
                return false;
            }

        });
        mFirstPageBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cleared under the activity lock so a running search cannot read a half-changed
                // stack.
                synchronized (ChatForwardSelectContactActivity.this) {
                    selectedUnits.clear();
                }
                setOrgName(selectedUnits);
                // Resetting the saved top-level position makes the top level open scrolled to its
                // start.
                firstPageOffsetY = 0;
                firstPagePosition = 0;
                buildFirstOrgListSync();
            }
        });
    }

    /**
     * Runs one employee search at once on a new plain thread, scoped like mSearchRunnable but
     * without the delay or the lock, and posts mUpdateResults when done.
     */
    protected void queryCantact() {
        serarchTread = new Thread() {
            public void run() {
                String dpid = null;
                if (selectedUnits != null && selectedUnits.size() > 0) {
                    dpid = selectedUnits.get(selectedUnits.size() - 1).getDpID();
                }
                querylist = mQueryContact.buildEmployeeByQuery(mQuery, dpid);
                uiHandler.post(mUpdateResults);
            }
        };
        serarchTread.start();
    }

    /**
     * Search body run on the search thread: wait, query if there is text, then hand the result to
     * the UI thread.
     */
    Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            // An interrupt that arrived while the thread was idle is cleared, so the wait still
            // happens.
            Thread.interrupted();
            try {
                // The 300 ms wait lets a burst of keystrokes end before the database is queried;
                // an interrupt only shortens it and the search goes on.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // An empty query skips the database; mUpdateResults then shows the tree instead of
            // results.
            if (StringUtils.hasText(mQuery)) {
                String dpid = null;
                // Reads the deepest unit under the same lock that changeSelectedUnits uses; dpid
                // stays null when the top level is showing.
                synchronized (ChatForwardSelectContactActivity.this) {
                    if (selectedUnits != null && selectedUnits.size() > 0) {
                        dpid = selectedUnits.get(selectedUnits.size() - 1).getDpID();
                    }
                }
                // Results are limited to the deepest drilled unit when there is one.
                querylist = mQueryContact.buildEmployeeByQuery(mQuery, dpid);
            }
            Log.d("执行搜索", "搜索: " + mQuery);
            // Always posted, even for an empty query, so the UI can switch back to the tree.
            uiHandler.post(mUpdateResults);
        }
    };

    /**
     * Runs on the UI thread and applies the latest search state to the list views.
     */
    Runnable mUpdateResults = new Runnable() {
        @Override
        public void run() {
            try {
                // mQuery is checked again here because it may have changed since the search began.
                if (StringUtils.hasText(mQuery)) {
                    setupQueryListViewVisiable(true);
                    // The result adapter is created on the first search with results and reused
                    // after that.
                    if (mQueryListAdapter == null) {
                        mQueryListAdapter = new ForwardContactQueryListAdapter(querylist, ChatForwardSelectContactActivity.this, mQuery);
                        mQueryListView.setAdapter(mQueryListAdapter);
                    } else {
                        mQueryListAdapter.updataData(querylist, mQuery);
                    }
                } else {
                    setupQueryListViewVisiable(false);
                }

            } catch (Exception e) {
                // Any failure while updating the list is only logged, so a bad search leaves the
                // screen as it was.
                e.printStackTrace();
            }
        }
    };

    /**
     * Pushes a unit, or pops the deepest one when unit is null; synchronized on the activity so it
     * cannot race the search thread's reads.
     */
    private synchronized void changeSelectedUnits(Unit unit) {
        if (selectedUnits == null) {
            selectedUnits = new ArrayList<Unit>();
        }
        // Popping needs a non-empty stack; both callers of back() run only when at least one unit
        // is selected.
        if (unit == null) {
            selectedUnits.remove(selectedUnits.size() - 1);
        } else {
            selectedUnits.add(unit);
        }
    }

    /**
     * Goes up one level: pops the deepest unit, shows its parent or the top level, and redraws the
     * breadcrumb.
     */
    private void back() {
        changeSelectedUnits(null);
        // The parent's saved position and offset are restored by showData through buildOrgList.
        if (selectedUnits.size() == 0) {
            buildFirstOrgListSync();
        } else {
            buildOrgList(selectedUnits.get(selectedUnits.size() - 1));
        }
        setOrgName(selectedUnits);
    }

    /**
     * The back key walks up the unit stack first; only at the top level does it fall through to
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isProcess = false;
        // Example: after drilling into two units, two back presses return to the top level and a
        // third goes to super.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && selectedUnits != null
                && selectedUnits.size() > 0) {
            back();
            isProcess = true;
        } else {
            isProcess = super.onKeyDown(keyCode, event);
        }
        return isProcess;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Rebuilds the breadcrumb bar from the stack of selected units.
     */
    private void setOrgName(final List<Unit> orgnameStr) {
        mSelectedUnitView.removeAllViews();
        // An empty stack hides the whole title bar.
        if (orgnameStr.size() == 0) {
            mTitleView.setVisibility(View.GONE);
        } else {
            int count = orgnameStr.size();
            mTitleView.setVisibility(View.VISIBLE);
            // The divider shows only when there are at least two units.
            if (count == 1) {
                mDivierLine.setVisibility(View.GONE);
            } else {
                mDivierLine.setVisibility(View.VISIBLE);
            }
            // Past two levels the bar shows a return arrow and just the deepest unit's name, to
            // keep it to one line.
            if (count > 2) {
                LinearLayout.LayoutParams paramsBack = new LinearLayout.LayoutParams(MathUtil.dip2px(this,49),MathUtil.dip2px(this,25));
                paramsBack.leftMargin = MathUtil.dip2px(this, 6);
                paramsBack.rightMargin = MathUtil.dip2px(this, 6);
                paramsBack.gravity = android.view.Gravity.CENTER_VERTICAL;
                TextView txtBack = new TextView(this);
                txtBack.setBackgroundResource(R.drawable.arrow_return);
                txtBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        back();
                    }
                });

                mSelectedUnitView.addView(txtBack, paramsBack);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.weight = 1;
                params.gravity = android.view.Gravity.BOTTOM;
                params.bottomMargin = 1;
                // Only the last unit is named here; earlier levels are reached through the arrow
                // one step at a time.
                Unit unit = orgnameStr.get(count - 1);
                TextView txtLast = new TextView(this);

                txtLast.setSingleLine();
                txtLast.setText(unit.getcName());
                txtLast.setGravity(android.view.Gravity.CENTER);
                txtLast.setTextColor(getResources().getColor(R.color.text_color));
                txtLast.setBackgroundResource(R.drawable.department_bar);
                mSelectedUnitView.addView(txtLast, params);

            } else {
                // With one or two units each gets its own cell, with the earlier one clickable.
                for (int i = 0; i < count; i++) {
                    Unit unit = orgnameStr.get(i);
                    TextView txtUnitName = new TextView(this);
                    txtUnitName.setSingleLine();
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.weight = 1;
                    params.gravity = android.view.Gravity.BOTTOM;
                    params.bottomMargin = 1;
                    txtUnitName.setLayoutParams(params);
                    // The second name drops a leading copy of the first, e.g. first SalesDept and
                    // second SalesDeptEast shows as East.
                    if (i == 1) {
                        String name = orgnameStr.get(0).getcName();
                        String unitName = unit.getcName();
                        if (unitName != null && unitName.startsWith(name)) {
                            unitName = unitName.substring(name.length(), unitName.length());
                        }
                        txtUnitName.setText(unitName);
                    } else {
                        txtUnitName.setText(unit.getcName());
                    }
                    // The view id is the unit's index in the stack, used by the click handler to
                    // cut the stack back.
                    txtUnitName.setId(i);
                    txtUnitName.setTag(unit);

                    txtUnitName.setBackgroundResource(R.drawable.department_bar);
                    txtUnitName.setTextColor(getResources().getColor(R.color.text_color));
                    txtUnitName.setGravity(android.view.Gravity.CENTER);
                    // Every cell but the last is clickable and has no background, so the deepest
                    // unit stands out.
                    if (i < orgnameStr.size() - 1) {
                        txtUnitName.setBackgroundColor(0);
                        txtUnitName.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Removes every unit after the tapped one; e.g. with two units,
                                // tapping index 0 removes index 1 once, leaving only that unit.
                                int id = v.getId();
                                int count = selectedUnits.size();
                                synchronized (ChatForwardSelectContactActivity.this) {
                                    for (int i = id + 1; i < count; i++) {
                                        selectedUnits.remove(id + 1);
                                    }
                                }
                                setOrgName(selectedUnits);
                                Unit tagObj = (Unit) v.getTag();
                                // Shows the tapped unit's contents, restoring the scroll position
                                // saved on it when the user drilled deeper.
                                buildOrgList(tagObj);
                            }
                        });
                    }
                    mSelectedUnitView.addView(txtUnitName);
                }
            }
        }
    }

    /**
     * Loads the corporation's top level; passing null to showData picks the firstPage scroll
     * fields.
     */
    private void buildFirstOrgListSync() {
        List<?> list = mQueryContact.buildUnitAndUser(mTopDpid);
        showData(list, null);
    }

    /**
     * Loads the units and employees under the given unit; the unit also carries the scroll
     * position to restore.
     */
    private void buildOrgList(final Unit argUnit) {
        List<?> list = mQueryContact.buildUnitAndUser(argUnit.getDpID());
        showData(list, argUnit);
    }

    /**
     * Puts a level's units and employees into the tree on the UI thread, running at once when
     * already on it.
     */
    private void showData(final List<?> argEmployees, final Unit argUnit) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first call creates the adapter and expands both groups without scrolling.
                if (mExpandAdapter == null) {
                    mExpandAdapter = new ForwardContactSelectAdapter(ChatForwardSelectContactActivity.this, argEmployees);
                    mExpandListView.setAdapter(mExpandAdapter);
                    if (mExpandAdapter.getGroupCount() > 0) {
                        mExpandListView.expandGroup(0);
                        mExpandAdapter.setGroupClickStatus(0, 1);
                    }
                    if (mExpandAdapter.getGroupCount() > 1) {
                        mExpandListView.expandGroup(1);
                        mExpandAdapter.setGroupClickStatus(1, 1);
                    }
                } else {
                    // Later calls choose the saved scroll position: the top-level fields for null,
                    // otherwise the values stored on the unit.
                    int selectPosition;
                    int selectOffset;
                    if (argUnit == null) {
                        selectPosition = firstPagePosition;
                        selectOffset = firstPageOffsetY;
                    } else {
                        selectPosition = argUnit.getPosition();
                        selectOffset = argUnit.getOffset();
                    }
                    final int selectPosition2 = selectPosition;
                    final int selectOffset2 = selectOffset;
                    // The data is replaced before the groups are expanded again, since initGroup
                    // may remove an empty group and shift the indices.
                    mExpandAdapter.updateData(argEmployees);
                    if (mExpandAdapter.getGroupCount() > 0) {
                        mExpandListView.expandGroup(0);
                        mExpandAdapter.setGroupClickStatus(0, 1);
                    }
                    if (mExpandAdapter.getGroupCount() > 1) {
                        mExpandListView.expandGroup(1);
                        mExpandAdapter.setGroupClickStatus(1, 1);
                    }
                    // Posted so the selection applies after the list has laid out the new rows.
                    mExpandListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mExpandListView.setSelectionFromTop(selectPosition2, selectOffset2);
                        }
                    });
                }
            }
        });
    }

    /**
     * Switches between the search results and the organization tree; only one is visible at a
     * time.
     */
    public void setupQueryListViewVisiable(boolean visiable) {
        if (visiable) {
            mExpandListView.setVisibility(View.GONE);
            mQueryListView.setVisibility(View.VISIBLE);
        } else {
            mExpandListView.setVisibility(View.VISIBLE);
            mQueryListView.setVisibility(View.GONE);
            // Refreshes the tree when it comes back so its rows are redrawn.
            if (mExpandAdapter != null){
                mExpandAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Quits the search looper so its thread can end; when search never started the handler is null
     * and nothing is quit.
     */
    @Override
    protected void onDestroy() {
        if (mSearchThread.searchHandler != null) {
            mSearchThread.searchHandler.getLooper().quit();
        }
        super.onDestroy();
    }

    /**
     * Shows one tree level as up to two groups, sub-units and then staff, with any empty group
     * left out.
     */
    private class ForwardContactSelectAdapter extends BaseExpandableListAdapter {
        public static final int TYPE_UNIT = 1;
        public static final int TYPE_EMPLOYEE = 2;
        private Context mContext;
        private String[] group;
        private ArrayList<ArrayList<Object>> childs;
        /**
         * Per-group click status keyed by group position, where 0 means no status stored yet.
         */
        private HashMap<Integer, Integer> groupStatusMap = new HashMap<Integer, Integer>();
        private ChatDBHelper mDbHelper;
        public ForwardContactSelectAdapter(Context argContext, List<?> list) {
            mContext = argContext;
            // Chat database helper used to look up each employee's avatar.
            mDbHelper = ChatDBHelper.getInstant(mContext);
            initGroup(list);
        }

        /**
         * Sorts a level's items into the two groups; units go to group 0 and employees to group 1
         * before empty groups are removed.
         */
        private void initGroup(List<?> list) {
            // An empty or null list leaves no groups, so the list shows nothing.
            if (list == null || list.size() == 0) {
                group = new String[]{};
            } else {
                groupStatusMap.clear();
                int count = 0;
                // The two group labels in the same order as the child lists below.
                group = new String[]{"下属组织", "下属人员"};
                count = group.length;
                childs = new ArrayList<ArrayList<Object>>(count);

                for (int i = 0; i < group.length; i++) {
                    ArrayList<Object> childList = new ArrayList<Object>();
                    childs.add(childList);
                }
                int index = 0;
                for (Object obj : list) {
                    if (obj instanceof Unit) {
                        index = 0;
                        childs.get(index).add(obj);
                    } else if (obj instanceof Employee) {
                        index = 1;
                        childs.get(index).add(obj);
                    } else {
                        // Objects that are neither Unit nor Employee are skipped.
                        continue;
                    }
                }
                // Removes empty groups along with their labels; stepping i back re-checks the same
                // index after a removal.
                int childCount = group.length;
                for (int i = 0; i < childCount; i++) {
                    if (childs.get(i).size() == 0) {
                        // Example: no units and three employees: index 0 is removed, i returns to
                        // 0, and the staff group becomes group 0.
                        childs.remove(i);
                        group = (String[]) ArrayUtils.remove(group, i);
                        --childCount;
                        --i;
                    }
                }
            }
        }
        @Override
        public int getGroupCount() {
            if (group == null) {
                return 0;
            }
            return group.length;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Returns 0 before the child lists exist.
            if (childs == null || childs.get(groupPosition) == null) {
                return 0;
            }
            return childs.get(groupPosition).size();
        }

        @Override
        public String getGroup(int groupPosition) {
            return group[groupPosition];
        }

        /**
         * Returns a Unit or an Employee; callers tell them apart with instanceof.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childs.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Mixes the positions with the hash of the unit's dpID or the employee's uid; the sum is
         * taken in int, so it can wrap before widening to long.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {

            // Example: group 1, child 2 gives 1 * 31 + 2 = 33 before the hash is added.
            int groupId = groupPosition * 31 + childPosition;
            Object obj = getChild(groupPosition, childPosition);
            if (obj instanceof Unit) {
                return groupId + ((Unit) obj).getDpID().hashCode();
            } else {
                return groupId + ((Employee) obj).getUid().hashCode();
            }
        }

        /**
         * Ids depend on position, so they are not declared stable.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Reuses a recycled header through its holder and sets the expanded or collapsed
         * background on every bind.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            GroupViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.cms_group_item, null);
                holder = new GroupViewHolder();
                holder.groupName = (TextView) convertView.findViewById(R.id.group_name);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            if (isExpanded) {
                convertView.setBackgroundResource(R.drawable.title_bar_unfold);
            } else {
                convertView.setBackgroundResource(R.drawable.title_bar_packup);
            }
            holder.groupName.setText(getGroup(groupPosition));
            return convertView;
        }

        /**
         * Binds either a unit row or an employee row into the same recycled layout.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            ChildViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.forward_select_contact_child_item, null);
                holder = new ChildViewHolder();
                holder.unitName = (TextView) convertView.findViewById(R.id.unit_name);
                holder.childView = convertView.findViewById(R.id.childView);
                holder.name = (TextView) convertView.findViewById(R.id.contact_name);
                holder.title = (TextView) convertView.findViewById(R.id.contact_title);
                holder.unitNameLinear = (LinearLayout) convertView.findViewById(R.id.unit_name_linear);
                holder.avatar = (ImageView) convertView.findViewById(R.id.pic);
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }
            // Anything that is not a Unit is bound as an employee.
            Object item = getChild(groupPosition, childPosition);
            int type;
            if (item instanceof Unit) {
                type = TYPE_UNIT;
            } else {
                type = TYPE_EMPLOYEE;
            }
            if (item != null) {
                // Each branch sets both visibilities, since a recycled view may last have shown
                // the other kind of row.
                if (TYPE_UNIT == type) {
                    holder.childView.setVisibility(View.GONE);
                    holder.unitNameLinear.setVisibility(View.VISIBLE);
                    Unit unit = (Unit) item;
                    holder.unitName.setText(unit.getcName());
                } else if (TYPE_EMPLOYEE == type) {
                    holder.childView.setVisibility(View.VISIBLE);
                    holder.unitNameLinear.setVisibility(View.GONE);
                    Employee employee = (Employee) item;
                    holder.name.setText(employee.getName());
                    holder.title.setText(employee.gettName());
                    String AvatarStr = null;
                    // The avatar comes from the chat database by uid; with no entry, null is
                    // passed on to handleAvatar.
                    ChatUserInfo userInfo = mDbHelper.getIMUserInfoByUid(employee.getUid());
                    if (userInfo != null) {
                        AvatarStr = userInfo.getAvatarStr();
                    }
                    FriendEventListAdapter.handleAvatar(AvatarStr, holder.avatar,
                            ChatMessage.ChatType.Chat.getDes(), mContext);
                }

            }
            return convertView;
        }

        /**
         * Children must be selectable for the child click listener to fire.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        class GroupViewHolder {
            TextView groupName;
        }

        class ChildViewHolder {
            TextView unitName;
            TextView name;
            TextView title;
            LinearLayout unitNameLinear;
            View childView;
            ImageView avatar;
        }

        /**
         * Rebuilds the groups from a new level and redraws the list.
         */
        private void updateData(List<?> list) {
            initGroup(list);
            this.notifyDataSetChanged();
        }

        /**
         * Records a status for a group position, replacing any earlier one.
         */
        private void setGroupClickStatus(int groupPosition, int status) {
            groupStatusMap.put(groupPosition, status);
        }

        /**
         * Returns 0 for a group with no stored status.
         */
        private int getGroupClickStatus(int groupPosition) {
            int status = 0;
            if (groupStatusMap.containsKey(groupPosition)) {
                status = groupStatusMap.get(groupPosition);
            }
            return status;
        }
    }

    /**
     * Lists the employees found by a search and highlights the part of each row that matches the
     * query.
     */
    private class ForwardContactQueryListAdapter extends BaseAdapter {
        private List<Employee> mList;
        private Context mContext;
        private String mQuery;

        public ForwardContactQueryListAdapter(List<Employee> list, Context context, String query) {
            mList = list;
            mContext = context;
            mQuery = query;
        }

        @Override
        public int getCount() {
            // A null list counts as empty and getItem then returns null, which the click handler
            // checks for.
            return mList != null ? mList.size() : 0;
        }

        @Override
        public Employee getItem(int position) {
            return mList != null ? mList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds the department, name and title, and adds highlight spans when the query is not a
         * digit string starting with 0 or 1.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.forward_select_contact_query_item, null);
                holder = new ViewHolder();
                holder.deptName = (TextView) convertView.findViewById(R.id.contact_deptname);
                holder.name = (TextView) convertView.findViewById(R.id.contact_name);
                holder.namePinyin = (TextView) convertView.findViewById(R.id.contact_name_pinyin);
                holder.title = (TextView) convertView.findViewById(R.id.contact_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Employee item = getItem(position);
            if (item != null) {
                String name = item.getName();
                holder.deptName.setText(item.getpName());
                holder.name.setText(name);
                holder.title.setText(item.gettName());
                // Hidden by default on each bind so a recycled row does not keep an earlier
                // highlight line.
                holder.namePinyin.setVisibility(View.GONE);
                // Queries starting with 0 or 1 get no highlighting and show the plain name.
                if (StringUtils.hasText(mQuery) && !mQuery.startsWith("0") && !mQuery.startsWith("1")) {
                    if (!mQuery.startsWith("0") && !mQuery.startsWith("1")) {
                        String sNum = item.getsName();
                        String fNum = item.getfName();
                        SpannableString spssb = new SpannableString(name);
                        // The fName value is shown in parentheses, which moves every match index
                        // in it by one.
                        SpannableString spannableString = new SpannableString("(" + fNum + ")");
                        int indexofFnum = fNum.indexOf(mQuery);
                        // Example: fName zhangsan and query san give index 5, so the span covers 6
                        // to 9 in (zhangsan), the letters san.
                        if (indexofFnum != -1) {
                            spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), indexofFnum + 1, indexofFnum + 1 + mQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);     // 设置字体颜色
                            spannableString.setSpan(new BackgroundColorSpan(Color.BLUE), indexofFnum + 1, indexofFnum + 1 + mQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  // 设置字体背景色
                            holder.namePinyin.setText(spannableString);
                            holder.namePinyin.setVisibility(View.VISIBLE);
                        }

                        // When the query equals fName exactly, the whole name is highlighted.
                        if (mQuery.equals(fNum)) {
                            spssb.setSpan(new ForegroundColorSpan(Color.WHITE), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);     // 设置字体颜色
                            spssb.setSpan(new BackgroundColorSpan(Color.BLUE), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        // The index found in sName is applied to the name text itself, so it
                        // relies on sName lining up with the name character by character.
                        int indexOfSnum = sNum.indexOf(mQuery);
                        if (indexOfSnum != -1) {
                            spssb.setSpan(new ForegroundColorSpan(Color.WHITE), indexOfSnum, indexOfSnum + mQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);     // 设置字体颜色
                            spssb.setSpan(new BackgroundColorSpan(Color.BLUE), indexOfSnum, indexOfSnum + mQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        holder.name.setText(spssb);
                    }
                }
            }

            return convertView;
        }

        class ViewHolder {
            TextView deptName;
            TextView name;
            TextView title;
            TextView namePinyin;
        }

        /**
         * Swaps in new results and the query used for highlighting, then redraws the list.
         */
        public void updataData(List<Employee> list, String query) {
            mList = list;
            mQuery = query;
            this.notifyDataSetChanged();
        }
    }

}
