/*
 * Runs the app with stub agent and IM servers and a stub MQTT broker reached through StubServers.
 * It logs a user in and publishes pushes to that user's topic or to the public one. The push
 * service is observed from outside: through the subscriptions the broker records, the
 * notifications the shadowed NotificationManager holds, and the intent behind each notification.
 * The screen left on top once a notification's intent is sent is checked too. appInFront sets
 * which task the ActivityManager reports in front, which decides here whether a push is shown.
 * waitUntilHandled and waitForNotification turn the service's asynchronous handling into waits the
 * assertions can follow.
 */
package com.ixmelor.smartfront.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.ixmelor.smartfront.chat.activity.ChatActivity;
import com.ixmelor.smartfront.chat.service.IMService;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.main.MainActivity;
import com.ixmelor.smartfront.oa.workitem.WorkItemActivity;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.ImPeer;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.ImStubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The push service: it connects after login, shows the pushes that reach the user while the app is in the
 * background, and carries the IM messages once the IM service has ended.
 */
@RunWith(AppTestRunner.class)
public class MyMqttServiceTest {

    /**
     * im is kept for the test that checks who is online on the IM server; the agent stub is
     * started in setUp but not kept.
     */
    private ImStubServer im;
    private Device device;

    @Before
    public void setUp() throws Exception {
        StubServers.agent();
        im = StubServers.im();
        device = new Device();
    }

    @Test
    public void afterLoginItLogsInAsTheUserAndSubscribesToThePublicAndTheUsersTopic() {
        // the broker lets a client in only with the user's id and password
        List<String> subscriptions = logInAndWaitForPush("zhangsan");

        // Only the subscriptions made by this log-in are compared: the public topic first, then
        // the user's own.
        assertEquals(Arrays.asList("publicTopic@1", "zhangsan@1"), subscriptions);
    }

    @Test
    public void aPushShowsOnlyInTheBackgroundAndASystemReminderOpensTheWorkItems() throws Exception {
        logInAndWaitForPush("zhangsan");
        // While the task list reports the app in front, neither push may notify; waiting for the
        // second to be handled covers the first too, since pushes are handled in order.
        appInFront(true);
        StubServers.mqttPublish("zhangsan", push("IMpush", "前台消息", "IM|USER|lisi"));
        StubServers.mqttPublish("zhangsan", push("IMpush", "前台标记", "IM|USER|wangwu"));
        waitUntilHandled("前台标记");

        device.home();
        // After going home the task list names another app, so the next push must produce a
        // notification.
        appInFront(false);
        StubServers.mqttPublish("zhangsan", push("IMpush", "有新的待办", "IM|APP|system_remind"));
        Notification shown = waitForNotification("有新的待办");

        assertEquals("新消息:", shown.extras.getString(Notification.EXTRA_TITLE));
        // The push sent while in front left no notification behind, even after the app went to the
        // background.
        assertFalse(texts().toString(), texts().contains("前台消息"));
        shown.contentIntent.send();
        device.settle();
        assertTrue(device.describe(), device.top() instanceof WorkItemActivity);
    }

    @Test
    public void whenTheImServiceEndsTheImMessagesComeAsPushes() throws Exception {
        logInAndWaitForPush("zhangsan");
        device.waitUntil("IM logged in", () -> im.isOnline("zhangsan"), 20000);
        device.home();

        // Stopping the IM service and letting three seconds pass must take the user off the IM
        // server; only then must IM messages arrive as pushes.
        device.stopService(IMService.class);
        device.pass(3000);
        device.waitUntil("IM left", () -> !im.isOnline("zhangsan"), 10000);
        // A second IM client logs in as another user and writes to the logged-in one;
        // try-with-resources closes it after the checks.
        try (ImPeer lisi = ImPeer.logIn("lisi", "PC")) {
            lisi.sendText("zhangsan", "下午开会");
            Notification shown = waitForNotification("下午开会");

            assertEquals("新消息:", shown.extras.getString(Notification.EXTRA_TITLE));
            shown.contentIntent.send();
            device.settle();
            assertTrue(device.describe(), device.top() instanceof ChatActivity);
            // The chat opens with the sender as the opposite party.
            assertEquals("lisi", device.top().getIntent().getStringExtra("oppositeUid"));
        }
    }

