/*
 * Exercises the password-change screen, reached through Me, Settings and the password row, against
 * the stub agent server. The setup logs in and opens the screen, keeping the login's activity. The
 * tests use that activity to read the logged-in user through ContextLogonManager and to see the
 * app return to it. One test checks that a valid change reaches the server, the in-memory user
 * and, when the password is remembered, the USER_REMS row. The other walks the local validation
 * rules and then a refusal by the server. The save helper fills all three fields and presses OK.
 */
package com.ixmelor.smartfront.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.TextView;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.AgentStubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Changing the password from the settings panel (密码修改). */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ChangePasswordTest {

    /**
     * Server whose stored password for a user the tests read and change directly.
     */
    private AgentStubServer agent;
    private Device device;
    /**
     * Activity returned by the login. It is the Context for the logon manager and the database,
     * and it is expected back on top once the success dialog is dismissed.
     */
    private Activity main;

    @Before
    public void openTheScreen() throws Exception {
        agent = StubServers.agent();
        device = new Device();
        main = device.launchAndLogIn("zhangsan", "123456");
        device.clickText("我");
        device.clickText("设置");
        device.clickText("密码修改");
        assertTrue(device.top() instanceof ChangePassword);
    }

    @Test
    public void theServerTakesTheNewPasswordAndThePhoneKeepsIt() {
        save("123456", "Abcdef12!", "Abcdef12!");
        // The change is answered asynchronously, so the test polls for up to 20 seconds until the
        // latest dialog is showing.
        device.waitUntil("the change", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("密码修改成功", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Abcdef12!", agent.password("zhangsan"));
        assertEquals("Abcdef12!", ContextLogonManager.get(main).getLoggedUser().getPassword());
        // A copy of the password is kept only when the user chose to remember it, so the USER_REMS
        // row is checked only in that case. try-with-resources closes the cursor.
        if (ContextLogonManager.get(main).getLoggedUser().isRemembePwd()) {
            try (Cursor row = AgentDataDbHelper.get(main).getReadableDatabase()
                    .rawQuery("SELECT WPWD FROM USER_REMS WHERE UID = ?", new String[] { "zhangsan" })) {
                assertTrue(row.moveToFirst());
                assertEquals("Abcdef12!", row.getString(0));
            }
        }
        // Pressing the positive button must leave the logged-in main activity on top again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        assertSame(main, device.top());
    }

    @Test
    public void theRulesStopABadChangeAndTheServersRefusalIsShown() {
        // A wrong old password shows the error at the end of the old-password message and clears
        // that field.
        save("654321", "Abcdef12", "Abcdef12");
        assertTrue(shown(R.id.oldPasswordMessage).endsWith("旧密码输入错误"));
        assertEquals("", shown(R.id.old_password));

        // The old password is correct from here on, so only the new-password rules fail. First
        // comes 5 characters, under the 8 minimum. Next is 9 characters with no capital or symbol,
        // judged weak. Last is a repeat that differs in its final digit, which shows a toast and
        // clears the new-password field.
        save("123456", "Abc12", "Abc12");
        assertTrue(shown(R.id.newPasswordMessage).endsWith("密码长度不能小于8个字符"));
        save("123456", "abcdefgh1", "abcdefgh1");
        assertTrue(shown(R.id.newPasswordMessage).endsWith("弱，密码不合乎示例集团安全规范"));
        save("123456", "Abcdef12", "Abcdef13");
        assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
        assertEquals("", shown(R.id.new_password));
        // None of the refused attempts reached the server's stored password.
        assertEquals("123456", agent.password("zhangsan"));

        // changed elsewhere meanwhile: the server refuses, and the phone keeps the password it had
        agent.setPassword("zhangsan", "Changed99");
        // The old password typed still matches the phone's copy, so the local check passes this
        // time. The server now holds a different one and refuses the change.
        save("123456", "Abcdef12", "Abcdef12");
        device.waitUntil("the refusal", () -> "密码修改失败：原密码错误".equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals("Changed99", agent.password("zhangsan"));
        // After a refusal the logged user keeps the password it had.
        assertEquals("123456", ContextLogonManager.get(main).getLoggedUser().getPassword());
    }

    /**
     * Fills the old, new and repeated password fields in that order, then presses OK; the rules
     * are applied on that click.
     */
    private void save(String oldPassword, String newPassword, String again) {
        device.type(R.id.old_password, oldPassword);
        device.type(R.id.new_password, newPassword);
        device.type(R.id.re_new_password, again);
        device.click(R.id.ok);
    }

    /**
     * Text of a TextView on the top activity, as a String for the assertions.
     */
    private String shown(int id) {
        return ((TextView) device.top().findViewById(id)).getText().toString();
    }
}
