package com.ixmelor.smartfront.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class MyMqttServiceTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        StubServers.agent();
        StubServers.im();
        device = new Device();
    }

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        int before = StubServers.mqttSubscriptions("zhangsan").size();
        device.launchAndLogIn("zhangsan", "123456");
        try { device.waitUntil("subscribed", () -> StubServers.mqttSubscriptions("zhangsan").size() >= before + 2, 20000); } finally { System.out.println("CLIENTS " + StubServers.mqttClients()); }
        System.out.println("SUBS " + StubServers.mqttSubscriptions("zhangsan"));
        device.home();
        StubServers.mqttPublish("zhangsan", "{\"businessCode\":\"IMpush\",\"content\":\"你好\",\"sourceCode\":\"IM|USER|lisi\"}");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        device.waitUntil("notification", () -> !shadowOf(nm).getAllNotifications().isEmpty(), 10000);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("NOTE " + n.extras + " " + n.contentIntent);
        }
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        device.settle();
        System.out.println(device.describe());
    }
}
