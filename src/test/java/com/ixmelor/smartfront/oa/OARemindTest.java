/*
 * Exercises the document reminders reached from the "me" tab: the first sync fills the to-do tab,
 * a search narrows it, items open read-only or as done, and the main screen's count follows. The
 * second test pulls while offline and expects a dialog. It then pulls again online after a
 * server-side addition and waits for the extra row. Both tests read titles through the CMSData
 * items behind the pull-to-refresh ListView. Both call showTab after each tab change, because the
 * tab's activity is not started for them.
 */
package com.ixmelor.smartfront.oa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TabActivity;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.cms.CMSData;
import com.ixmelor.smartfront.main.MainActivity;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.smartfront.view.pullrefreshview.PullToRefreshListView;
import com.ixmelor.stub.AgentStubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/** The reminders of the "me" tab: to-do and done lists synced from the server, searched by title, opened. */
@RunWith(AppTestRunner.class)
public class OARemindTest {

    private final Device device = new Device();

    @Test
    public void remindersAreSyncedSearchedAndOpened() throws Exception {
        StubServers.agent();
        device.launchAndLogIn("zhangsan", "123456");
        device.clickText("我");
        device.clickText("公文提醒");
        assertTrue(device.top() instanceof OARemind);
        showTab();
        // The toast's count ends in 3 while two rows are listed on this tab; the done tab later
        // lists one more.
        device.waitUntil("the sync", () -> titles().size() == 2, 10000);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("获取3条数据"));
        assertEquals(List.of("2024年5月办公用品采购申请", "关于召开2024年度工作会议的通知（发文）"), titles());

        device.clickText("搜索");
        device.type(R.id.edt_search_input, "采购");
        // The list is checked right after typing, with no search action, so the filter applies as
        // the text changes.
        assertEquals(List.of("2024年5月办公用品采购申请"), titles());
        device.clickText("2024年5月办公用品采购申请");
        assertTrue(device.top() instanceof OAContentPages);
        device.waitUntil("its form", () -> device.describe().contains("采购打印纸、硒鼓等办公用品"), 10000);
        assertTrue(device.describe().contains("只读"));

        device.back();
        device.back();
        device.clickText("已办");
        // The done tab also needs its activity started by hand.
        showTab();
        assertEquals(List.of("信息化项目立项报告"), titles());
        device.clickText("信息化项目立项报告");
        device.waitUntil("its form", () -> device.describe().contains("同意立项。"), 10000);
        assertTrue(device.describe().contains("已办详情"));

        device.back();
        device.back();
        device.back();
        assertTrue(device.top() instanceof MainActivity);
        // The main screen's dot shows 2, the number of to-do rows synced above.
        assertEquals("2", ((TextView) device.top().findViewById(R.id.txtDaibanNewDot)).getText().toString());
    }

    /** Pulling the list down offline shows the no-network dialog; back online, the next pull fetches a new reminder. */
    @Test
    public void aPullOfflineLeavesTheNextPullOnlineSyncing() throws Exception {
        AgentStubServer agent = StubServers.agent();
        device.launchAndLogIn("zhangsan", "123456");
        device.clickText("我");
        device.clickText("公文提醒");
        showTab();
        device.waitUntil("the sync", () -> titles().size() == 2, 10000);

        // goOffline returns the current network info, which goOnline needs to restore it.
        NetworkInfo online = device.goOffline();
        device.pullDown(R.id.pullview);
        // Passing describe() as the message prints the screen if no dialog is showing.
        assertTrue(device.describe(), ShadowDialog.getLatestDialog().isShowing());
        device.clickText("取消");

        // A new to-do is added server-side while offline, so only the online pull can bring it in,
        // giving three rows.
        agent.addWorkItem("zhangsan", "F1002", "部门审核");
        device.goOnline(online);
        device.pullDown(R.id.pullview);
        device.waitUntil("the second sync", () -> titles().size() == 3, 10000);
    }

    /** Robolectric's TabHost keeps the intent of the current tab instead of hosting its activity: start it. */
    private void showTab() {
        ShadowTabHost host = shadowOf(((TabActivity) device.top()).getTabHost());
        ShadowTabHost.ShadowTabSpec tab = Shadow.extract(host.getCurrentTabSpec());
        // The content intent is started from the tab activity itself so the tab's activity becomes
        // the top one; settle lets it load.
        device.top().startActivity(tab.getContentAsIntent());
        device.settle();
    }

    private List<String> titles() {
        // The rows sit in the inner ListView of the pull-to-refresh view; each item is a CMSData
        // whose getTitl gives the title.
        ListView list = ((PullToRefreshListView) device.top().findViewById(R.id.pullview)).getRefreshableView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((CMSData) list.getItemAtPosition(i)).getTitl());
        }
        return titles;
    }
}
