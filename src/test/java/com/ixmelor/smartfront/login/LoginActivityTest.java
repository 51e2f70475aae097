package com.ixmelor.smartfront.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.SmartLogoutBroadcastReciverTest;
import com.ixmelor.smartfront.main.MainActivity;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.AgentStubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Login from the start: the SMS second factor, the remembered session and the logon history. */
@RunWith(AppTestRunner.class)
public class LoginActivityTest {

    private AgentStubServer agent;
    private Device device;

    @Before
    public void setUp() throws Exception {
        agent = StubServers.agent();
        device = new Device();
        device.launch();
    }

    @Test
    public void smsCodeAskedByTheServerIsTakenAndOnlyTheRightOneLogsIn() {
        device.logIn("lisi", "123456");
        assertTrue(device.describe(), device.top() instanceof MessageValidateActivity);
        String code = agent.lastSmsCode("lisi");

        device.type(R.id.verification_code, "000000".equals(code) ? "111111" : "000000");
        device.click(R.id.enter);
        device.waitUntil("the wrong code's answer", () -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals("验证码错误，请重新输入", ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof MessageValidateActivity);

        device.type(R.id.verification_code, code);
        device.click(R.id.enter);
        device.waitUntil("the main screen", () -> device.top() instanceof MainActivity, 20000);
        assertEquals("lisi", ContextLogonManager.get(device.top()).getLoggedUser().getUid());
        assertTrue(agent.hasSession("lisi"));
    }

    @Test
    public void aCodeNoLongerValidLetsTheUserAskForANewOne() {
        enterACodeNoLongerValid();
        assertEquals("验证码已失效，请重新获取", ShadowToast.getTextOfLatestToast());
        device.click(R.id.resend_verification_code);
        device.waitUntil("a new code", () -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()), 10000);

        device.type(R.id.verification_code, agent.lastSmsCode("lisi"));
        device.click(R.id.enter);
        device.waitUntil("the main screen", () -> device.top() instanceof MainActivity, 20000);
    }

    /** The user asks for a new code and goes back at once: the code still comes and the app does not crash. */
    @Test
    public void leavingBeforeTheNewCodeComesDoesNotCrash() {
        enterACodeNoLongerValid();

        // tapped and left at once: device.click would wait for the answer first
        device.top().findViewById(R.id.resend_verification_code).performClick();
        device.back();
        device.waitUntil("a new code", () -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()), 10000);

        assertFalse(device.top() instanceof MessageValidateActivity);
    }

    /** lisi logs in, a newer code is sent, and he enters the one he was shown first. */
    private void enterACodeNoLongerValid() {
        device.logIn("lisi", "123456");
        String shown = agent.lastSmsCode("lisi");
        agent.newSmsCode("lisi");

        device.type(R.id.verification_code, shown);
        device.click(R.id.enter);
        device.waitUntil("the server's answer", () -> ShadowToast.getLatestToast() != null, 10000);
    }

    @Test
    public void aRememberedUserStartsOnTheMainScreenAndIsOfferedAgainAfterLogout() throws Exception {
        device.logIn("zhangsan", "123456");

        device.restart();
        assertTrue(device.describe(), device.top() instanceof MainActivity);

        SmartLogoutBroadcastReciverTest.logOut(device);
        device.waitUntil("the login screen", () -> device.top() instanceof LoginActivity, 10000);
        EditText user = device.top().findViewById(R.id.user);
        assertEquals("zhangsan", user.getText().toString());
        assertFalse(user.isEnabled());
        device.type(R.id.userPassword, "123456");
        device.click(R.id.btn_login);
        device.waitUntil("the main screen", () -> device.top() instanceof MainActivity, 20000);
        assertEquals("zhangsan", ContextLogonManager.get(device.top()).getLoggedUser().getUid());
    }
}
