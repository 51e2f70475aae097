/*
 * Sends object and news cards from apps and service numbers through the IM server and checks what
 * tapping each card opens. The cards open a document page, a missing-document page, a web page, a
 * work-item form with its ids, and the mail screen. setUp logs in and waits for the IM session
 * before every test. openConversation is also called from other test classes. It waits until the
 * conversation row is visible, clicks it as a tap would, and expects the chat screen.
 */
package com.ixmelor.smartfront.publicnumber.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.WebActivity;
import com.ixmelor.smartfront.chat.activity.ChatActivity;
import com.ixmelor.smartfront.chat.smack.ChatConversation;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.email.Email;
import com.ixmelor.smartfront.newCms.DocumentDetailsActivity;
import com.ixmelor.smartfront.newCms.DocumentDetailsActivityTest;
import com.ixmelor.smartfront.newCms.NewCmsDocActivity;
import com.ixmelor.smartfront.oa.OASinglePageActivity;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.smartfront.view.pullrefreshview.PullToRefreshBase;
import com.ixmelor.stub.ImStubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The cards apps and service numbers send: each opens what it shows. */
@RunWith(AppTestRunner.class)
public class ObjectViewTest {

    /**
     * Prefix joined with a document id to build each card's address field.
     */
    private static final String PAPERS = "http://127.0.0.1:18080/dcloud/doc-cloud-service/paper/";

    private ImStubServer im;
    private Device device;

    @Before
    public void setUp() throws Exception {
        StubServers.agent();
        im = StubServers.im();
        device = new Device();
        device.launchAndLogIn("zhangsan", "123456");
        device.waitUntil("the IM log-in", () -> im.isOnline("zhangsan"), 20000);
    }

    @Test
    public void aDocumentCardOpensTheDocumentInItsChannelAndTheMenuTheChannel() {
        send("ecm_notice", ChatMessage.ContentType.OBJECT, "{\"title\":\"关于召开2024年度工作会议的通知\","
                + "\"scene\":\"docinfo\",\"object_id\":\"[1010101].P1001\",\"address\":\"" + PAPERS + "P1001\"}");
        openConversation(device, "ecm_notice");

        device.clickText("关于召开2024年度工作会议的通知");
        // the channels are not stored yet: they are downloaded first
        device.waitUntil("the document", () -> device.top() instanceof DocumentDetailsActivity, 20000);
        DocumentDetailsActivityTest.page(device, "关于召开2024年度工作会议的通知");
        // The document page also shows the channel the document belongs to.
        assertTrue(device.describe(), device.describe().contains("集团通知"));

        device.back();
        // The conversation's menu entry opens the document center on the channel list.
        device.clickText("文档中心");
        assertTrue(device.describe(), device.top() instanceof NewCmsDocActivity);
        assertTrue(device.describe().contains("通知公告"));
    }

    @Test
    public void aWithdrawnDocumentAWebPageAWorkItemAndTheMailOpenFromTheirCards() {
        send("ecm_notice", ChatMessage.ContentType.OBJECT, "{\"title\":\"已撤回的通知\",\"scene\":\"docinfo\","
                + "\"object_id\":\"[1010101].P9999\",\"address\":\"" + PAPERS + "P9999\"}");
        openConversation(device, "ecm_notice");
        device.clickText("已撤回的通知");
        // A card whose document the server doesn't have still opens the document page, which shows
        // the not-found text.
        DocumentDetailsActivityTest.page(device, "抱歉！您访问的资源不存在！");
        device.back();
        device.back();

        // One news message carries two articles as two JSON objects; the second article is tapped.
        send("sn_news", ChatMessage.ContentType.NEWS, "{\"title\":\"集团召开年度工作会议\",\"url\":\"http://127.0.0.1:18080/"
                + "news/1\"},{\"title\":\"分公司开展安全检查\",\"url\":\"http://127.0.0.1:18080/news/2\"}");
        openConversation(device, "sn_news");
        device.clickText("分公司开展安全检查");
        assertTrue(device.top() instanceof WebActivity);
        // WebActivity receives the article's url through the ARGUS extra.
        assertEquals("http://127.0.0.1:18080/news/2", device.top().getIntent().getStringExtra(WebActivity.ARGUS));
        device.back();
        device.back();

        send("app_travel", ChatMessage.ContentType.OBJECT, "{\"title\":\"2024年5月办公用品采购申请\","
                + "\"scene\":\"workiteminfo\",\"object_id\":\"[oa].W1002\",\"relation\":\"[oa].F1002:1\"}");
        openConversation(device, "app_travel");
        device.clickText("2024年5月办公用品采购申请");
        assertTrue(device.top() instanceof OASinglePageActivity);
        assertEquals("W1002", device.top().getIntent().getStringExtra(OASinglePageActivity.WORKITEMID));
        assertEquals("F1002", device.top().getIntent().getStringExtra(OASinglePageActivity.WORKITEMFLOWINSTANCE));
        device.back();
        device.back();

        send("email", ChatMessage.ContentType.OBJECT, "{\"title\":\"李四:会议材料\",\"scene\":\"emailinfo\","
                + "\"object_id\":\"[email].@all\"}");
        openConversation(device, "email");
        device.clickText("会议材料");
        // A mail card opens the Email screen.
        assertTrue(device.top() instanceof Email);
    }

    private void send(String app, String contentType, String contents) {
        // Contents may hold several JSON objects separated by commas; the brackets make them one
        // array, as the news card needs.
        im.sendFromApp(app, "zhangsan", contentType, "[" + contents + "]");
    }

    /** Taps the conversation with the user or app in the messages tab of the main screen once it shows there. */
    static void openConversation(Device device, String uid) {
        // Polls until the main screen's conversation list exists and holds the row among its
        // visible positions; conversations is called again on each poll since the top activity may
        // change.
        device.waitUntil("the conversation " + uid, () -> conversations(device) != null
                && position(conversations(device), uid) >= 0, 20000);
        ListView list = conversations(device);
        int position = position(list, uid);
        // getChildAt takes an index among the visible rows, so the first visible position is
        // subtracted from the adapter position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // performItemClick with the row, position and id runs the list's item click listener as a
        // tap would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        device.settle();
        assertTrue(device.describe(), device.top() instanceof ChatActivity);
    }

    private static ListView conversations(Device device) {
        // A null top activity or a screen without the conversation list gives null, which the wait
        // treats as not ready.
        PullToRefreshBase<?> pull = device.top() == null ? null : device.top().findViewById(R.id.list_conversation);
        return pull == null ? null : (ListView) pull.getRefreshableView();
    }

    private static int position(ListView list, String uid) {
        // Only visible positions are searched, so a conversation scrolled out of view gives -1.
        for (int i = list.getFirstVisiblePosition(); i <= list.getLastVisiblePosition(); i++) {
            Object item = list.getItemAtPosition(i);
            // Items that are not ChatConversation are skipped; the match is on the opposite
            // party's uid.
            if (item instanceof ChatConversation && uid.equals(((ChatConversation) item).getOpposite().getUid())) {
                return i;
            }
        }
        return -1;
    }
}
