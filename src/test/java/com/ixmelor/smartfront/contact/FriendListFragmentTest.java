/*
 * Tests friends in the contacts tab against the agent and IM stub servers, checking each outcome
 * both on the screen and in the stub's own records through isFriend and friendRequestState.
 * openFriends logs in and opens the friends page without waiting for the contact sync, so the
 * tests wait for their rows themselves. ImPeer logs a second user in as a PC client inside
 * try-with-resources, to send requests or to await the messages the server passes on. Waits allow
 * 20 s for these IM round trips.
 */
package com.ixmelor.smartfront.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.ImPeer;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.ImStubServer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/**
 * Friends, from the contacts tab: the list the IM server keeps, a friend deleted by a swipe, a user of another
 * company found on the server and asked, and the requests the user answers.
 */
@RunWith(AppTestRunner.class)
public class FriendListFragmentTest {

    @Test
    public void theFriendListIsTheServersAndASwipeDeletesAFriendOnBothSides() throws Exception {
        StubServers.agent();
        ImStubServer im = StubServers.im();
        // The friendship is set on the server before login, and the list must show it alongside a
        // friend the stub already holds, so the list comes from the server.
        im.setFriends("zhangsan", "wangwu", true);
        Device device = openFriends("zhangsan");
        device.waitUntil("the friends", () -> device.describe().contains("王五"), 20000);
        assertTrue(device.describe().contains("李四"));

        // A left swipe reveals the delete action; deleting ends the friendship on the other user's
        // side too, while the other friend stays listed.
        device.swipeLeft("王五");
        device.clickText("删除");
        device.waitUntil("王五 to go", () -> !device.describe().contains("王五"), 20000);
        assertFalse(im.isFriend("wangwu", "zhangsan"));
        assertTrue(device.describe().contains("李四"));
    }

    @Test
    public void aUserFoundOnTheServerIsAskedAndTheRequestReachesHim() throws Exception {
        StubServers.agent();
        ImStubServer im = StubServers.im();
        // The peer is online before the request is sent, so await can receive the notice the
        // server forwards.
        try (ImPeer wangwu = ImPeer.logIn("wangwu", "PC")) {
            Device device = openFriends("zhangsan");
            device.click(R.id.btn_addFriend);
            assertTrue(device.describe(), device.top() instanceof SearchFriendActivity);
            device.type(R.id.edt_search_input, "王");
            // Typing alone does not search; btn_search_cancel sends the query to the server, whose
            // hits show with their department.
            device.click(R.id.btn_search_cancel);
            device.waitUntil("the result", () -> device.describe().contains("综合部"), 20000);
            device.clickText("王五");
            assertTrue(device.top() instanceof ContactDetail);
            // The add shortcut is only shown once the user info has loaded, so the click waits for
            // it.
            device.waitUntil("the user info", () -> device.top().findViewById(R.id.contact_shortcut_add).isShown(),
                    20000);

            device.click(R.id.contact_shortcut_add);
            device.waitUntil("the answer", () -> "等待验证".equals(ShadowToast.getTextOfLatestToast()), 20000);
            // The server records the pending request as "W", and the asked user gets a SendTMsg
            // from the friend app account naming the requester.
            assertEquals("W", im.friendRequestState("zhangsan", "wangwu"));
            Map<String, String> told = wangwu.await("SendTMsg");
            assertEquals(ImStubServer.FRIEND_APP, told.get("USERID"));
            assertTrue(told.get("CONTENT"), told.get("CONTENT").contains("张三"));

            // asked again, the server says so
            device.click(R.id.contact_shortcut_add);
            device.waitUntil("the answer", () -> "已申请，无需重新申请".equals(ShadowToast.getTextOfLatestToast()), 20000);
        }
    }

    @Test
    public void requestsAreAgreedRefusedAndDeletedAndBothSidesListsFollow() throws Exception {
        StubServers.agent();
        ImStubServer im = StubServers.im();
        // Setup before the device logs in: a server entry with false as its flag, then the peer's
        // own request to the user, confirmed by RESULT "1". The peer is closed again before the
        // device starts.
        im.setFriends("zhangsan", "lisi", false);
        try (ImPeer lisi = ImPeer.logIn("lisi", "PC")) {
            lisi.addFriend("zhangsan");
            assertEquals("1", lisi.await("MAddFriendRet").get("RESULT"));
        }
        Device device = new Device();
        device.launchAndLogIn("zhangsan", "123456");
        // the server's friend notices come as a conversation of its own
        device.waitUntil("the friend notice", () -> device.describe().contains("李四申请添加您为工作联系人"), 20000);
        // titled with the app's name once the apps are synchronised and the list is shown again
        device.waitUntil("the apps", () -> Contacts.count("SELECT COUNT(*) FROM T_THIRDAPP WHERE KEY = ?",
                ImStubServer.FRIEND_APP) == 1, 20000);
        device.home();
        device.returnToApp();
        device.clickText("好友通知");
        assertTrue(device.top() instanceof FriendEventActivity);
        // Both requests are listed: the peer's, and one the stub already holds.
        device.waitUntil("the requests", () -> device.describe().contains("王五")
                && device.describe().contains("李四"), 20000);

        device.clickText("王五");
        assertTrue(device.top() instanceof DealFriendEventActivity);
        // Agreeing changes the status line and makes them friends on the server; refusing below
        // records "N" and no friendship.
        device.click(R.id.agree);
        device.waitUntil("agreed", () -> Contacts.text(device, R.id.request_status).equals("已同意该申请"), 20000);
        assertTrue(im.isFriend("wangwu", "zhangsan"));
        device.back();

        device.clickText("李四");
        device.click(R.id.reject);
        device.waitUntil("refused", () -> Contacts.text(device, R.id.request_status).equals("已拒绝该申请"), 20000);
        assertEquals("N", im.friendRequestState("lisi", "zhangsan"));
        assertFalse(im.isFriend("lisi", "zhangsan"));
        device.back();

        device.waitUntil("the answered requests", () -> device.describe().contains("李四"), 20000);
        // Deleting a request only removes its row; the agreed one stays.
        device.swipeLeft("李四");
        device.clickText("删除");
        device.waitUntil("李四's request to go", () -> !device.describe().contains("李四"), 20000);
        assertTrue(device.describe().contains("王五"));

        // the requester's list holds the new friend, and so does the user's
        try (ImPeer wangwu = ImPeer.logIn("wangwu", "PC")) {
            // MGetFriend with GETTYPE OWN and an empty KEY asks for the peer's own friend list.
            // Its reply must name the user, so the agreed request made them friends on the
            // requester's side too.
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("GETTYPE", "OWN");
            fields.put("KEY", "");
            wangwu.send("MGetFriend", fields);
            assertEquals("张三", wangwu.await("MGetFriendRet").get("NAME"));
        }
        device.back();
        Contacts.openTab(device);
        device.clickText("好友");
        device.waitUntil("the new friend", () -> device.describe().contains("王五"), 20000);
        // the card the server sends knows him as a friend too
        device.clickText("王五");
        // The hidden progress bar marks the card as loaded; a friend's card shows the bottom bar
        // but no add shortcut.
        device.waitUntil("the user info", () -> !device.top().findViewById(R.id.progressBar).isShown(), 20000);
        assertTrue(device.top().findViewById(R.id.bottomView).isShown());
        assertFalse(device.top().findViewById(R.id.contact_shortcut_add).isShown());
    }

    private static Device openFriends(String uid) {
        Device device = new Device();
        device.launchAndLogIn(uid, "123456");
        Contacts.openTab(device);
        device.clickText("好友");
        return device;
    }
}
