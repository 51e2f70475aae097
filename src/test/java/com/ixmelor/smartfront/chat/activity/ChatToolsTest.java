/*
 * Robolectric tests drive the app through the Device helper and check both what the screen shows
 * and what reached the stub IM and agent servers. Most tests log in as zhangsan, open the chat
 * with lisi, act on a message through its long-click menu or the chat's extra panel, and then poll
 * a server record or the view description. Each test gets a fresh im and device from setUp. Nearly
 * every wait passes the same limit of 20000 to waitUntil, and the label it passes names what the
 * test is waiting for.
 */
package com.ixmelor.smartfront.chat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.ixmelor.android.utils.FileUtils;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.smack.Favourite;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.chat.util.IMConstants;
import com.ixmelor.smartfront.chat.view.ContextMenu;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.smartfront.view.pullrefreshview.PullToRefreshMsgListView;
import com.ixmelor.stub.AgentStubServer;
import com.ixmelor.stub.ImStubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * The tools around a chat of zhangsan (on the app) with lisi: the message menu, forward, favourites, my disk, the IM
 * settings and shake.
 */
@RunWith(AppTestRunner.class)
public class ChatToolsTest {

    /**
     * IM stub used to inject messages as other users and to read which messages, club posts, disk
     * files and online states it has recorded.
     */
    private ImStubServer im;
    /**
     * Drives the app: launching, clicks, typing, back navigation, network state, and describe(), a
     * text dump of the top screen used as the failure message of most assertions.
     */
    private Device device;

    /**
     * Calls StubServers.agent() but drops the result; tests that inspect favourites call it again
     * to get the agent stub.
     */
    @Before
    public void setUp() throws Exception {
        StubServers.agent();
        im = StubServers.im();
        device = new Device();
    }

