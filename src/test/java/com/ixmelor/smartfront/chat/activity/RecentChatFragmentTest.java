/*
 * Drives the recent-conversations list through a Device and checks it against what the
 * ImStubServer holds and records. setUp starts both stub servers, logs in and waits until the
 * one-to-one and the club rows are both on screen, so every test begins with a filled list. The
 * list's rows are found through the list and row helpers, and TextViews inside them are read
 * through text. These helpers return null rather than failing, so they can be polled inside
 * waitUntil conditions. The tests cover the swipe menus, a pull-down refetch, and a dropped
 * connection followed by the resumed session.
 */
package com.ixmelor.smartfront.chat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.contact.Contacts;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.ImPeer;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.smartfront.view.pullrefreshview.PullRefreshHeaderSwipeListView;
import com.ixmelor.stub.ImStubServer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The recent conversations, first tab of the main screen, against the IM stand-in's data. */
@RunWith(AppTestRunner.class)
public class RecentChatFragmentTest {

    /**
     * IM server from setUp; the tests read pin order, online state and request counts from it and
     * push messages through it.
     */
    private ImStubServer im;
    private Device device;

    @Before
    public void setUp() throws Exception {
        // The agent server is started before the IM server and the device, so both exist before
        // the app launches and logs in.
        StubServers.agent();
        im = StubServers.im();
        device = new Device();
        device.launchAndLogIn("zhangsan", "123456");
        // Waiting for both rows means the server's conversations have been loaded into the list;
        // the last argument is the wait limit.
        device.waitUntil("the conversations", () -> row("李四") != null && row("信息化项目组") != null, 20000);
    }

    @Test
    public void theServersConversationsShowAndASwipeSticksOrDeletesOne() {
        assertEquals("请查收后回复", text(row("李四"), R.id.recent_list_item_msg));
        assertEquals("1", text(row("李四"), R.id.unreadmsgcount));
        // a club's newest message is shown after its sender (the name when the contacts are synchronised)
        assertTrue(text(row("信息化项目组"), R.id.recent_list_item_msg).endsWith(":项目计划已上传到群文件"));
        // once the apps are synchronised, an app's conversation is titled with the app's name
        device.waitUntil("the apps", () -> Contacts.count("SELECT COUNT(*) FROM T_THIRDAPP WHERE KEY = ?",
                "workitem") == 1, 20000);
        // Leaving and returning lets the list be rebuilt after the apps have synchronised, so the
        // app conversation can appear under the app's name.
        device.home();
        device.returnToApp();
        device.waitUntil("the work items' conversation", () -> row("待办事项") != null, 20000);
        // a person shows the picture of their avatar
        ImageView avatar = row("李四").findViewById(R.id.icon_avatar);
        // The cast assumes the avatar holds a BitmapDrawable; any other drawable type fails the
        // test with a ClassCastException.
        assertNotNull(((BitmapDrawable) avatar.getDrawable()).getBitmap());

        device.swipeLeft("李四");
        device.clickText("置顶");
        // Pinning is checked on screen, where the row becomes the list's first child, and on the
        // server, where its sort value becomes 1.
        device.waitUntil("李四 on top", () -> "李四".equals(text(list().getChildAt(0), R.id.recent_list_item_name)),
                20000);
        assertEquals(1, im.pinSort("zhangsan", ImStubServer.PMSG, "lisi"));

        device.swipeLeft("信息化项目组");
        device.clickText("删除");
        device.waitUntil("the club's conversation to go", () -> row("信息化项目组") == null, 20000);

        device.swipeLeft("李四");
        device.clickText("取消置顶");
        // Unpinning is awaited on the server, where the unpinned conversation reads a sort value
        // of 99.
        device.waitUntil("the pin to go", () -> im.pinSort("zhangsan", ImStubServer.PMSG, "lisi") == 99, 20000);
        // The deleted club conversation must not come back when the list is rebuilt after the
        // unpin.
        assertFalse(device.describe().contains("信息化项目组"));
    }

    @Test
    public void aSwipeOnAnotherRowWhileAMenuIsOpenOpensNoMenuAndIsTakenAsATapOnThatRow() {
        // The first swipe opens a menu on one row; the second, on a different row, must not open
        // another menu.
        device.swipeLeft("李四");
        device.swipeLeft("信息化项目组");
        // describe() is the failure message, so a failing run prints what the screen showed.
        assertTrue(device.describe(), device.top() instanceof ChatActivity);
        // The opened chat is the club's, recognised by its newest message.
        assertTrue(device.describe().contains("项目计划已上传到群文件"));
    }

    @Test
    public void pullingDownFetchesWhatChangedOnAnotherDevice() throws Exception {
        // zhangsan reads lisi's messages on his computer, which tells the phone nothing
        try (ImPeer computer = ImPeer.logIn("zhangsan", "PC")) {
            // LinkedHashMap keeps the fields in the order they are put.
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("MSGTYPE", ImStubServer.PMSG);
            fields.put("COMMID", "lisi");
            fields.put("MINMSGID", "MIN");
            fields.put("MAXMSGID", "MAX");
            fields.put("ROWNUM", "20");
            // Awaiting the reply makes sure the server has handled the fetch before the try block
            // closes the second session.
            computer.send("MGetMsgA", fields);
            computer.await("MGetMsgARet");
        }
        device.settle();
        // The unread mark is still visible before the pull, which shows the phone was not told of
        // the read.
        assertEquals(View.VISIBLE, row("李四").findViewById(R.id.unreadmsgcount).getVisibility());

        // The pull-down is the only trigger for the refetch in this test.
        device.pullDown(R.id.list_conversation);

        device.waitUntil("the unread mark to go",
                () -> row("李四").findViewById(R.id.unreadmsgcount).getVisibility() == View.GONE, 20000);
    }

    @Test
    public void aBannerShowsWhileTheServerIsOutOfReachAndTheSessionGoesOnAfter() {
        im.dropConnections("zhangsan");

        // The warning layout's visibility and its text must both match in the same poll.
        device.waitUntil("the banner", () -> device.top().findViewById(R.id.ll_warn).getVisibility() == View.VISIBLE
                && "服务器距离太远，无法连接".equals(text(device.top().getWindow().getDecorView(), R.id.tv_warn)), 20000);
        device.waitUntil("the banner to go", () -> device.top().findViewById(R.id.ll_warn).getVisibility()
                == View.GONE, 20000);
        assertTrue(im.isOnline("zhangsan"));
        // the new socket carries on the old session: no second log-in
        assertEquals(1, im.requestCount("zhangsan", "MLogin"));
        // The chat is opened before the peer sends, so delivery over the new socket is checked
        // inside an open chat.
        device.clickText("李四");
        im.sendAs("lisi", "zhangsan", ImStubServer.CONTENTTYPE_TXT, ImStubServer.textContent("网络恢复了吗"));
        device.waitUntil("lisi's new message", () -> device.describe().contains("网络恢复了吗"), 20000);
    }

    /**
     * A top activity without this list makes the cast yield null and getRefreshableView fail with
     * a NullPointerException.
     */
    private ListView list() {
        return ((PullRefreshHeaderSwipeListView) device.top().findViewById(R.id.list_conversation))
                .getRefreshableView();
    }

    /** The row of the conversation with that name, null when not shown. */
    private View row(String name) {
        ListView list = list();
        // Only the children currently laid out are searched, so a conversation scrolled out of
        // view counts as not shown.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.recent_list_item_name))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View parent, int id) {
        // A null parent, as row() returns when nothing matches, gives null instead of an
        // exception.
        TextView view = parent == null ? null : (TextView) parent.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
