/*
 * Covers one-to-one chat between the app's user and a second user on the stub IM server. Each test
 * logs in and opens the chat from the conversation list. The second user is either an ImPeer
 * client logged in over the IM protocol, which reports the requests it receives, or messages
 * stored directly on the server through sendAs. Holding and releasing the user's connection on the
 * server exposes the sending state, and dropping it shows the failure mark and the resend. The
 * row, shows and messageList helpers find message rows by their text in the visible list.
 */
package com.ixmelor.smartfront.chat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.chat.util.ChatEmHelper;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.ImPeer;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.smartfront.view.pullrefreshview.PullToRefreshMsgListView;
import com.ixmelor.stub.ImStubServer;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/**
 * Chat with a person: zhangsan on the app, lisi on another device (a bare IM client logged in to the stand-in, or
 * the stand-in storing a message of lisi's).
 */
@RunWith(AppTestRunner.class)
public class ChatActivityTest {

    private ImStubServer im;
    private Device device;

    @Before
    public void setUp() throws Exception {
        StubServers.agent();
        im = StubServers.im();
        device = new Device();
    }

    @Test
    public void textWithEmojiGoesFromSendingToSentReachesTheOtherUserAndTheAnswerShows() throws Exception {
        try (ImPeer lisi = ImPeer.logIn("lisi", "MOBILE")) {
            openChatWithLisi();
            // Holding the user's traffic on the server keeps the message unacknowledged, so the
            // sending spinner can be seen. release then lets the answer through.
            im.hold("zhangsan");
            send("你好[f001]");

            assertEquals(View.VISIBLE, row("你好[f001]").findViewById(R.id.pb_sending).getVisibility());
            im.release("zhangsan");
            device.waitUntil("the message to be sent",
                    () -> row("你好[f001]").findViewById(R.id.pb_sending).getVisibility() == View.GONE, 20000);
            assertEquals(View.GONE, row("你好[f001]").findViewById(R.id.msg_status).getVisibility());
            Spanned shown = (Spanned) ((TextView) row("你好[f001]").findViewById(R.id.tv_chatcontent)).getText();
            // The row is still found by its raw text, because the span sits over the characters.
            // Exactly one ImageSpan means the [f001] code became a single emoji image.
            assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);

            // The peer gets a SendMsg with the sender's id and the text encoded by textContent,
            // emoji code included.
            Map<String, String> received = lisi.await("SendMsg");
            assertEquals("zhangsan", received.get("USERID"));
            assertEquals(ImStubServer.textContent("你好[f001]"), received.get("CONTENT"));
            lisi.sendText("zhangsan", "收到，谢谢");
            // The reply only has to appear somewhere in the screen's description.
            device.waitUntil("lisi's answer", () -> device.describe().contains("收到，谢谢"), 20000);
        }
    }

    @Test
    public void historyComesOnEntryAndOlderPagesOnPullingDown() {
        // a page of 20 such messages is more than one frame can hold, so it comes in several parts
        for (int i = 1; i <= 25; i++) {
            // Each text is its number followed by 300 repetitions of one character, so every
            // message is long.
            im.sendAs("lisi", "zhangsan", ImStubServer.CONTENTTYPE_TXT,
                    ImStubServer.textContent(i + "号" + "长".repeat(300)));
        }
        openChatWithLisi();
        // Entry loads one page: 20 of the 27 messages with lisi, which are these 25 plus two from
        // the data file.
        device.waitUntil("a page of history", () -> messagesShown() == 20, 20000);

        // scrolled up to the oldest message shown, the user pulls the list down
        messageList().setSelection(0);
        device.settle();
        // Pulling the list down loads the older page, the remaining 7, so 20 + 7 = 27 rows.
        device.pullDown(R.id.pull_listView);

        // the 25 and the two older ones of the data file
        device.waitUntil("the older messages", () -> messagesShown() == 27, 20000);
    }

    @Test
    public void eachAnswerFindsItsMessageByIndex() {
        openChatWithLisi();
        // Both messages are queued while the connection is held, so their answers come back
        // together and must each be matched to the right message.
        im.hold("zhangsan");
        send("第一条");
        send("第二条");
        im.release("zhangsan");
        device.waitUntil("both to be sent", () -> row("第一条").findViewById(R.id.pb_sending).getVisibility() == View.GONE
                && row("第二条").findViewById(R.id.pb_sending).getVisibility() == View.GONE, 20000);

        List<Map<String, String>> stored = im.messagesBetween("zhangsan", "lisi");
        ChatDBHelper db = ChatDBHelper.getInstant(device.top());
        // The server's list ends with the newest, so the last two are the ones just sent. Each is
        // looked up in the app's database by its MESSAGEID, and the content must match.
        for (Map<String, String> message : stored.subList(stored.size() - 2, stored.size())) {
            assertEquals(message.get("CONTENT"), db.getMsgByMsgId(message.get("MESSAGEID")).getContent());
        }
    }

    @Test
    public void aMessageLostWithTheConnectionFailsAndATapSendsItAgain() {
        openChatWithLisi();
        // With the connection dropped the send fails, and the status mark becomes visible on the
        // row.
        im.dropConnections("zhangsan");
        send("在吗");
        device.waitUntil("the failure mark", () -> row("在吗").findViewById(R.id.msg_status).getVisibility()
                == View.VISIBLE, 20000);
        // The app reconnects on its own; the resend is tapped only once the user is online again.
        device.waitUntil("the connection to come back", () -> im.isOnline("zhangsan"), 20000);

        row("在吗").findViewById(R.id.msg_status).performClick();

        // 3 is the two messages the data file already holds between the users plus the resent one.
        device.waitUntil("the message to be sent", () -> im.messagesBetween("zhangsan", "lisi").size() == 3, 20000);
        device.waitUntil("the sent mark", () -> row("在吗").findViewById(R.id.pb_sending).getVisibility() == View.GONE
                && row("在吗").findViewById(R.id.msg_status).getVisibility() == View.GONE, 20000);
    }

    @Test
    public void aTextOverNineThousandBytesIsRefused() {
        openChatWithLisi();
        device.click(R.id.switch_text_list);
        // Per the test's name the limit is 9000 bytes. 4500 of this character plus "!" is refused,
        // while the 4500 alone below is accepted. So each such character counts as two bytes and
        // the "!" puts the text one byte over.
        String tooLong = "长".repeat(4500) + "!";
        device.type(R.id.input, tooLong);
        device.click(R.id.send);

        assertEquals("发送消息内容超长，请分条发送。", ShadowToast.getTextOfLatestToast());
        // The refused text stays in the input so the user can shorten it.
        assertEquals(tooLong, ((EditText) device.top().findViewById(R.id.input)).getText().toString());
        device.type(R.id.input, "长".repeat(4500));
        device.click(R.id.send);
        device.waitUntil("the message at the limit", () -> im.messagesBetween("zhangsan", "lisi").size() == 3, 20000);
        // Only one MSendMsg request reached the server, so the refused attempt sent nothing.
        assertEquals(1, im.requestCount("zhangsan", "MSendMsg"));
    }

    /** The user types "好]" and taps the delete key of the emoji panel: the "]" goes, "好" stays, the chat stays up. */
    @Test
    public void theEmojiDeleteKeyRemovesABracketWithNoEmojiBeforeIt() {
        openChatWithLisi();
        // The input may be hidden when the chat opens; the switch shows it.
        if (device.top().findViewById(R.id.input).getVisibility() != View.VISIBLE) {
            device.click(R.id.switch_text_list);
        }
        device.type(R.id.input, "好]");
        EditText input = device.top().findViewById(R.id.input);
        input.setSelection(input.length()); // the cursor after the text, as after typing it
        device.click(R.id.face_switch_btn);

        GridView page = emojiPageShown();
        // The delete key sits at index PER_COUNT, the last cell of the page.
        page.performItemClick(page.getChildAt(ChatEmHelper.PER_COUNT), ChatEmHelper.PER_COUNT, ChatEmHelper.PER_COUNT);
        device.settle();

        assertEquals("好", input.getText().toString());
        // The screen's description is the failure message, so a crash or a finished chat shows
        // what was on screen.
        assertTrue(device.describe(), device.top() instanceof ChatActivity && !device.top().isFinishing());
    }

    /**
     * Logs in, waits for the peer's name to show in the conversation list, and opens that chat.
     * The tests call it after preparing their server data.
     */
    private void openChatWithLisi() {
        device.launchAndLogIn("zhangsan", "123456");
        device.waitUntil("李四 in the list", () -> device.describe().contains("李四"), 20000);
        device.clickText("李四");
        assertTrue(device.describe(), device.top() instanceof ChatActivity);
    }

    /**
     * Switches to the text input if it is hidden, then types the text and taps send.
     */
    private void send(String text) {
        if (device.top().findViewById(R.id.input).getVisibility() != View.VISIBLE) {
            device.click(R.id.switch_text_list);
        }
        device.type(R.id.input, text);
        device.click(R.id.send);
    }

    private ListView messageList() {
        return ((PullToRefreshMsgListView) device.top().findViewById(R.id.pull_listView)).getRefreshableView();
    }

    /**
     * Subtracts the list's header and footer views, such as the pull-to-refresh header, so only
     * message rows are counted.
     */
    private int messagesShown() {
        ListView list = messageList();
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The page of the emoji panel on screen; its last cell is the delete key. */
    private GridView emojiPageShown() {
        // The pager keeps pages side by side as children; the one whose left edge equals the
        // scroll offset is the page on screen.
        ViewGroup pager = device.top().findViewById(R.id.face_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (GridView) pager.getChildAt(i);
            }
        }
        throw new AssertionError("no emoji page on " + device.describe());
    }

    /** The row of the message list showing the text. */
    private View row(String text) {
        // Only rows currently laid out are searched, so a message scrolled out of view is not
        // found and the AssertionError reports the screen.
        ListView list = messageList();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row \"" + text + "\" on " + device.describe());
    }

    /**
     * Depth-first search for a TextView whose text equals the string. contentEquals compares the
     * CharSequence, so a Spanned text with emoji spans still matches its raw characters.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
