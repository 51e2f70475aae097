/*
 * Walks the project team screen: the team list, nested teams and their members, all loaded from
 * the agent stub. Before login the test adds twenty members, m01 to m20, to the team T02. Its
 * member list then runs past one page and needs the footer row to load the rest. Finally it
 * searches members by text and opens a hit's card.
 */
package com.ixmelor.smartfront.contact;

import static com.ixmelor.smartfront.contact.Contacts.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.smartfront.view.pullrefreshview.PullRefreshHeaderSwipeListView;
import com.ixmelor.stub.AgentStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Project teams: the user's teams and their members from the server, a page at a time, and the member search. */
@RunWith(AppTestRunner.class)
public class ProjectTeamActivityTest {

    @Test
    public void teamsOpenDownwardsTheBackKeyClimbsAndMembersComeAPageAtATime() throws Exception {
        AgentStubServer agent = StubServers.agent();
        for (int i = 1; i <= 20; i++) {
            agent.addTeamMember("T02", String.format("m%02d", i));
        }
        Device device = Contacts.logInAndSync("zhangsan");
        Contacts.openTab(device);
        device.clickText("项目团队");
        shows(device, "信息化项目组", "年度会议筹备组");

        device.clickText("信息化项目组");
        shows(device, "移动办公小组", "李四", "钱七");
        device.clickText("移动办公小组");
        shows(device, "张三", "李四");
        assertFalse(device.describe().contains("钱七"));
        // The back key climbs one level inside the same screen: once to the parent team, again to
        // the team list, still in ProjectTeamActivity.
        device.backKey();
        shows(device, "钱七");
        device.backKey();
        assertTrue(device.top() instanceof ProjectTeamActivity);
        assertFalse(device.describe().contains("钱七"));

        // 23 members: a page of 20, then the footer row asks for the rest
        device.clickText("年度会议筹备组");
        shows(device, "m01");
        ListView list = ((PullRefreshHeaderSwipeListView) device.top().findViewById(R.id.pull_view)).getRefreshableView();
        assertEquals(1, list.getFooterViewsCount());
        // getCount includes one footer row; without it there are one header row and twenty
        // members.
        assertEquals(1 + 20, list.getCount() - 1);
        // Scrolling to the last row brings the footer into view, so clickText can find its loading
        // text.
        list.setSelection(list.getCount() - 1);
        device.settle();
        device.clickText("正在加载…");
        // The footer goes once every member has loaded, leaving one header and 23 members.
        device.waitUntil("the next page", () -> list.getFooterViewsCount() == 0, 5000);
        assertEquals(1 + 23, list.getCount());

        device.click(R.id.btn_search);
        device.type(R.id.edt_search_input, "li");
        // btn_search_cancel sends the typed text; the hidden progress bar marks the end of the
        // search.
        device.click(R.id.btn_search_cancel);
        device.waitUntil("the members found", () -> device.top().findViewById(R.id.progressbar)
                .getVisibility() != View.VISIBLE, 5000);
        shows(device, "李四", "赵六");
        assertFalse(device.describe().contains("张三"));
        device.clickText("李四");
        assertTrue(device.top() instanceof ContactDetail);
        device.waitUntil("the card", () -> "13800000002".equals(text(device, R.id.contact_mobile)), 5000);
    }

    /** Waits until the screen shows each text (the lists come from the server). */
    private static void shows(Device device, String... texts) {
        // Polls the screen description until it holds every text, for at most 10 s; the joined
        // texts name the wait.
        device.waitUntil(String.join(", ", texts), () -> {
            String shown = device.describe();
            for (String text : texts) {
                if (!shown.contains(text)) {
                    return false;
                }
            }
            return true;
        }, 10000);
    }
}
