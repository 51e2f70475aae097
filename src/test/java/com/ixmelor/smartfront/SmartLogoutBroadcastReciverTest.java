/*
 * Logs in and waits until the IM stub and the MQTT broker both see the user. It then logs out
 * through the settings panel and checks the following: the main screen finishes, the login screen
 * returns, no user stays logged, the agent stub counts one logout and holds no session, and the
 * user leaves IM and MQTT. logOut is public and static, so other tests can reuse the same taps.
 * The peeking receiver shadow applies to the whole class.
 */
package com.ixmelor.smartfront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.smartfront.login.LoginActivity;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.ShadowPeekingBroadcastReceiver;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.AgentStubServer;
import com.ixmelor.stub.ImStubServer;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Logout from the settings panel: the server, IM and MQTT are left, the screens close and the login shows again. */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowPeekingBroadcastReceiver.class)
public class SmartLogoutBroadcastReciverTest {

    private AgentStubServer agent;
    private ImStubServer im;
    private Device device;

    @Before
    public void setUp() throws Exception {
        // The stubs are started before the Device so the app's connections reach them.
        agent = StubServers.agent();
        im = StubServers.im();
        device = new Device();
    }

    @Test
    public void logoutEndsTheSessionEverywhereAndShowsTheLoginAgain() {
        Activity main = device.launchAndLogIn("zhangsan", "123456");
        // Logout is exercised only after both links are up, with up to 20 seconds allowed for them
        // to connect.
        device.waitUntil("IM and MQTT connected", () -> im.isOnline("zhangsan") && mqttConnected("zhangsan"), 20000);

        // The disconnect count before logout. Later the test waits for a rise above it, not a
        // fixed value, because earlier tests may already have disconnected this id.
        int mqttLeft = StubServers.mqttDisconnects("zhangsan");

        logOut(device);

        device.waitUntil("the login screen", () -> device.top() instanceof LoginActivity, 10000);
        assertTrue(main.isFinishing());
        assertFalse(ContextLogonManager.get(device.top()).isUserLogged());
        assertEquals(1, agent.logoutCount("zhangsan"));
        assertFalse(agent.hasSession("zhangsan"));
        // (a client of an earlier test's app may take the MQTT id back, so the broker's DISCONNECT tells)
        device.waitUntil("IM and MQTT left", () -> !im.isOnline("zhangsan")
                && StubServers.mqttDisconnects("zhangsan") > mqttLeft, 10000);
    }

    /** Opens the settings panel from the "me" tab and confirms 退出登录. */
    public static void logOut(Device device) {
        device.clickText("我");
        device.click(R.id.frontSet_view);
        device.click(R.id.quit);
        // The confirm dialog is the latest one shown, opened by the quit tap.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued work so the logout has taken effect before the caller's checks.
        device.settle();
    }

    /**
     * An IOException from asking the broker is rethrown unchecked, so this can be used inside the
     * waitUntil lambda.
     */
    private static boolean mqttConnected(String uid) {
        try {
            return StubServers.mqttClients().contains(uid);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
