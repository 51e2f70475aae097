/*
 * Launches the app before each test, which lands on the login screen, then drives the login form
 * against the agent stub. The right password reaches the main screen with its tab bar and exactly
 * one logon. A wrong password keeps the login screen, shows the server's message and clears the
 * password field. Going offline makes a retry ask to open network settings, with no logon made. A
 * user name without a password leaves the button inert.
 */
package com.ixmelor.smartfront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.smartfront.login.LoginActivity;
import com.ixmelor.smartfront.main.MainActivity;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.AgentStubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** The program's start: Logo leads to the main screen, which asks for login; login through the login screen. */
@RunWith(AppTestRunner.class)
public class StartTest {

    private AgentStubServer agent;
    private Device device;

    @Before
    public void setUp() throws Exception {
        agent = StubServers.agent();
        device = new Device();
        // Launching here means every test starts from the same login screen.
        device.launch();
    }

    @Test
    public void startAsksForLoginAndTheRightPasswordReachesTheMainScreen() {
        // describe() supplies the screen stack as the failure message.
        assertTrue(device.describe(), device.top() instanceof LoginActivity);

        device.logIn("zhangsan", "123456");

        assertTrue(device.top() instanceof MainActivity);
        assertTrue(ContextLogonManager.get(device.top()).isUserLogged());
        assertEquals(1, agent.logonCount("zhangsan"));
        assertEquals(View.VISIBLE, device.top().findViewById(R.id.radiogroup).getVisibility());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStaysOnLogin() {
        device.logIn("zhangsan", "654321");

        assertTrue(device.top() instanceof LoginActivity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("用户名或密码错误", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The password field is emptied after the rejection.
        assertEquals("", ((EditText) device.top().findViewById(R.id.userPassword)).getText().toString());
        assertFalse(ContextLogonManager.get(device.top()).isUserLogged());
    }

    /** After a wrong password the network goes; the user taps 登录 again and is asked to open the network settings. */
    @Test
    public void withoutNetworkLoginAsksToOpenTheNetworkSettings() {
        device.logIn("zhangsan", "654321");
        // Dismisses the error dialog, then takes the network away, so the second attempt is made
        // offline.
        device.clickText("确定");
        device.goOffline();

        device.logIn("zhangsan", "123456");

        assertTrue(device.top() instanceof LoginActivity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("当前无网络连接，是否进行网络设置",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Zero: neither the rejected attempt nor the offline one is counted as a logon.
        assertEquals(0, agent.logonCount("zhangsan"));
    }

    @Test
    public void anEmptyFieldLeavesTheLoginButtonDisabled() {
        device.type(R.id.user, "zhangsan");
        // With the password empty the button is not clickable, and a tap on it (below) sends
        // nothing.
        assertFalse(device.top().findViewById(R.id.btn_login).isClickable());

        device.click(R.id.btn_login);

        assertTrue(device.top() instanceof LoginActivity);
        assertEquals(0, agent.logonCount("zhangsan"));
    }
}
