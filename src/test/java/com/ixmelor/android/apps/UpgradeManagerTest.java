package com.ixmelor.android.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.AgentStubServer;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The upgrade check the main screen makes once the user is logged on. */
@RunWith(AppTestRunner.class)
public class UpgradeManagerTest {

    @Test
    public void aNewerVersionIsOfferedAndATapDownloadsItForTheInstaller() throws Exception {
        AgentStubServer agent = StubServers.agent();
        agent.setAppVersion("com.ixmelor.smartfront", 2, "1.1");
        Device device = new Device();
        Activity main = device.launchAndLogIn("zhangsan", "123456");
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        device.waitUntil("the offer", () -> shadowOf(manager).getAllNotifications().size() == 1, 20000);
        Notification offer = shadowOf(manager).getAllNotifications().get(0);
        assertTrue(String.valueOf(offer.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("1.1"));

        // a tap on the notification brings the main screen back with the upgrade
        main.startActivity(shadowOf(offer.contentIntent).getSavedIntent());
        device.settle();
        assertSame(main, device.top());
        device.waitUntil("the installer", () -> !device.outsideIntents().isEmpty(), 20000);
        Intent install = device.outsideIntents().get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        byte[] served;
        try (InputStream in = new URL("http://127.0.0.1:18080/appstore/com.ixmelor.smartfront/"
                + "com.ixmelor.smartfront-2.apk").openStream()) {
            served = in.readAllBytes();
        }
        try (InputStream in = main.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(served, in.readAllBytes());
        }
    }

    @Test
    public void theSameVersionStaysSilent() throws Exception {
        AgentStubServer agent = StubServers.agent();
        Device device = new Device();
        Activity main = device.launchAndLogIn("zhangsan", "123456");
        device.waitUntil("the check", () -> agent.versionChecks("zhangsan") == 1, 20000);
        List<Notification> shown = shadowOf((NotificationManager) main.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (Notification notification : shown) {
            assertTrue(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)),
                    notification.getChannelId() == null || !notification.getChannelId().equals("mobdits_upgrade"));
        }
    }
}
