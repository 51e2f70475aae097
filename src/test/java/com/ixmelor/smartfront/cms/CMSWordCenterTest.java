/*
 * Seeds the agent stub server with 20 documents in one channel, logs in, and follows the discover
 * tab to the document centre and into the channel. It checks the channel list, the newest-first
 * order of the first page, and the two more documents the load-more entry brings. title reads a
 * document's title from the list's item at a position.
 */
package com.ixmelor.smartfront.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.newCms.NewCmsDocActivity;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.smartfront.view.pullrefreshview.PullToRefreshListView;
import com.ixmelor.stub.AgentStubServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The document centre of the discover tab: the channels, then a channel's documents, a page of 20 at a time. */
@RunWith(AppTestRunner.class)
public class CMSWordCenterTest {

    @Test
    public void channelsAreDownloadedAndAChannelListsItsDocumentsNewestFirstPageByPage() throws Exception {
        AgentStubServer agent = StubServers.agent();
        // Document i is dated on day i, zero-padded by %02d, so number 20 is the newest and must
        // head the list; for example, i = 7 gives day 07.
        for (int i = 1; i <= 20; i++) {
            Map<String, String> document = new HashMap<>();
            document.put("paperId", "N" + i);
            document.put("channelId", "1010101");
            document.put("title", "集团通知第" + i + "号");
            document.put("time", String.format("2024-06-%02d 09:00:00", i));
            document.put("body", "<p>通知" + i + "</p>");
            agent.putDocument(document);
        }
        Device device = new Device();
        device.launchAndLogIn("zhangsan", "123456");

        device.clickText("发现");
        device.clickText("资料中心");
        device.waitUntil("the channels", () -> device.describe().contains("分公司通知"), 20000);
        assertTrue(device.describe(), device.top() instanceof CMSWordCenter);

        device.clickText("通知公告");
        assertTrue(device.top() instanceof NewCmsDocActivity);
        device.waitUntil("the documents", () -> device.describe().contains("集团通知第20号"), 20000);
        ListView list = ((PullToRefreshListView) device.top().findViewById(R.id.ncms_doc_pullview))
                .getRefreshableView();
        // The adapter holds one item more than there are documents, so 20 documents give a count
        // of 21.
        assertEquals(20, list.getAdapter().getCount() - 1);
        assertEquals("集团通知第20号", title(list, 0));
        assertEquals("集团通知第1号", title(list, 19));

        // Scrolling to the last item brings the load-more entry into view before it is clicked.
        list.setSelection(list.getCount() - 1);
        device.settle();
        device.clickText("加载更多");
        device.waitUntil("the next page", () -> device.describe().contains("没有更多了"), 20000);
        // The second page adds two documents beyond the 20 put here, so the adapter count becomes
        // 23.
        assertEquals(22, list.getAdapter().getCount() - 1);
        assertEquals("分公司安全生产检查安排", title(list, 20));
        assertEquals("关于召开2024年度工作会议的通知", title(list, 21));
        // With documents listed, the hint for an empty channel stays hidden.
        assertEquals(View.GONE, device.top().findViewById(R.id.ncms_noDochint_txt).getVisibility());
    }

    private static String title(ListView list, int position) {
        return ((com.ixmelor.android.myentity.Document) list.getItemAtPosition(position)).getTitl();
    }
}
