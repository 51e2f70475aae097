package com.ixmelor.android.agents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.webkit.CookieSyncManager;

import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Singletons;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.AgentStubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Logon, the remembered session and logout, against the agent stand-in. */
@RunWith(AppTestRunner.class)
public class ContextLogonManagerTest {

    private Context context;
    private AgentStubServer agent;

    @Before
    public void setUp() throws Exception {
        agent = StubServers.agent();
        context = RuntimeEnvironment.getApplication();
        CookieSyncManager.createInstance(context);
    }

    @Test
    public void rightPasswordLogsOnAndTheSessionIsRestoredAfterARestart() throws Exception {
        User user = ContextLogonManager.get(context).logonAgent("zhangsan", "123456");

        assertTrue(ContextLogonManager.get(context).isUserLogged());
        assertEquals("zhangsan", user.getUid());
        assertEquals("张三", user.getName());
        assertEquals("1", rememberedColumn("zhangsan", "LOGGED"));
        assertTrue(agent.hasSession("zhangsan"));

        Singletons.reset();
        ContextLogonManager restarted = ContextLogonManager.get(context);
        assertFalse(restarted.isUserLogged());
        restarted.restoreRememberedLoggedSession();
        assertTrue(restarted.isUserLogged());
        assertEquals("zhangsan", restarted.getLoggedUser().getUid());
        assertEquals("123456", restarted.getLoggedUser().getPassword());
    }

    @Test
    public void wrongPasswordRaisesTheServersStatus() throws Exception {
        try {
            ContextLogonManager.get(context).logonAgent("zhangsan", "wrong");
            fail("logged on with a wrong password");
        } catch (AgentSecurityException e) {
            assertEquals("12", e.getCode());
        }
        assertFalse(ContextLogonManager.get(context).isUserLogged());
        assertEquals(0, agent.logonCount("zhangsan"));
    }

    @Test
    public void logoutForgetsTheRememberedSession() throws Exception {
        ContextLogonManager.get(context).logonAgent("zhangsan", "123456");

        ContextLogonManager.get(context).userLogoutWithoutSendBroadCast();

        assertFalse(ContextLogonManager.get(context).isUserLogged());
        assertEquals("0", rememberedColumn("zhangsan", "LOGGED"));
        assertEquals("", rememberedColumn("zhangsan", "WPWD"));
        ContextLogonManager.get(context).restoreRememberedLoggedSession();
        assertFalse(ContextLogonManager.get(context).isUserLogged());
    }

    private String rememberedColumn(String uid, String column) {
        Cursor cursor = AgentDataDbHelper.get(context).getReadableDatabase()
                .rawQuery("SELECT " + column + " FROM USER_REMS WHERE UID = ?", new String[] { uid });
        try {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }
}
