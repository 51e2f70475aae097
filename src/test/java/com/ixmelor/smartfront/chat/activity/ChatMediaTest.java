/*
 * Tests sending and receiving media in the one-to-one chat against the stub agent and IM servers.
 * The media are pictures from a gallery served by the nested content provider, local and received
 * files, hold-to-talk voice with a cancelling slide, and the phone's GPS location. Sent media are
 * checked on the IM server through the content type and JSON content of the last message between
 * the users, with their bytes fetched from the agent's file service by media_id. Received media
 * are first put on that file service and then announced with sendAs. The helpers find rows,
 * bubbles and pictures in the visible list by text or tag, while touch and field drive the voice
 * button and read its recorder.
 */
package com.ixmelor.smartfront.chat.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.util.ChatPicHelper;
import com.ixmelor.smartfront.chat.util.IMConstants;
import com.ixmelor.smartfront.chat.util.VoicePlayClickListener;
import com.ixmelor.smartfront.chat.util.VoiceRecorder;
import com.ixmelor.smartfront.chat.view.ShowBigImageActivity;
import com.ixmelor.smartfront.selectpic.SelectPicActivity;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.smartfront.view.pullrefreshview.PullToRefreshMsgListView;
import com.ixmelor.stub.AgentStubServer;
import com.ixmelor.stub.ImStubServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Media in a chat of zhangsan (on the app) with lisi: pictures, files, voice, location, and the message menu.
 */
@RunWith(AppTestRunner.class)
public class ChatMediaTest {

