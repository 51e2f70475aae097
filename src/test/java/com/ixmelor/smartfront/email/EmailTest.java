package com.ixmelor.smartfront.email;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.ImStubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The inbox of the logged user's mailbox, and reading a message from it or from a mail notice in a chat. */
@RunWith(AppTestRunner.class)
public class EmailTest {

    private GreenMail mail;
    private ImStubServer im;
    private Device device;

    @Before
    public void setUp() throws Exception {
        StubServers.agent();
        im = StubServers.im();
        mail = StubServers.mail();
        device = new Device();
        GreenMailUtil.sendTextEmail("zhangsan@corp.example", "李四 <lisi@corp.example>", "会议材料", "材料见附件目录",
                mail.getSmtp().getServerSetup());
        GreenMailUtil.sendTextEmail("zhangsan@corp.example", "王五 <wangwu@corp.example>", "周报", "本周工作已完成",
                mail.getSmtp().getServerSetup());
        device.launchAndLogIn("zhangsan", "123456");
    }

    @Test
    public void theInboxListsTheNewestFirst() {
        openInbox();

        ListView list = device.top().findViewById(R.id.message_list);
        assertEquals(2, list.getChildCount());
        assertEquals("王五", text(list.getChildAt(0), R.id.from));
        assertEquals("周报", text(list.getChildAt(0), R.id.subject));
        assertEquals("李四", text(list.getChildAt(1), R.id.from));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.email_new_tag).getVisibility());
    }

    @Test
    public void aMessageTappedInTheInboxIsShownAndNoLongerUnread() {
        openInbox();

        device.clickText("会议材料");
        waitForMessage();
        assertEquals("李四 <lisi@corp.example>", text(device.top().getWindow().getDecorView(), R.id.from));
        assertEquals("材料见附件目录", text(device.top().getWindow().getDecorView(), R.id.message_content));

        device.back();
        device.waitUntil("the inbox", () -> device.top() instanceof Email && !busy(), 20000);
        ListView list = device.top().findViewById(R.id.message_list);
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.email_new_tag).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.email_new_tag).getVisibility());
    }

    @Test
    public void aMailNoticeInTheMailChatOpensItsMessage() throws Exception {
        long uid = mail.getManagers().getImapHostManager()
                .getInbox(mail.getUserManager().getUser("zhangsan")).getMessageUids()[1];
        device.waitUntil("the chat to be online", () -> im.isOnline("zhangsan"), 20000);
        im.sendFromApp("email", "zhangsan", "7", "[{\"title\":\"[邮件]王五:周报\",\"scene\":\"emailinfo\","
                + "\"object_id\":\"[email]." + uid + "\"}]");
        device.waitUntil("the notice", () -> device.describe().contains("王五:周报"), 20000);

        device.clickText("王五:周报");
        device.clickText("周报");

        waitForMessage();
        assertEquals("周报", text(device.top().getWindow().getDecorView(), R.id.subject));
        assertEquals("本周工作已完成", text(device.top().getWindow().getDecorView(), R.id.message_content));
    }

    @Test
    public void aMessageDeletedMeanwhileIsReportedGone() throws Exception {
        openInbox();
        mail.purgeEmailFromAllMailboxes();

        device.clickText("周报");

        waitForMessage();
        assertEquals("邮件不存在或已被删除", text(device.top().getWindow().getDecorView(), R.id.no_data_message));
    }

    private void openInbox() {
        device.clickText("我");
        device.click(R.id.email_view);
        device.waitUntil("the inbox", () -> device.top() instanceof Email && !busy(), 20000);
    }

    private void waitForMessage() {
        device.waitUntil("the message", () -> device.top() instanceof EmailMessageView && !busy(), 20000);
    }

    private boolean busy() {
        return device.top().findViewById(R.id.email_refresh_progress).getVisibility() == View.VISIBLE;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
