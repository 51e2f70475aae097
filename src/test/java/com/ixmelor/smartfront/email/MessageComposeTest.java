package com.ixmelor.smartfront.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.contact.ContactDetail;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Writing and sending a message, from a contact's card: it arrives in the recipient's box. */
@RunWith(AppTestRunner.class)
public class MessageComposeTest {

    private GreenMail mail;
    private Device device;

    @Before
    public void setUp() throws Exception {
        StubServers.agent();
        mail = StubServers.mail();
        device = new Device();
        device.launchAndLogIn("zhangsan", "123456");
        device.clickText("通讯录");
        device.clickText("组织架构");
        device.clickText("赵六");
        assertTrue(device.describe(), device.top() instanceof ContactDetail);
        device.click(R.id.contact_shortcut_email);
        assertTrue(device.describe(), device.top() instanceof MessageCompose);
    }

    @Test
    public void aMessageToAContactArrivesInTheContactsBox() throws Exception {
        assertEquals("赵六 <zhaoliu@corp.example>", text(R.id.to));
        device.type(R.id.subject, "周报");
        device.type(R.id.message_content, "本周工作已完成");

        device.click(R.id.page_help);
        device.waitUntil("the message to be sent", () -> !(device.top() instanceof MessageCompose), 20000);

        MimeMessage[] received = mail.getReceivedMessagesForDomain("zhaoliu@corp.example");
        assertEquals(1, received.length);
        assertEquals("周报", received[0].getSubject());
        assertEquals("本周工作已完成", received[0].getContent());
        InternetAddress from = (InternetAddress) received[0].getFrom()[0];
        assertEquals("zhangsan@corp.example", from.getAddress());
        assertEquals("张三", from.getPersonal());
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutRecipientsNothingIsSent() {
        device.type(R.id.to, "");
        device.type(R.id.subject, "周报");

        device.click(R.id.page_help);

        assertTrue(device.top() instanceof MessageCompose);
        assertEquals("请填写收件人", ShadowToast.getTextOfLatestToast());
        assertEquals(0, mail.getReceivedMessages().length);
    }

    private String text(int id) {
        return ((TextView) device.top().findViewById(id)).getText().toString();
    }
}
