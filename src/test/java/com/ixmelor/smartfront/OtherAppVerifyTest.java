/*
 * Starts the single-sign-on screen with an intent naming a calling package, as another app would,
 * and checks what the screen returns. With a user logged in, the screen finishes with RESULT_OK
 * and the user's id, password and auth code. With nobody logged in, the login screen comes first:
 * backing out of it cancels with no result intent, and a successful login answers OK. setUp starts
 * the agent stub before the Device exists.
 */
package com.ixmelor.smartfront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixmelor.smartfront.login.LoginActivity;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Another app asks for the logged user (single sign-on). */
@RunWith(AppTestRunner.class)
public class OtherAppVerifyTest {

    /**
     * Created fresh in setUp for each test.
     */
    private Device device;

    @Before
    public void setUp() throws Exception {
        StubServers.agent();
        device = new Device();
    }

    @Test
    public void theLoggedUserIsHandedToTheAskingApp() {
        device.launchAndLogIn("zhangsan", "123456");

        Activity verify = device.start(ask());
        // Finishing marks the moment the result has been set, so the result code and intent are
        // read only afterwards.
        device.waitUntil("the answer", verify::isFinishing, 10000);

        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        Intent answer = shadowOf(verify).getResultIntent();
        assertEquals("zhangsan", answer.getStringExtra("UID"));
        assertEquals("123456", answer.getStringExtra("PASSWORD"));
        assertEquals("AC-ZS-0001", answer.getStringExtra("AUTHCODE"));
    }

    @Test
    public void withNobodyLoggedTheLoginComesFirstAndGivingItUpRefuses() {
        Activity verify = device.start(ask());
        device.waitUntil("the login screen", () -> device.top() instanceof LoginActivity, 10000);
        // The back key leaves the login screen and returns to the sign-on screen, which is still
        // open (next assertion). A further back then refuses the request.
        device.backKey();
        assertSame(verify, device.top());
        device.back();
        // A refusal is RESULT_CANCELED with no result intent at all.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(verify).getResultCode());
        assertNull(shadowOf(verify).getResultIntent());

        // A second request in the same test checks that logging in, rather than backing out,
        // produces the answer.
        verify = device.start(ask());
        device.waitUntil("the login screen", () -> device.top() instanceof LoginActivity, 10000);
        device.logIn("zhangsan", "123456");
        device.waitUntil("the answer", verify::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        assertEquals("zhangsan", shadowOf(verify).getResultIntent().getStringExtra("UID"));
    }

    /** What the other app sends: its package name, to the sign-on screen. */
    private static Intent ask() {
        // An explicit component, so the intent goes straight to OtherAppVerify; PACKAGE_NAME is
        // the only extra sent.
        Intent intent = new Intent();
        intent.setClassName(RuntimeEnvironment.getApplication(), OtherAppVerify.class.getName());
        intent.putExtra("PACKAGE_NAME", "com.example.other");
        return intent;
    }
}
