/*
 * Adds fifteen to-dos to the server for the user, then checks the "me" tab's to-do count and the
 * list's pages of 15 with a footer that loads the rest. It also checks a pull-down that reloads
 * the first page, the done tab, and the count after going back. Rows are counted without footers.
 * shownText yields null for a missing or hidden view, so a count that isn't shown never matches.
 */
package com.ixmelor.smartfront.oa.workitem;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.oa.workitem.resultBean.Workitem;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.smartfront.view.pullrefreshview.PullToRefreshListView;
import com.ixmelor.stub.AgentStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The unified work items: the to-do count of the "me" tab, the to-do list in pages of 15, pull to refresh, done. */
@RunWith(AppTestRunner.class)
public class WorkItemActivityTest {

    @Test
    public void toDoItemsArePagedRefreshedAndCountedOnTheMainScreen() throws Exception {
        AgentStubServer agent = StubServers.agent();
        for (int i = 0; i < 15; i++) {
            agent.addWorkItem("zhangsan", "F1002", "部门审核");
        }
        Device device = new Device();
        device.launchAndLogIn("zhangsan", "123456");
        device.clickText("我");
        // Eighteen is the fifteen added plus three to-dos already in the server.
        device.waitUntil("the to-do count", () -> "18".equals(shownText(device, R.id.txtDaibanNewDot_new)), 10000);

        device.click(R.id.work_view_new);
        ListView list = ((PullToRefreshListView) device.top().findViewById(R.id.pull_view)).getRefreshableView();
        device.waitUntil("the first page", () -> rows(list) == 15, 10000);
        // Selecting the last row brings the more-results footer into view so its text can be
        // clicked.
        list.setSelection(list.getCount() - 1);
        device.settle();
        device.clickText("查询更多结果");
        // The second page adds the remaining 3 of 18, and the footer then says there is no more
        // data.
        device.waitUntil("the second page", () -> rows(list) == 18, 10000);
        assertTrue(device.describe().contains("没有更多数据了"));

        agent.addWorkItem("zhangsan", "F1003", "部门审核");
        list.setSelection(0);
        device.settle();
        device.pullDown(R.id.pull_view);
        // After the reload only the first page of 15 is shown again, and its first row must carry
        // the expected title.
        device.waitUntil("the first page again", () -> rows(list) == 15
                && "信息化项目立项报告".equals(((Workitem) list.getItemAtPosition(0)).title), 10000);

        device.clickText("已办");
        device.waitUntil("the done items", () -> device.describe().contains("4月部门例会纪要确认"), 10000);
        assertTrue(device.describe().contains("信息化项目立项报告"));

        device.back();
        // Nineteen counts the item added before the reload.
        device.waitUntil("the new count", () -> "19".equals(shownText(device, R.id.txtDaibanNewDot_new)), 10000);
    }

    private static int rows(ListView list) {
        return list.getCount() - list.getFooterViewsCount();
    }

    private static String shownText(Device device, int id) {
        TextView view = device.top().findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
