/*
 * Drives the app on a simulated device against a stub agent server to check how a pending web
 * log-in is handled. In each test, the server creates a web log-in for the logged-in user. The
 * user then goes to the home screen and comes back, and QRLoginActivity must then be on top. Each
 * test answers it differently: by confirming it, by refusing it, or after the server has withdrawn
 * it. It then checks the state the server records and the screen left on top.
 */
package com.ixmelor.smartfront.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.AgentStubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A web log-in waiting for the phone: offered when the app comes to the front, confirmed or refused there. */
@RunWith(AppTestRunner.class)
public class QRLoginActivityTest {

    /**
     * Shared by all tests and set afresh by setUp before each one; main is the screen shown after
     * log-in, which every test expects back on top at its end.
     */
    private AgentStubServer agent;
    private Device device;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        agent = StubServers.agent();
        device = new Device();
        main = device.launchAndLogIn("zhangsan", "123456");
    }

    @Test
    public void aWaitingWebLoginIsOfferedWhenTheAppComesBackAndConfirmed() {
        String token = agent.createWebLogin("zhangsan", "W");
        // The offer is looked for when the app returns to the front, so the test leaves to the
        // home screen and comes back after the server has created the web log-in.
        device.home();
        device.returnToApp();
        device.waitUntil("the web login to confirm", () -> device.top() instanceof QRLoginActivity, 10000);

        device.click(R.id.login);
        device.waitUntil("the confirmation", () -> device.top() == main, 10000);
        assertEquals("confirmed", agent.webLoginState(token));
    }

    @Test
    public void aRefusedWebLoginIsNoLongerOffered() {
        String token = agent.createWebLogin("zhangsan", "D");
        device.home();
        device.returnToApp();
        device.waitUntil("the web login to confirm", () -> device.top() instanceof QRLoginActivity, 10000);

        device.click(R.id.cancel);
        // The refusal reaches the server asynchronously, so its state is polled before leaving and
        // returning again; had the offer come back, QRLoginActivity rather than main would be on
        // top.
        device.waitUntil("the refusal", () -> "cancelled".equals(agent.webLoginState(token)), 10000);
        device.home();
        device.returnToApp();
        assertSame(main, device.top());
    }

    @Test
    public void aWebLoginGivenUpMeanwhileShowsTheServersMessageAndOnlyCloses() {
        String token = agent.createWebLogin("zhangsan", "W");
        device.home();
        device.returnToApp();
        device.waitUntil("the web login to confirm", () -> device.top() instanceof QRLoginActivity, 10000);
        // The server withdraws the log-in while its offer is on screen, so the confirm tap that
        // follows gets a refusal back instead of a success.
        agent.cancelWebLogin(token);

        device.click(R.id.login);
        // The view is looked up before the wait, which holds because the offer screen stays on top
        // after the refused confirm rather than being replaced.
        TextView error = device.top().findViewById(R.id.login_errorinfo);
        device.waitUntil("the server's answer", () -> error.getVisibility() == View.VISIBLE, 10000);
        assertTrue(device.top() instanceof QRLoginActivity);
        assertEquals("登录请求已失效", error.getText().toString());
        assertEquals(View.GONE, device.top().findViewById(R.id.login).getVisibility());
        device.click(R.id.close);
        assertSame(main, device.top());
    }
}