    @Test
    public void thePayloadDecidesWhetherAndWhereANotificationLeads() throws Exception {
        logInAndWaitForPush("zhangsan");
        // Three of these give no notification: a different business code, a missing content, and a
        // payload that is not JSON.
        StubServers.mqttPublish("zhangsan", push("OApush", "别的业务", "IM|USER|u1"));
        StubServers.mqttPublish("zhangsan", push("IMpush", null, "IM|USER|u2"));
        StubServers.mqttPublish("zhangsan", "不是JSON");
        // This public-topic push has the same source as the last one, so both end in one
        // notification with number 2, showing the later push's text.
        StubServers.mqttPublish("publicTopic", push("IMpush", "私聊", "IM|USER|lisi"));
        StubServers.mqttPublish("zhangsan", push("IMpush", "群聊", "IM|CLUB|club0001"));
        StubServers.mqttPublish("zhangsan", push("IMpush", "应用", "IM|APP|workitem"));
        StubServers.mqttPublish("zhangsan", push("IMpush", "提醒", "IM|APP|system_remind"));
        StubServers.mqttPublish("zhangsan", push("IMpush", "未知类型", "IM|FOO|u3"));
        StubServers.mqttPublish("zhangsan", push("IMpush", "别的系统", "OA|USER|u4"));
        // Two lines of content with no source code; the ticker keeps the first line and appends a
        // marker, as checked below.
        StubServers.mqttPublish("zhangsan", push("IMpush", "行一\n行二", null));
        StubServers.mqttPublish("zhangsan", push("IMpush", "再一条私聊", "IM|USER|lisi"));
        // Only the last push is awaited; the earlier ones are done by then, because pushes are
        // handled in the order published.
        waitForNotification("再一条私聊");

        // one notification per source: nothing for another business, a missing content or no JSON
        List<String> texts = texts();
        // Sorting keeps the check independent of the order in which the notification manager lists
        // its notifications.
        Collections.sort(texts);
        assertEquals(Arrays.asList("再一条私聊", "别的系统", "应用", "提醒", "未知类型", "群聊", "行一\n行二"), texts);
        assertTarget("再一条私聊", ChatActivity.class, "lisi", ChatMessage.ChatType.Chat.getDes());
        assertEquals(2, notification("再一条私聊").number);
        assertTarget("群聊", ChatActivity.class, "club0001", ChatMessage.ChatType.GroupChat.getDes());
        assertTarget("应用", ChatActivity.class, "workitem", ChatMessage.ChatType.AppChat.getDes());
        assertTarget("提醒", MainActivity.class, "system_remind", ChatMessage.ChatType.AppChat.getDes());
        // An unknown chat type, another system prefix and a missing source each lead to
        // MainActivity without either extra, which assertTarget reads as null and -1.
        assertTarget("未知类型", MainActivity.class, null, -1);
        assertTarget("别的系统", MainActivity.class, null, -1);
        assertTarget("行一\n行二", MainActivity.class, null, -1);
        assertEquals("行一 [...]", notification("行一\n行二").tickerText.toString());
    }

    /** Logs the user in and waits until the app's push client has subscribed; returns what it subscribed to. */
    private List<String> logInAndWaitForPush(String uid) {
        // Counting first limits the wait and the result to subscriptions made by this log-in; with
        // two already recorded and four after it, the result is subList(2, 4).
        int before = StubServers.mqttSubscriptions(uid).size();
        device.launchAndLogIn(uid, "123456");
        device.waitUntil("the push client", () -> StubServers.mqttSubscriptions(uid).size() >= before + 2, 20000);
        List<String> subscriptions = StubServers.mqttSubscriptions(uid);
        return subscriptions.subList(before, subscriptions.size());
    }

    private static String push(String businessCode, String content, String sourceCode) {
        // The true argument keeps the keys in insertion order in the JSON text.
        JSONObject push = new JSONObject(true);
        push.put("businessCode", businessCode);
        push.put("content", content);
        push.put("sourceCode", sourceCode);
        return push.toJSONString();
    }

    /** What the activity manager tells of the task in front: the app's, or another app's. */
    private static void appInFront(boolean inFront) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Any package other than the app's stands for another app in front; a launcher package
        // matches the user having gone home.
        String packageName = inFront ? RuntimeEnvironment.getApplication().getPackageName() : "com.android.launcher";
        task.baseActivity = new ComponentName(packageName, packageName + ".Main");
        task.topActivity = task.baseActivity;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    /**
     * Waits until the push with this content has reached the service, then until its message thread has handled it
     * and every push before it (they reach the service in order).
     */
    private void waitUntilHandled(String content) throws InterruptedException {
        // First waits until the service has logged a line containing the content under the
        // MqttService tag, showing the push has arrived.
        device.waitUntil("the push " + content, () -> ShadowLog.getLogsForTag("MqttService").stream()
                .anyMatch(log -> log.msg.contains(content)), 10000);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("MQTT_MSG_thread".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                // A task posted to the message thread's looper runs after everything queued before
                // it, so the countdown means the push and all earlier ones are handled; a dead
                // thread is skipped.
                CountDownLatch handled = new CountDownLatch(1);
                new Handler(looper).post(handled::countDown);
                assertTrue(handled.await(10, TimeUnit.SECONDS));
            }
        }
    }

    private Notification waitForNotification(String text) {
        // Polls for up to twenty seconds, then looks the notification up once more to return it.
        device.waitUntil("a notification of " + text, () -> notification(text) != null, 20000);
        return notification(text);
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Notification notification(String text) {
        // Matches on the notification's main text only and returns the first match, or null when
        // none has that text.
        for (Notification notification : notifications()) {
            if (text.equals(notification.extras.getString(Notification.EXTRA_TEXT))) {
                return notification;
            }
        }
        return null;
    }

    private static List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (Notification notification : notifications()) {
            texts.add(notification.extras.getString(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    private static void assertTarget(String text, Class<?> screen, String oppositeUid, int chatType) {
        // The saved intent is the one the PendingIntent was built from; absent extras read as null
        // and -1, and the flags must be FLAG_ACTIVITY_CLEAR_TOP with no other flag.
        Intent intent = shadowOf(notification(text).contentIntent).getSavedIntent();
        assertEquals(text, screen.getName(), intent.getComponent().getClassName());
        assertEquals(text, oppositeUid, intent.getStringExtra("oppositeUid"));
        assertEquals(text, chatType, intent.getIntExtra("chatType", -1));
        assertEquals(text, Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
    }
}