    @Test
    public void theMessageMenuCopiesAddsToFavouritesAndResendsAFailedMessage() {
        im.sendAs("lisi", "zhangsan", ImStubServer.CONTENTTYPE_TXT, ImStubServer.textContent("下午开会"));
        openChatWithLisi();
        device.waitUntil("lisi's text", () -> device.describe().contains("下午开会"), 20000);

        device.longClickText("下午开会");
        assertTrue(device.describe(), device.top() instanceof ContextMenu);
        // A received message that was delivered has no failure, so the resend entry of its menu is
        // hidden.
        assertEquals(View.GONE, device.top().findViewById(R.id.chat_menu_item_resend).getVisibility());
        device.click(R.id.copy);
        // The clipboard is read through the top activity's system service, where the copy item put
        // the plain text of the message.
        ClipboardManager clipboard = (ClipboardManager) device.top().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("下午开会", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        device.longClickText("下午开会");
        device.clickText("收藏");
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        // The favourite is read back from the local chat database; it keeps the message content in
        // its stored form and lisi as sender.
        List<Favourite> favourites = new ChatDBHelper(device.top()).getFavourites();
        assertEquals(1, favourites.size());
        assertEquals(ImStubServer.textContent("下午开会"), favourites.get(0).getMessage());
        assertEquals("lisi", favourites.get(0).getSender());

        // a message lost with the connection offers resend, which sends it again once connected
        im.dropConnections("zhangsan");
        send("在吗");
        // The status view of the row turns visible once the send over the dropped connection has
        // failed.
        device.waitUntil("the failure mark", () -> row("在吗").findViewById(R.id.msg_status).getVisibility()
                == View.VISIBLE, 20000);
        device.waitUntil("the connection to come back", () -> im.isOnline("zhangsan"), 20000);
        // Counted only after the reconnect, so the wait expects exactly one new stored message
        // from the resend, for example 3 stored before and 4 after.
        int stored = im.messagesBetween("zhangsan", "lisi").size();
        device.longClickText("在吗");
        device.click(R.id.chat_menu_item_resend);
        // The label carries the message list as it was when the wait began, which makes a timeout
        // show what had reached the server.
        device.waitUntil("the message to be sent " + im.messagesBetween("zhangsan", "lisi"),
                () -> im.messagesBetween("zhangsan", "lisi").size() == stored + 1, 20000);
    }

    @Test
    public void aMessageIsForwardedToAContactPickedInTheOrganisationAndToAClub() {
        im.sendAs("lisi", "zhangsan", ImStubServer.CONTENTTYPE_TXT, ImStubServer.textContent("下午开会"));
        openChatWithLisi();
        device.waitUntil("lisi's text", () -> device.describe().contains("下午开会"), 20000);

        device.longClickText("下午开会");
        device.click(R.id.forward);
        // Picks the contact route of the forward dialog; the next two clicks open the department
        // and then the contact in it.
        device.click(R.id.contact_view);
        assertTrue(device.describe(), device.top() instanceof ChatForwardSelectContactActivity);
        device.clickText("信息中心");
        device.clickText("钱七");
        device.clickText("发送");
        // After sending, the app is back on a chat screen, which the next steps use as the chat
        // with qianqi.
        assertTrue(device.describe(), device.top() instanceof ChatActivity);
        device.waitUntil("the forward to reach qianqi", () -> im.messagesBetween("zhangsan", "qianqi").size() == 1,
                20000);
        // The forwarded content must equal lisi's original content, not a copy with changed text.
        assertEquals(ImStubServer.textContent("下午开会"),
                im.messagesBetween("zhangsan", "qianqi").get(0).get("CONTENT"));

        // from the chat with qianqi on to a club
        device.waitUntil("the forwarded text", () -> device.describe().contains("下午开会"), 20000);
        device.longClickText("下午开会");
        device.click(R.id.forward);
        device.click(R.id.group_view);
        device.waitUntil("the clubs", () -> device.describe().contains("信息化项目组"), 20000);
        device.clickText("信息化项目组");
        // The club may already hold messages, so the count taken before sending is also the index
        // of the forwarded post, for example 5 posts before put it at index 5.
        int clubMessages = im.clubMessages("club0001").size();
        device.clickText("发送");
        device.waitUntil("the forward to reach the club", () -> im.clubMessages("club0001").size() == clubMessages + 1,
                20000);
        assertEquals(ImStubServer.textContent("下午开会"), im.clubMessages("club0001").get(clubMessages).get("CONTENT"));
        // The club post is recorded with zhangsan as sender even though lisi wrote the text.
        assertEquals("zhangsan", im.clubMessages("club0001").get(clubMessages).get("SENDER"));
    }

    @Test
    public void aFavouriteIsSavedOnTheServerSentFromFavouritesAndDeleted() throws Exception {
        // Kept so the wait below can read the favourite's state from the agent stub.
        AgentStubServer agent = StubServers.agent();
        im.sendAs("lisi", "zhangsan", ImStubServer.CONTENTTYPE_TXT, ImStubServer.textContent("下午开会"));
        openChatWithLisi();
        device.waitUntil("lisi's text", () -> device.describe().contains("下午开会"), 20000);
        device.longClickText("下午开会");
        device.clickText("收藏");

        // picked in the favourites of the chat, it is sent to lisi
        int messages = im.messagesBetween("zhangsan", "lisi").size();
        // Opens the extra panel of the chat, which holds the button for sending a favourite.
        device.click(R.id.morebtn_switch_btn);
        device.click(R.id.btn_send_favourite);
        assertTrue(device.describe(), device.top() instanceof FavouriteActivity);
        device.clickText("下午开会");
        // Picking a favourite sends it and returns to the chat in one step.
        assertTrue(device.describe(), device.top() instanceof ChatActivity);
        device.waitUntil("the favourite to reach lisi", () -> im.messagesBetween("zhangsan", "lisi").size()
                == messages + 1, 20000);
        assertEquals(ImStubServer.textContent("下午开会"),
                im.messagesBetween("zhangsan", "lisi").get(messages).get("CONTENT"));
        // The id under which the server knows the favourite comes from the local database, where
        // the save stored it.
        String mid = new ChatDBHelper(device.top()).getFavourites().get(0).getmID();
        // State Y on the agent stub shows the favourite was saved there; favouriteState returns
        // null until a record with this id exists.
        device.waitUntil("the favourite on the server", () -> "Y".equals(favouriteState(agent, mid)), 20000);

        // managed from the mine page: a swipe deletes it here and on the server
        device.back();
        device.clickText("我");
        device.click(R.id.my_favourite);
        assertTrue(device.describe(), device.top() instanceof FavouriteActivity);
        // The left swipe reveals the delete action of the row, which the next click triggers.
        device.swipeLeft("下午开会");
        device.clickText("删除");
        assertTrue(device.describe(), !device.describe().contains("下午开会"));
        device.waitUntil("the removal on the server", () -> "N".equals(favouriteState(agent, mid)), 20000);
        // Deleting also clears the local database, not only the list and the server record.
        assertEquals(0, new ChatDBHelper(device.top()).getFavourites().size());
    }

    /** Offline, the user saves lisi's message and opens my favourites twice: it stays listed, and is saved once online. */
    @Test
    public void aFavouriteSavedOfflineStaysListedAndReachesTheServerOnceOnline() throws Exception {
        AgentStubServer agent = StubServers.agent();
        im.sendAs("lisi", "zhangsan", ImStubServer.CONTENTTYPE_TXT, ImStubServer.textContent("下午开会"));
        openChatWithLisi();
        device.waitUntil("lisi's text", () -> device.describe().contains("下午开会"), 20000);
        // The returned network info is kept so that goOnline can restore the same network later.
        NetworkInfo network = device.goOffline();
        device.longClickText("下午开会");
        device.clickText("收藏");

        // the favourites screen cannot reach the server; on the next visit the favourite is still there
        device.back();
        device.clickText("我");
        device.click(R.id.my_favourite);
        // Leaving and reopening the screen runs its server fetch a second time while offline; the
        // favourite must survive both failed fetches.
        device.back();
        device.click(R.id.my_favourite);
        assertTrue(device.describe(), device.describe().contains("下午开会"));
        ListView rows = device.top().findViewById(R.id.listview);
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0)); // the blank row above the list
        device.settle();
        // Clicking the blank row at position 0 opens nothing, so the favourites screen stays on
        // top.
        assertTrue(device.describe(), device.top() instanceof FavouriteActivity);

