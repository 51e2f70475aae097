/*
 * Drives the logged-in app through the Me tab into settings and opens the settings screen from a
 * row of its list. It checks that the shortcut rows there open the contacts, IM-settings and email
 * screens. It then flips both chat switches on the IM settings screen and reopens the screen to
 * see that the new states were kept. Finally the stub IM server delivers a message from another
 * user, and the resulting notification must follow those switches: vibration on, no ticker text.
 * The two private helpers read a switch on the current screen and search the shadowed notification
 * list.
 */
package com.ixmelor.smartfront.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.Switch;

import com.ixmelor.smartfront.GenericFragmentActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.activity.ChatIMSetActivity;
import com.ixmelor.smartfront.email.Email;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.ImStubServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The settings screen (the panel's 设置 row): its shortcuts, and the chat switches it leads to. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AppSettingTest {

    @Test
    public void theShortcutsOpenTheirModulesAndTheChatSwitchesAreKeptAndObeyed() throws Exception {
        StubServers.agent();
        ImStubServer im = StubServers.im();
        Device device = new Device();
        device.launchAndLogIn("zhangsan", "123456");
        device.clickText("我");
        device.clickText("设置");
        ListView rows = device.top().findViewById(R.id.list_container);
        // Position 2 is the third row of the list, and 2 is also passed as the row id. settle lets
        // the started screen come to the top before the check below.
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        device.settle();
        assertTrue(device.top() instanceof AppSetting);
        device.clickText("通讯录");
        assertTrue(device.top() instanceof GenericFragmentActivity);
        device.back();

        device.clickText("即时通讯");
        assertTrue(device.top() instanceof ChatIMSetActivity);
        // The defaults before any change are vibration off and ticker on. The two clicks below
        // invert both, and reopening the screen after going back shows the values were stored, not
        // just held by the closed activity.
        assertFalse(switchOf(device, R.id.new_msg_vibrator_switch).isChecked());
        assertTrue(switchOf(device, R.id.visiable_new_msg_switch).isChecked());
        device.click(R.id.new_msg_vibrator_switch);
        device.click(R.id.visiable_new_msg_switch);
        device.back();
        device.clickText("即时通讯");
        assertTrue(switchOf(device, R.id.new_msg_vibrator_switch).isChecked());
        assertFalse(switchOf(device, R.id.visiable_new_msg_switch).isChecked());
        device.back();
        device.clickText("邮箱");
        assertTrue(device.top() instanceof Email);
        device.back();

        // a message then vibrates and shows no ticker
        device.waitUntil("the chat log-in", () -> im.isOnline("zhangsan"), 20000);
        // The wait above makes sure the app's IM session is online before the server delivers this
        // text to the logged-in user.
        im.sendAs("lisi", "zhangsan", ImStubServer.CONTENTTYPE_TXT, ImStubServer.textContent("下午开会"));
        NotificationManager manager = (NotificationManager) device.top().getSystemService(
                Context.NOTIFICATION_SERVICE);
        device.waitUntil("the message notification", () -> messageNotification(manager) != null, 20000);
        Notification notification = messageNotification(manager);
        // Masking with DEFAULT_VIBRATE isolates that one bit of the defaults field, so the check
        // holds whatever other default flags are set.
        assertEquals(Notification.DEFAULT_VIBRATE, notification.defaults & Notification.DEFAULT_VIBRATE);
        assertNull(notification.tickerText);
    }

    private static Switch switchOf(Device device, int id) {
        return device.top().findViewById(id);
    }

    /**
     * Scans the notifications posted so far through the Robolectric shadow and returns the first
     * whose text extra equals the sent message. Returning null means none yet, which the polling
     * wait relies on. String.valueOf turns a missing extra into the text "null", so notifications
     * without text do not match.
     */
    private static Notification messageNotification(NotificationManager manager) {
        List<Notification> all = shadowOf(manager).getAllNotifications();
        for (Notification notification : all) {
            if ("下午开会".equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return notification;
            }
        }
        return null;
    }
}
