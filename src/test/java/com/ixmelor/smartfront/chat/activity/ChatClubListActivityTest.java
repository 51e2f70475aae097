/*
 * Tests the club screens reached from the contacts tab's group row, using data on the stub IM
 * server for club0001. The setup logs in, opens the club list and waits until both clubs show. One
 * test sends a club message and reads it back both from a logged-in peer and from the server's
 * club store. Another opens a club's info screen, checks its fields and member list, and follows a
 * member into contact details. The last runs the club file list through download and open, upload
 * through a popup option and the system picker, and deletion by swipe. openInfo opens a club and
 * then its info button.
 */
package com.ixmelor.smartfront.chat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.contact.ContactDetail;
import com.ixmelor.smartfront.contact.Contacts;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.ImPeer;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.ImStubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Clubs, from the contacts tab: the list, a club's chat, its info and members, and its shared files. */
@RunWith(AppTestRunner.class)
public class ChatClubListActivityTest {

    private ImStubServer im;
    private Device device;

    @Before
    public void setUp() throws Exception {
        StubServers.agent();
        im = StubServers.im();
        device = new Device();
        device.launchAndLogIn("zhangsan", "123456");
        Contacts.openTab(device);
        device.clickText("群聊");
        assertTrue(device.top() instanceof ChatClubListActivity);
        // Club names come from the server after the screen opens, so both are waited for before
        // any test taps one.
        device.waitUntil("the clubs", () -> device.describe().contains("信息化项目组")
                && device.describe().contains("信息中心团队"), 20000);
    }

    @Test
    public void aMessageToAClubReachesEveryOtherMember() throws Exception {
        try (ImPeer lisi = ImPeer.logIn("lisi", "MOBILE")) {
            device.clickText("信息化项目组");
            assertTrue(device.top() instanceof ChatActivity);
            // The text input may start hidden; the switch shows it.
            if (device.top().findViewById(R.id.input).getVisibility() != View.VISIBLE) {
                device.click(R.id.switch_text_list);
            }
            device.type(R.id.input, "周会改到下午");
            device.click(R.id.send);
            // A club message arrives at the peer as SendGMsg with the club id in TOCLUB. The
            // server's stored list for the club ends with the same encoded content.
            Map<String, String> received = lisi.await("SendGMsg");
            assertEquals("club0001", received.get("TOCLUB"));
            assertEquals("zhangsan", received.get("USERID"));
            assertEquals(ImStubServer.textContent("周会改到下午"), received.get("CONTENT"));
            List<Map<String, String>> stored = im.clubMessages("club0001");
            assertEquals(ImStubServer.textContent("周会改到下午"), stored.get(stored.size() - 1).get("CONTENT"));
        }
    }

    @Test
    public void theInfoShowsTheMembersByName() {
        openInfo();
        // The member count of 3 marks that the members have loaded; only then are the other fields
        // read.
        device.waitUntil("the members", () -> Contacts.text(device, R.id.tv_clubmebcount).equals("3人"), 20000);
        assertEquals("信息化项目组", Contacts.text(device, R.id.tv_clubName));
        assertEquals("项目周会每周一上午九点", Contacts.text(device, R.id.tv_clubNote));
        assertEquals("张三", Contacts.text(device, R.id.tv_clubCreator));
        String members = Contacts.text(device, R.id.tv_clubmeblist);
        // Names may appear in any order, so each one is checked with contains.
        assertTrue(members, members.contains("张三") && members.contains("李四") && members.contains("王五"));

        device.click(R.id.clubmeblistlayout);
        assertTrue(device.top() instanceof ChatClubMemberListActivity);
        assertTrue(device.describe(), device.describe().contains("群成员(3人)"));
        device.clickText("王五");
        assertTrue(device.top() instanceof ContactDetail);
    }

    @Test
    public void clubFilesAreDownloadedAndOpenedUploadedAndDeleted() throws Exception {
        openInfo();
        device.click(R.id.clubfile);
        assertTrue(device.top() instanceof ChatClubFilesActivity);
        device.waitUntil("the files", () -> device.describe().contains("项目计划.docx"), 20000);

        device.clickText("项目计划.docx");
        // Tapping the file downloads it and then starts an outside viewer. The first recorded
        // outside intent marks that this has happened.
        device.waitUntil("the file to open", () -> !device.outsideIntents().isEmpty(), 20000);
        Intent open = device.outsideIntents().get(device.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The viewer's data is the downloaded local file, read back as UTF-8; its text starts with
        // the same words as its name.
        assertTrue(new String(Files.readAllBytes(new File(open.getData().getPath()).toPath()), StandardCharsets.UTF_8)
                .startsWith("项目计划"));

        // The file to upload is written to the app's cache directory, and its URI is what the
        // picker returns.
        File upload = new File(RuntimeEnvironment.getApplication().getCacheDir(), "会议纪要.txt");
        Files.write(upload.toPath(), "会议纪要：周会改到下午".getBytes(StandardCharsets.UTF_8));
        device.click(R.id.addfile);
        ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView();
        // The add button opens a popup list. Its second option, position 1, opens the file picker
        // that answerOutside answers.
        options.performItemClick(options.getChildAt(1), 1, 1);
        device.settle();
        device.answerOutside(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(upload)));
        // Two files for the club means the upload landed next to the one already there.
        device.waitUntil("the upload", () -> im.clubFiles("club0001").size() == 2, 20000);
        device.waitUntil("the uploaded file", () -> device.describe().contains("会议纪要.txt"), 20000);

        // Swiping the row left reveals its delete action. The server count back at 1 and the row
        // gone from the list both confirm the deletion.
        device.swipeLeft("会议纪要.txt");
        device.clickText("删除");
        device.waitUntil("the file to go", () -> im.clubFiles("club0001").size() == 1, 20000);
        device.waitUntil("the row to go", () -> !device.describe().contains("会议纪要.txt"), 20000);
    }

    /**
     * Opens the first club's chat, then its info screen through the info button.
     */
    private void openInfo() {
        device.clickText("信息化项目组");
        device.click(R.id.btnInfo);
        assertTrue(device.top() instanceof ChatClubInfoActivity);
    }
}
