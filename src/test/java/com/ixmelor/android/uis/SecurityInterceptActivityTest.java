/*
 * Checks the silent re-logon of a remembered user. After a logged-in device loses its agent
 * session, a restart must reach the main screen through a new session. Once the account is
 * disabled, the same restart must end on the login screen with the remembered row logged out.
 */
package com.ixmelor.android.uis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.smartfront.login.LoginActivity;
import com.ixmelor.smartfront.main.MainActivity;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.AgentStubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The silent re-logon of a remembered user whose agent session has ended, and its refusal. */
@RunWith(AppTestRunner.class)
public class SecurityInterceptActivityTest {

    private AgentStubServer agent;
    private Device device;

    @Before
    public void setUp() throws Exception {
        agent = StubServers.agent();
        device = new Device();
    }

    @Test
    public void anEndedSessionIsRenewedSilentlyAndARefusedOneEndsInTheLogin() throws Exception {
        device.launchAndLogIn("zhangsan", "123456");
        agent.endSessions("zhangsan");

        device.restart();
        // The re-logon runs in the background, so the test polls up to 10 seconds for the new
        // session. The logon count of 2 covers the first login and the silent one.
        device.waitUntil("a new agent session", () -> agent.hasSession("zhangsan"), 10000);
        assertTrue(device.describe(), device.top() instanceof MainActivity);
        assertEquals(2, agent.logonCount("zhangsan"));

        agent.endSessions("zhangsan");
        agent.setEnabled("zhangsan", false);
        device.restart();
        device.waitUntil("the login screen", () -> device.top() instanceof LoginActivity, 10000);
        assertFalse(ContextLogonManager.get(device.top()).isUserLogged());
        // The count stays at 2, so the refused attempt adds no logon. The remembered row is kept,
        // but it is marked not logged and its stored password is blanked.
        assertEquals(2, agent.logonCount("zhangsan"));
        Cursor remembered = AgentDataDbHelper.get(device.top()).getReadableDatabase()
                .rawQuery("SELECT LOGGED, WPWD FROM USER_REMS WHERE UID = ?", new String[] { "zhangsan" });
        assertTrue(remembered.moveToFirst());
        assertEquals(0, remembered.getInt(0));
        assertEquals("", remembered.getString(1));
        remembered.close();
    }
}
