package com.ixmelor.smartfront.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.app.ChangePassword;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The user's mail account, set up at login and kept in step with a password change. */
@RunWith(AppTestRunner.class)
public class MailAccountTest {

    private GreenMail mail;
    private Device device;

    @Before
    public void setUp() throws Exception {
        StubServers.agent();
        mail = StubServers.mail();
        device = new Device();
        device.launchAndLogIn("zhangsan", "123456");
    }

    @Test
    public void loginSetsUpTheUsersMailAccountOnTheConfiguredServers() {
        Account account = Preferences.getPreferences(device.top()).getDefaultAccount();

        assertEquals("zhangsan@corp.example", account.getEmail());
        assertEquals("张三", account.getName());
        assertEquals("imap://PLAIN:zhangsan:123456@127.0.0.1:18143", account.getStoreUri());
        assertEquals("smtp://zhangsan:123456@127.0.0.1:18025", account.getTransportUri());
    }

    /** The new password holds characters with a meaning in a URI: the mailbox opens and sends with it. */
    @Test
    public void afterAPasswordChangeTheMailboxReadsAndSendsWithTheNewPassword() throws Exception {
        device.clickText("我");
        device.clickText("设置");
        device.clickText("密码修改");
        assertTrue(device.describe(), device.top() instanceof ChangePassword);
        device.type(R.id.old_password, "123456");
        device.type(R.id.new_password, "Ab1:%2B+@x");
        device.type(R.id.re_new_password, "Ab1:%2B+@x");
        device.click(R.id.ok);
        device.waitUntil("the change", () -> device.describe().contains("密码修改成功"), 20000);
        device.clickText("我知道了");
        GreenMailUtil.sendTextEmail("zhangsan@corp.example", "lisi@corp.example", "会议材料", "材料",
                mail.getSmtp().getServerSetup());

        device.click(R.id.email_view);
        device.waitUntil("the inbox", () -> device.top() instanceof Email && !busy(), 20000);
        assertEquals(1, ((ListView) device.top().findViewById(R.id.message_list)).getCount());

        device.click(R.id.page_help);
        device.type(R.id.to, "lisi@corp.example");
        device.type(R.id.subject, "回复：会议材料");
        device.click(R.id.page_help);
        device.waitUntil("the message to be sent", () -> device.top() instanceof Email, 20000);
        assertEquals("回复：会议材料", mail.getReceivedMessagesForDomain("lisi@corp.example")[0].getSubject());
    }

    private boolean busy() {
        return device.top().findViewById(R.id.email_refresh_progress).getVisibility() == View.VISIBLE;
    }
}