        // back online, the next visit saves it on the server
        device.goOnline(network);
        device.back();
        device.click(R.id.my_favourite);
        // Reopening the screen online is what pushes the favourite saved offline to the server.
        String mid = new ChatDBHelper(device.top()).getFavourites().get(0).getmID();
        device.waitUntil("the favourite on the server", () -> "Y".equals(favouriteState(agent, mid)), 20000);
    }

    @Test
    public void myDiskListsItsFoldersGoesBackUpUploadsAndDeletes() throws Exception {
        device.launchAndLogIn("zhangsan", "123456");
        device.clickText("我");
        device.click(R.id.my_disk);
        assertTrue(device.describe(), device.top() instanceof MyDiskActivity);
        // The received and sent folders are listed without any server call, before my folder is
        // opened.
        assertTrue(device.describe(), device.describe().contains("接收的文件") && device.describe().contains("发送的文件"));
        device.clickText("我的文件夹");
        device.waitUntil("my folder", () -> device.describe().contains("周报.xlsx"), 20000);
        device.clickText("资料");
        device.waitUntil("the sub folder", () -> device.describe().contains("制度汇编.pdf"), 20000);
        // The back key steps up one folder inside the disk screen rather than leaving it, so my
        // folder is listed again.
        device.backKey();
        device.waitUntil("my folder again", () -> device.describe().contains("周报.xlsx")
                && device.describe().contains("资料"), 20000);

        // a file of the phone is uploaded into my folder
        File plan = new File(device.top().getExternalFilesDir(null), "计划.txt");
        Files.write(plan.toPath(), "下周计划".getBytes(StandardCharsets.UTF_8));
        device.click(R.id.addfile);
        // The add button shows a popup window whose content view is the list of upload options.
        ListView options = (ListView) org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Picks the second option, which leads to the outside picker answered on the next steps.
        options.performItemClick(options.getChildAt(1), 1, 1);
        device.settle();
        // Answers the activity started for a result outside the app as if the user had picked the
        // new file.
        device.answerOutside(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(plan)));
        // The upload counts as done only when the stub holds the file and the list shows it.
        device.waitUntil("the upload", () -> diskFile("计划.txt") != null && device.describe().contains("计划.txt"),
                20000);

        // a swipe deletes a file
        device.swipeLeft("周报.xlsx");
        device.clickText("删除");
        // Both the stub's disk record and the row must be gone for the deletion to count.
        device.waitUntil("the deletion", () -> diskFile("周报.xlsx") == null
                && !device.describe().contains("周报.xlsx"), 20000);

        // in a chat, a file of my disk is picked and sent
        device.back();
        device.clickText("消息");
        device.waitUntil("李四 in the list", () -> device.describe().contains("李四"), 20000);
        device.clickText("李四");
        device.click(R.id.morebtn_switch_btn);
        device.click(R.id.btn_send_file);
        device.click(R.id.btn_goto_filehelper);
        assertTrue(device.describe(), device.top() instanceof MyDiskActivity);
        device.clickText("我的文件夹");
        device.waitUntil("my folder", () -> device.describe().contains("计划.txt"), 20000);
        device.clickText("计划.txt");
        assertTrue(device.describe(), device.top() instanceof ChatActivity);
        // Only the latest message is checked, so lisi's earlier messages do not satisfy the wait.
        device.waitUntil("the file to reach lisi", () -> {
            List<Map<String, String>> messages = im.messagesBetween("zhangsan", "lisi");
            return !messages.isEmpty() && "1".equals(messages.get(messages.size() - 1).get("CONTENTTYPE"));
        }, 20000);
        List<Map<String, String>> messages = im.messagesBetween("zhangsan", "lisi");
        String sent = messages.get(messages.size() - 1).get("CONTENT");
        // The message must carry the FILEID the stub gave the uploaded file, proving the disk copy
        // was sent and not a fresh upload.
        assertTrue(sent, sent.contains(diskFile("计划.txt").get("FILEID")) && sent.contains("计划.txt"));
    }

    /**
     * A taller screen lets more rows of the settings list be laid out, so getChildAt reaches the
     * rows these clicks need.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void theImSettingsCleanTheFileCacheAndTheSoundSwitchIsObeyed() throws Exception {
        // A 2048-byte file is put in the IM file folder before launch, so the settings screen
        // shows FormetFileSize(2048) as the cache size.
        File cached = new File(IMConstants.ALB_IMFILE_PATH, "旧文件.txt");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[2048]);
        device.launchAndLogIn("zhangsan", "123456");
        device.clickText("我");
        device.clickText("设置");
        ListView rows = device.top().findViewById(R.id.list_container);
        // Opens the third row of the settings list, which leads to the screen with the IM entry.
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        device.settle();
        device.clickText("即时通讯");
        assertTrue(device.describe(), device.top() instanceof ChatIMSetActivity);
        TextView fileSpace = device.top().findViewById(R.id.IM_set_fileSpace);
        assertEquals(FileUtils.FormetFileSize(2048), fileSpace.getText().toString());
        device.click(R.id.btn_cleanIMFile);
        // Cleaning deletes the cached file and the label then shows the formatted size of 0 bytes.
        device.waitUntil("the cleaning", () -> !cached.exists()
                && FileUtils.FormetFileSize(0).equals(fileSpace.getText().toString()), 20000);

        // the sound is off until the switch turns it on; a message then rings
        Switch sound = device.top().findViewById(R.id.new_msg_sound_switch);
        // The sound switch starts unchecked.
        assertTrue(!sound.isChecked());
        device.click(R.id.new_msg_sound_switch);
        // the screen holds the chat service while its window has the focus, and lets it go with the focus
        ChatIMSetActivity settings = (ChatIMSetActivity) device.top();
        settings.onWindowFocusChanged(true);
        settings.onWindowFocusChanged(false);
        // After the focus is lost, the screen's service connection is no longer among the
        // application's bound connections.
        assertFalse(shadowOf(settings.getApplication()).getBoundServiceConnections()
                .contains(settings.mServiceConnection));
        device.back();
        // Back on the main screen, the app logs in to chat again, and only then can a message be
        // delivered.
        device.waitUntil("the chat log-in", () -> im.isOnline("zhangsan"), 20000);
        im.sendAs("lisi", "zhangsan", ImStubServer.CONTENTTYPE_TXT, ImStubServer.textContent("下午开会"));
        NotificationManager manager = (NotificationManager) device.top().getSystemService(
                Context.NOTIFICATION_SERVICE);
        device.waitUntil("the message notification", () -> notification(manager, "下午开会") != null, 20000);
        // The sound bit must be set in the notification's defaults mask, which the switch turned
        // on.
        assertEquals(Notification.DEFAULT_SOUND, notification(manager, "下午开会").defaults & Notification.DEFAULT_SOUND);
    }

    @Test
    public void aShakeEndsTheShakeScreenWithOkButAGentleMoveDoesNot() {
        device.launchAndLogIn("zhangsan", "123456");
        SensorManager sensors = (SensorManager) device.top().getSystemService(Context.SENSOR_SERVICE);
        // Without an accelerometer added, getDefaultSensor would have none to return for the shake
        // screen and for accelerate.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Activity shake = device.start(new Intent(device.top(), ShakeActivity.class));
        assertTrue(device.describe(), device.describe().contains("摇一摇"));

        // A resting reading of 9.8 on z gives the first reference point.
        accelerate(sensors, 0, 0, 9.8f);
        // A move of 2 on x and 1 on y from the previous reading is too small to end the screen.
        accelerate(sensors, 2, 1, 9.8f);
        assertTrue(!shake.isFinishing());
        // A jump of 48 on x and 41 on y from the previous reading counts as a shake, and the
        // screen finishes.
        accelerate(sensors, 50, -40, 9.8f);
        assertTrue(shake.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(shake).getResultCode());
    }

    /** The accelerometer reads the values a tenth of a second after its last reading. */
    private void accelerate(SensorManager sensors, float x, float y, float z) {
        // Each reading is stamped 100 ms after the one before, so the readings of a test are
        // evenly spaced in time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        SensorEvent event = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                new float[] {x, y, z}).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
        // Lets the listener and any resulting finish run before the caller asserts.
        device.settle();
    }

    /**
     * Returns the first posted notification whose EXTRA_TEXT equals the text, or null;
     * String.valueOf turns a missing text into "null", which does not match.
     */
    private static Notification notification(NotificationManager manager, String text) {
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return notification;
            }
        }
        return null;
    }

    /**
     * Returns zhangsan's first disk file on the IM stub whose FILENAME equals the name, or null,
     * so it serves to wait for both an upload and a deletion.
     */
    private Map<String, String> diskFile(String name) {
        for (Map<String, String> file : im.diskFiles("zhangsan")) {
            if (name.equals(file.get("FILENAME"))) {
                return file;
            }
        }
        return null;
    }

    /** The state (Y kept, N removed) of zhangsan's favourite on the server, null if it has none of the id. */
    private static String favouriteState(AgentStubServer agent, String mid) {
        for (Map<String, String> favourite : agent.favourites("zhangsan")) {
            if (mid.equals(favourite.get("mid"))) {
                return favourite.get("state");
            }
        }
        return null;
    }

    /**
     * Logs in and waits until the conversation list shows lisi before clicking, since the list may
     * still be empty right after login.
     */
    private void openChatWithLisi() {
        device.launchAndLogIn("zhangsan", "123456");
        device.waitUntil("李四 in the list", () -> device.describe().contains("李四"), 20000);
        device.clickText("李四");
        assertTrue(device.describe(), device.top() instanceof ChatActivity);
    }

    private void send(String text) {
        // The input box can be hidden behind the other input mode, and the switch button brings it
        // back before typing.
        if (device.top().findViewById(R.id.input).getVisibility() != View.VISIBLE) {
            device.click(R.id.switch_text_list);
        }
        device.type(R.id.input, text);
        device.click(R.id.send);
    }

    /** The row of the message list showing the text. */
    private View row(String text) {
        // Only the rows the list has laid out are searched, so a message scrolled off the screen
        // raises the error below.
        ListView list = ((PullToRefreshMsgListView) device.top().findViewById(R.id.pull_listView)).getRefreshableView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row \"" + text + "\" on " + device.describe());
    }

    /**
     * A depth-first search through the view tree for a TextView whose text equals the given text
     * exactly; a partial match does not count.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
