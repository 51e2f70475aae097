/*
 * Tests the done-items query screen, reached from the done tab's search. The title field commits
 * on the keyboard's search action. The source filter lists systems fetched from the server in a
 * popup. The date filter keeps items before a chosen day. The second test fills the server with
 * enough done items to need a second page. It then starts a search or a date choice while page 2
 * is loading and checks that only the first page remains. Popups are fetched as the application's
 * latest popup window, and titles are compared in order without the footer rows.
 */
package com.ixmelor.smartfront.oa.workitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.oa.workitem.resultBean.Workitem;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.AgentStubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The query of done work items: by title, by source system (from the server's list) and up to a date. */
@RunWith(AppTestRunner.class)
public class QueryWorkitemActivityTest {

    private final Device device = new Device();

    @Test
    public void doneItemsAreFoundByTitleSourceAndDate() throws Exception {
        StubServers.agent();
        openQuery();

        device.type(R.id.edt_search_input, "报告");
        ((EditText) device.top().findViewById(R.id.edt_search_input)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForTitles("信息化项目立项报告");

        // An empty title removes the title filter, so both done items come back.
        device.type(R.id.edt_search_input, "");
        ((EditText) device.top().findViewById(R.id.edt_search_input)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForTitles("信息化项目立项报告", "4月部门例会纪要确认");

        device.click(R.id.from_filter);
        ListView systems = popup().getContentView().findViewById(R.id.listview);
        // The system list fills after a server reply; three entries are expected, and position 0
        // is used below to bring every item back.
        device.waitUntil("the systems", () -> systems.getCount() == 3, 10000);
        // Position 2 is the third entry; only the second done item belongs to it, and the filter's
        // label then shows that system's name.
        systems.performItemClick(null, 2, 2);
        device.settle();
        waitForTitles("4月部门例会纪要确认");
        assertEquals("会议系统", ((android.widget.TextView) device.top().findViewById(R.id.from_filter)).getText());

        device.click(R.id.from_filter);
        // Position 0 brings both items back, as with no source filter.
        systems.performItemClick(null, 0, 0);
        device.settle();
        waitForTitles("信息化项目立项报告", "4月部门例会纪要确认");

        device.click(R.id.date_filter);
        ((DatePicker) popup().getContentView().findViewById(R.id.date_picker)).updateDate(2024, 4, 1);
        popup().getContentView().findViewById(R.id.ok).performClick();
        device.settle();
        waitForTitles("4月部门例会纪要确认");
        assertEquals("2024-05-01之前", ((android.widget.TextView) device.top().findViewById(R.id.date_filter)).getText());
    }

    @Test
    public void aSearchOrADateChosenWhileMoreAreLoadingStartsAgainAtTheFirstPage() throws Exception {
        AgentStubServer agent = StubServers.agent();
        // Fourteen finished items plus the two already done make 16 done items, one more than a
        // page of 15.
        for (int i = 0; i < 14; i++) {
            agent.finishWorkItem(agent.addWorkItem("zhangsan", "F1003", "部门审核"));
        }
        openQuery();
        ListView list = device.top().findViewById(R.id.listview);
        // The footer row is the parent of its progress view; clicking it asks for the next page.
        View footer = (View) device.top().findViewById(R.id.footer_list_progress).getParent();
        EditText search = device.top().findViewById(R.id.edt_search_input);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Rows are counted without footers, so 15 means one full first page.
        device.waitUntil("the first page", () -> list.getCount() - list.getFooterViewsCount() == 15, 10000);

        // the footer asks for page 2, and a title search is committed before it comes
        list.performItemClick(footer, 15, 15);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForFirstPage(list, footer);

        // the same with a date chosen
        list.performItemClick(footer, 15, 15);
        device.top().findViewById(R.id.date_filter).performClick();
        ((DatePicker) popup().getContentView().findViewById(R.id.date_picker)).updateDate(2099, 0, 1);
        popup().getContentView().findViewById(R.id.ok).performClick();
        waitForFirstPage(list, footer);
    }

    private void openQuery() {
        device.launchAndLogIn("zhangsan", "123456");
        device.clickText("我");
        device.click(R.id.work_view_new);
        device.clickText("已办");
        device.clickText("搜索");
        assertTrue(device.top() instanceof QueryWorkitemActivity);
    }

    private void waitForFirstPage(ListView list, View footer) {
        // The footer's progress turns GONE when loading ends; settle lets any late page-2 answer
        // land first, so the count must still be 15 rather than 16.
        device.waitUntil("the answer", () -> footer.findViewById(R.id.footer_list_progress).getVisibility() == View.GONE,
                10000);
        device.settle();
        assertEquals(15, list.getCount() - list.getFooterViewsCount());
    }

    private PopupWindow popup() {
        // Robolectric's shadow of the application records the latest popup window shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private void waitForTitles(String... titles) {
        ListView list = device.top().findViewById(R.id.listview);
        // The shown titles are rebuilt on each poll and must match exactly and in order, so an
        // extra or missing row keeps the wait going.
        device.waitUntil(String.join(", ", titles), () -> {
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
                shown.add(((Workitem) list.getItemAtPosition(i)).title);
            }
            return shown.equals(List.of(titles));
        }, 10000);
    }
}