    /** An 8x8 PNG. */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nG"
            + "OQizqBFTEMLQkAGBlQATpZBa0AAAAASUVORK5CYII=");

    private AgentStubServer agent;
    private ImStubServer im;
    private Device device;

    /** The phone's picture gallery: one row per picture file. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so a test can add rows before Robolectric creates the provider. Added rows stay
         * for the life of the class.
         */
        static final MatrixCursor ROWS = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the URI, projection, selection and order. It returns a fresh cursor with every
         * row, so each caller gets its own position and can close it without affecting ROWS.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor copy = new MatrixCursor(ROWS.getColumnNames());
            // moveToPosition(-1) rewinds the shared cursor, which an earlier query left past its
            // last row.
            for (ROWS.moveToPosition(-1); ROWS.moveToNext();) {
                copy.addRow(new Object[] {ROWS.getString(0)});
            }
            return copy;
        }

        /**
         * Only query returns data; the other operations return null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        agent = StubServers.agent();
        im = StubServers.im();
        device = new Device();
    }

    @Test
    public void aPicturePickedInTheGalleryIsUploadedSentAndShownBigAndOneReceivedIsDownloaded() throws Exception {
        openChatWithLisi();
        // The picture is written into the app's external files directory and its path listed as a
        // gallery row. The provider is then registered under the MediaStore authority and external
        // storage is marked mounted before the picker opens.
        File photo = new File(device.top().getExternalFilesDir(null), "DCIM/photo.png");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), PNG);
        Gallery.ROWS.addRow(new Object[] {photo.getPath()});
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        device.click(R.id.morebtn_switch_btn);
        device.click(R.id.btn_send_picture);
        assertTrue(device.describe(), device.top() instanceof SelectPicActivity);
        // The grid's adapter is set once the gallery has loaded; its first cell is the picture
        // added above.
        device.waitUntil("the gallery", () -> ((GridView) device.top().findViewById(R.id.id_gridView)).getAdapter() != null,
                20000);
        ((GridView) device.top().findViewById(R.id.id_gridView)).getChildAt(0).findViewById(R.id.id_item_image)
                .performClick();
        // The test clicks origin_image before id_ok; the uploaded bytes are then compared with the
        // PNG exactly.
        device.click(R.id.origin_image);
        device.click(R.id.id_ok);
        device.settle();
        assertTrue(device.describe(), device.top() instanceof ChatActivity);

        // The poll reads the server's last message between the users. Its CONTENT is a JSON array
        // whose first object holds the media_id the picture was uploaded under.
        device.waitUntil("the picture to reach lisi", () -> lastMessage("zhangsan", "lisi") != null
                && "3".equals(lastMessage("zhangsan", "lisi").get("CONTENTTYPE")), 20000);
        String mediaId = JSON.parseArray(lastMessage("zhangsan", "lisi").get("CONTENT")).getJSONObject(0)
                .getString("media_id");
        assertArrayEquals(PNG, agent.imFile(mediaId));

        // lisi answers with a picture of his
        agent.putImFile("lisi-photo", "lisi-photo.png", PNG);
        // The incoming message names only a media_id. The app downloads that file from the file
        // service and keeps it under ChatPicHelper's path for the id.
        JSONObject picture = new JSONObject();
        picture.put("media_id", "lisi-photo");
        im.sendAs("lisi", "zhangsan", "3", "[" + picture.toJSONString() + "]");
        // Both must hold: the downloaded file exists, and a visible ImageView is tagged with the
        // id.
        device.waitUntil("lisi's picture", () -> ChatPicHelper.isPicExists("lisi-photo")
                && pictureView("lisi-photo") != null, 20000);
        assertArrayEquals(PNG, Files.readAllBytes(new File(ChatPicHelper.getPicPath("lisi-photo")).toPath()));
        View row = pictureView("lisi-photo");
        // Climbs from the ImageView to its enclosing message_content view, whose click opens the
        // big picture.
        while (row.getId() != R.id.message_content) {
            row = (View) row.getParent();
        }
        row.performClick();
        device.settle();
        assertTrue(device.describe(), device.top() instanceof ShowBigImageActivity);
        ImageView big = device.top().findViewById(R.id.image);
        // Width 8 matches the 8x8 PNG, so the downloaded picture itself is shown.
        assertEquals(8, ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aLocalFileIsSentFromTheRecentFilesScreenAndAReceivedFileIsDownloadedAndOpened() throws Exception {
        // The file is placed in the IM file directory before the chat opens, so the local-file
        // screen can list it.
        File local = new File(IMConstants.ALB_IMFILE_PATH, "周报.txt");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), "本周完成".getBytes(StandardCharsets.UTF_8));
        openChatWithLisi();
        device.click(R.id.morebtn_switch_btn);
        device.click(R.id.btn_send_file);
        assertTrue(device.describe(), device.top() instanceof ChatRecentFileMsgActivity);
        device.click(R.id.btn_goto_localfile);
        assertTrue(device.describe(), device.top() instanceof ChatLocalFileActivity);
        device.clickText("周报.txt");
        device.click(R.id.filesend);
        assertTrue(device.describe(), device.top() instanceof ChatActivity);

        device.waitUntil("the file to reach lisi", () -> lastMessage("zhangsan", "lisi") != null
                && "1".equals(lastMessage("zhangsan", "lisi").get("CONTENTTYPE")), 20000);
        // Sent file content is a JSON array holding the title and media_id; the uploaded bytes
        // must equal the local file.
        JSONObject sent = JSON.parseArray(lastMessage("zhangsan", "lisi").get("CONTENT")).getJSONObject(0);
        assertEquals("周报.txt", sent.getString("title"));
        assertArrayEquals(Files.readAllBytes(local.toPath()), agent.imFile(sent.getString("media_id")));

        // lisi sends a file back; a tap on its bubble downloads it, the next opens it
        agent.putImFile("lisi-plan", "计划.txt", "下周计划".getBytes(StandardCharsets.UTF_8));
        // The size is 12 because the 4-character content takes 3 bytes per character in UTF-8.
        JSONObject file = new JSONObject();
        file.put("title", "计划.txt");
        file.put("media_id", "lisi-plan");
        file.put("size", "12");
        im.sendAs("lisi", "zhangsan", "1", "[" + file.toJSONString() + "]");
        device.waitUntil("lisi's file", () -> device.describe().contains("计划.txt"), 20000);
        device.clickText("计划.txt");
        // The tap downloads into the IM file directory under the title. The test waits for that
        // file, then for a viewer intent with its URI.
        File received = new File(IMConstants.ALB_IMFILE_PATH, "计划.txt");
        device.waitUntil("the download", () -> received.exists(), 20000);
        assertEquals("下周计划", new String(Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8));
        device.waitUntil("the file to open", () -> !device.outsideIntents().isEmpty(), 20000);
        Intent open = device.outsideIntents().get(device.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(received), open.getData());

        // a file of the phone over 20 MB is refused
        File big = new File(device.top().getExternalFilesDir(null), "big.bin");
        // setLength sizes the file at 20 × 1024 × 1024 + 1 = 20971521 bytes, one over the 20 MB
        // limit, without writing data.
        try (RandomAccessFile out = new RandomAccessFile(big, "rw")) {
            out.setLength(20 * 1024 * 1024 + 1);
        }
        // The count before the attempt; after the toast and a settle it must be unchanged, so
        // nothing was sent.
        int messages = im.messagesBetween("zhangsan", "lisi").size();
        device.click(R.id.btn_send_localfile);
        device.answerOutside(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
        assertEquals("文件不能大于20M", ShadowToast.getTextOfLatestToast());
        device.settle();
        assertEquals(messages, im.messagesBetween("zhangsan", "lisi").size());
    }

    @Test
    public void holdToTalkSendsTheVoiceSlidingUpCancelsAndAReceivedVoicePlays() throws Exception {
        openChatWithLisi();
        device.click(R.id.btn_set_mode_voice);
        View talk = device.top().findViewById(R.id.btn_press_to_speak);
        // The recorder is private, so it is read by reflection to learn the file path each
        // recording uses.
        VoiceRecorder recorder = (VoiceRecorder) field(device.top(), "voiceRecorder");

        // held, slid up, let go: nothing is sent and the recording is gone
        touch(talk, MotionEvent.ACTION_DOWN, 10);
        // The press has started a recording, so its path is known. The test writes bytes there so
        // that deleting them can be seen.
        File cancelled = new File(recorder.getVoiceFilePath());
        Files.write(cancelled.toPath(), new byte[] {'#', '!', 'A', 'M', 'R'});
        // Moving to y = -80, above the button, and releasing there cancels, and the recording file
        // must be gone.
        touch(talk, MotionEvent.ACTION_MOVE, -80);
        touch(talk, MotionEvent.ACTION_UP, -80);
        assertTrue(!cancelled.exists());

        // held two seconds (Robolectric has no microphone: the bytes the recorder would write are written here)
        touch(talk, MotionEvent.ACTION_DOWN, 10);
        // These bytes are written at the new recording's path after the second press, and the same
        // bytes must reach the file service.
        byte[] voice = {'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3};
        Files.write(new File(recorder.getVoiceFilePath()).toPath(), voice);
        // Robolectric's clock moves two seconds between press and release, so the sent len is at
        // least 2.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        touch(talk, MotionEvent.ACTION_UP, 10);
        device.waitUntil("the voice to reach lisi", () -> lastMessage("zhangsan", "lisi") != null
                && "4".equals(lastMessage("zhangsan", "lisi").get("CONTENTTYPE")), 20000);
        JSONObject sent = JSON.parseArray(lastMessage("zhangsan", "lisi").get("CONTENT")).getJSONObject(0);
        assertTrue(sent.getString("len"), Integer.parseInt(sent.getString("len")) >= 2);
        assertArrayEquals(voice, agent.imFile(sent.getString("media_id")));

        // lisi's voice: a tap downloads and plays it
        agent.putImFile("lisi-voice", "lisi-voice.amr", voice);
        // The len of 7 is shown in the bubble as 7", which is how the test waits for the row and
        // finds it.
        JSONObject received = new JSONObject();
        received.put("media_id", "lisi-voice");
        received.put("len", "7");
        im.sendAs("lisi", "zhangsan", "4", "[" + received.toJSONString() + "]");
        device.waitUntil("lisi's voice", () -> device.describe().contains("7\""), 20000);
        // The download goes to the IM voice directory under the media_id. ShadowMediaPlayer is
        // given media info for that path, a 7000 ms duration matching len 7, so the player has
        // something to play.
        File local = new File(IMConstants.ALB_IMVOICE_PATH, "lisi-voice");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getPath()), new ShadowMediaPlayer.MediaInfo(7000, 0));
        bubble("7\"").performClick();
        // The playing state is read from the listener's static flag.
        device.waitUntil("the voice to play", () -> VoicePlayClickListener.isPlaying, 20000);
        assertArrayEquals(voice, Files.readAllBytes(local.toPath()));
    }

    /** The bubble of the message row showing the text. */
    private View bubble(String text) {
        ListView list = messageList();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (find(row, text) != null) {
                return row.findViewById(R.id.message_content);
            }
        }
        throw new AssertionError("no row \"" + text + "\" on " + device.describe());
    }

    /**
     * Builds one event at x = 10 and the given y within the view, with down time 0 and the current
     * uptime. It is dispatched straight to the view, so a gesture is a sequence of these calls.
     */
    private static void touch(View view, int action, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0));
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses, and
     * setAccessible opens the private field.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void theFixOfThePhoneIsSentAsALocationAndATapShowsIt() {
        // GPS is enabled on the shadowed location manager and given a last known location timed
        // now; these are the coordinates the app must send.
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(
                Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(113.625);
        fix.setLatitude(34.75);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        openChatWithLisi();
        device.click(R.id.morebtn_switch_btn);
        device.click(R.id.btn_send_location);

        device.waitUntil("the location to reach lisi", () -> lastMessage("zhangsan", "lisi") != null
                && "5".equals(lastMessage("zhangsan", "lisi").get("CONTENTTYPE")), 20000);
        JSONObject sent = JSON.parseArray(lastMessage("zhangsan", "lisi").get("CONTENT")).getJSONObject(0);
        // Coordinates come back as strings in the JSON and are compared within 1e-6.
        assertEquals(113.625, Double.parseDouble(sent.getString("lon")), 1e-6);
        assertEquals(34.75, Double.parseDouble(sent.getString("lat")), 1e-6);

        // The bubble is found by the title the app put in the sent location. bubble throws until
        // the row shows, the lambda turns that into false, and waitUntil keeps polling.
        device.waitUntil("the location in the chat", () -> {
            try {
                bubble(sent.getString("title"));
                return true;
            } catch (AssertionError e) {
                return false;
            }
        }, 20000);
        bubble(sent.getString("title")).performClick();
        device.settle();
        assertTrue(device.describe(), device.top() instanceof LocationActivity);
        assertTrue(device.describe(), device.describe().contains("经度：113.625"));
    }

    /** The picture of the message list showing the picture of the id. */
    private View pictureView(String picId) {
        return find(messageList(), picId);
    }

    /**
     * Depth-first. An ImageView matches when its tag equals the value, and any other TextView when
     * its text does. Returns the first match or null.
     */
    private static View find(View view, Object tag) {
        if (view instanceof ImageView ? tag.equals(view.getTag())
                : view instanceof TextView && tag.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The server's last message for the pair, or null when they have none. Calling it inside a
     * wait reads the current list each time.
     */
    private Map<String, String> lastMessage(String uid, String otherUid) {
        List<Map<String, String>> messages = im.messagesBetween(uid, otherUid);
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /**
     * Logs in, waits for the peer's name in the conversation list, and opens that chat.
     */
    void openChatWithLisi() {
        device.launchAndLogIn("zhangsan", "123456");
        device.waitUntil("李四 in the list", () -> device.describe().contains("李四"), 20000);
        device.clickText("李四");
        assertTrue(device.describe(), device.top() instanceof ChatActivity);
    }

    /**
     * The inner ListView of the pull-to-refresh wrapper, which holds the message rows.
     */
    ListView messageList() {
        return ((PullToRefreshMsgListView) device.top().findViewById(R.id.pull_listView)).getRefreshableView();
    }
}
