/*
 * Checks the IM service after a normal app log-in: the session on the ImStubServer, the
 * conversations stored through ChatProvider, system notifications, and a forced log-out when the
 * same user logs in elsewhere. setUp starts both stub servers and logs in. Each test then polls
 * server state, the provider's conversation table as read by conversations(), or the notifications
 * kept by Robolectric's shadow NotificationManager as read by notifications().
 */
package com.ixmelor.smartfront.chat.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.widget.TextView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.activity.ChatActivity;
import com.ixmelor.smartfront.chat.util.ChatProvider;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.ImPeer;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.ImStubServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The IM service the main screen starts: its session with the IM stand-in, notifications, being logged out. */
@RunWith(AppTestRunner.class)
public class IMServiceTest {

    private ImStubServer im;
    private Device device;

    @Before
    public void setUp() throws Exception {
        StubServers.agent();
        im = StubServers.im();
        device = new Device();
        device.launchAndLogIn("zhangsan", "123456");
    }

    @Test
    public void theAppsLoginLogsTheUserInToTheImServerAndKeepsTheConversations() {
        device.waitUntil("the IM log-in", () -> im.isOnline("zhangsan"), 20000);
        // The LOGININFO the server recorded must name the Android client.
        assertTrue(im.userInfo("zhangsan").get("LOGININFO").contains("\"Android\""));

        // chatter -> "type/unread" as stored through the chat provider
        Map<String, String> expected = new HashMap<>();
        // Each value joins CONVERSATIONTYPE and UNREADNUM with a slash, as conversations() builds
        // it; the three conversations each start with one unread message.
        expected.put("lisi", "0/1");
        expected.put("club0001", "1/1");
        expected.put("workitem", "2/1");
        // Comparing whole maps means no extra conversation may be stored.
        device.waitUntil("the conversations to be stored", () -> expected.equals(conversations()), 20000);

        // messages sent back to back by someone without a conversation yet: all counted, the last one shown
        for (int i = 1; i <= 6; i++) {
            // The six messages go out with no wait between them, so the service must count every
            // one and not only the last.
            im.sendAs("wangwu", "zhangsan", ImStubServer.CONTENTTYPE_TXT, ImStubServer.textContent("第" + i + "条"));
        }
        // Adding to the same map requires the first three conversations to stay unchanged while
        // the new one appears with 6 unread.
        expected.put("wangwu", "0/6");
        device.waitUntil("six unread from wangwu", () -> expected.equals(conversations()), 20000);
        device.waitUntil("the last one in the list", () -> device.describe().contains("第6条"), 20000);
    }

    @Test
    public void aMessageWhileTheChatIsClosedIsNotifiedAndCountedAndTheNoticeOpensTheChat() throws Exception {
        device.waitUntil("the conversations", () -> device.describe().contains("李四"), 20000);
        // Leaving the app means the incoming message is not shown on screen, so a notification is
        // expected.
        device.home();

        // The notification text shows a different bracketed word where the message has its
        // bracketed code, while the list and the chat show the code as sent.
        im.sendAs("lisi", "zhangsan", ImStubServer.CONTENTTYPE_TXT, ImStubServer.textContent("开会了[f002]"));

        device.waitUntil("the notification", () -> notifications().size() == 1, 20000);
        Notification notification = notifications().get(0);
        assertEquals("李四", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("开会了[表情]", notification.extras.getString(Notification.EXTRA_TEXT));
        // back in the app, the newest conversation heads the list
        device.returnToApp();
        // The count is 2: the conversation's one unread message from setup plus this one.
        device.waitUntil("two unread", () -> device.describe().contains("开会了[f002]")
                && "2".equals(((TextView) device.top().findViewById(R.id.unreadmsgcount)).getText().toString()), 20000);

        // Sending the notification's PendingIntent acts as a tap on the notice.
        notification.contentIntent.send();
        // settle lets the started activity come up before top() is checked.
        device.settle();
        assertTrue(device.describe(), device.top() instanceof ChatActivity);
        device.waitUntil("the message in the chat", () -> device.describe().contains("开会了[f002]"), 20000);
    }

    @Test
    public void loggingInOnAnotherPhoneLogsThisOneOutUntilTheUserLogsInAgain() throws Exception {
        device.waitUntil("the conversations", () -> device.describe().contains("李四"), 20000);
        // The chat is opened first, so the log-out notice is expected over the chat screen.
        device.clickText("李四");

        // A second session for the same user, with the MOBILE client type, is what displaces this
        // device.
        try (ImPeer otherPhone = ImPeer.logIn("zhangsan", "MOBILE")) {
            device.waitUntil("the notice", () -> device.describe().contains("当前用户已在其他地方登陆，点击重新登陆"), 20000);

            device.clickText("当前用户已在其他地方登陆，点击重新登陆");

            // The other phone's log-in reply is read only after the click and must carry
            // RESULTCODE 100.
            assertEquals("100", otherPhone.await("MLoginRet").get("RESULTCODE"));
            // At least three MLogin requests for the user: this device's first log-in, the other
            // phone's log-in and this device's new log-in.
            device.waitUntil("the new log-in", () -> im.isOnline("zhangsan") && im.requestCount("zhangsan", "MLogin") >= 3,
                    20000);
        }
    }

    private Map<String, String> conversations() {
        Map<String, String> found = new HashMap<>();
        // The provider is queried through the top activity's resolver, and the cursor is closed
        // when the loop ends.
        try (Cursor cursor = device.top().getContentResolver().query(ChatProvider.CONTENT_CONV_URI,
                new String[] { "CHATTERID", "CONVERSATIONTYPE", "UNREADNUM" }, null, null, null)) {
            while (cursor.moveToNext()) {
                // A later row with the same CHATTERID overwrites the earlier one in the map.
                found.put(cursor.getString(0), cursor.getString(1) + "/" + cursor.getString(2));
            }
        }
        return found;
    }

    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) device.top().getSystemService(
                Context.NOTIFICATION_SERVICE);
        // The shadow keeps every notification that has been posted, so a count of exactly one also
        // rules out duplicates.
        return shadowOf(manager).getAllNotifications();
    }
}
