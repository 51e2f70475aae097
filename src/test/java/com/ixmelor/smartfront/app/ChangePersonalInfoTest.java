/*
 * Tests the personal-information screen against the stub agent and IM servers. The setup logs in,
 * opens the screen through Me and Settings, and waits until the mobile field shows the stored
 * number, because the fields load after the screen opens. The tests check that reset restores the
 * loaded values and that edited fields end up in the server's baseemployee row. They also check
 * that a malformed mobile or an emptied office address stops the save. A last test sends a gallery
 * photo through the crop intent and checks that it is uploaded as the IM avatar. The gallery and
 * crop screens are outside activities answered through the Device helper.
 */
package com.ixmelor.smartfront.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.AgentStubServer;
import com.ixmelor.stub.ImStubServer;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The personal information screen (个人信息): the user's fields and avatar. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ChangePersonalInfoTest {

    private AgentStubServer agent;
    private ImStubServer im;
    private Device device;

    @Before
    public void openTheScreen() throws Exception {
        agent = StubServers.agent();
        im = StubServers.im();
        device = new Device();
        device.launchAndLogIn("zhangsan", "123456");
        device.clickText("我");
        device.clickText("设置");
        device.clickText("个人信息");
        assertTrue(device.top() instanceof ChangePersonalInfo);
        // The fields arrive asynchronously. Seeing the server's mobile number marks that they are
        // in, so the tests can read any field afterwards.
        device.waitUntil("the user's fields", () -> "13800000001".equals(shown(R.id.contact_mobile)), 20000);
    }

    @Test
    public void theChangedFieldsAreSavedOnTheServer() {
        assertEquals("张三(主任)", shown(R.id.name));
        assertEquals("示例大厦401室", shown(R.id.contact_officeaddress));
        // Reset discards this unsaved edit and shows the loaded number again.
        device.type(R.id.contact_mobile, "13900000009");
        device.click(R.id.reset);
        assertEquals("13800000001", shown(R.id.contact_mobile));

        device.type(R.id.contact_mobile, "13900000009");
        device.type(R.id.contact_shortnumber, "60009");
        device.type(R.id.contact_telephone, "0731-88889999");
        device.type(R.id.contact_officeaddress, "示例大厦502室");
        device.click(R.id.ok);
        // The save is confirmed by its toast; only then are the server row's columns read.
        device.waitUntil("the save", () -> "修改用户信息成功".equals(ShadowToast.getTextOfLatestToast()), 20000);

        Map<String, String> row = agent.row("baseemployee", "zhangsan");
        assertEquals("13900000009", row.get("MOBILE"));
        assertEquals("60009", row.get("SHORTPHONE"));
        assertEquals("0731-88889999", row.get("TELEPHONE"));
        assertEquals("示例大厦502室", row.get("OFFICEADDRESS"));
    }

    @Test
    public void aBadMobileOrAnEmptyRequiredFieldIsNotSaved() {
        // Ten digits, one short of the eleven-digit numbers used elsewhere, so the format check
        // refuses the save and shows the message below.
        device.type(R.id.contact_mobile, "1380000000");
        device.click(R.id.ok);
        assertEquals("img移动电话号码格式不正确", shown(R.id.mobileMessage));
        device.type(R.id.contact_mobile, "13800000002");
        // With a valid mobile, the emptied office address takes the focus instead of a save. After
        // settling, the server still has the original mobile, so nothing was sent.
        device.type(R.id.contact_officeaddress, "");
        device.click(R.id.ok);
        assertTrue(device.top().findViewById(R.id.contact_officeaddress).isFocused());
        device.settle();
        assertEquals("13800000001", agent.row("baseemployee", "zhangsan").get("MOBILE"));
    }

    @Test
    public void aPickedPhotoIsCroppedAndUploadedAsTheAvatar() throws Exception {
        // The avatar lives on the IM server, so the test waits for the app's chat login before
        // reading the icon to compare against later.
        device.waitUntil("the chat log-in", () -> im.isOnline("zhangsan"), 20000);
        String before = im.userInfo("zhangsan").get("ICON");
        Activity screen = device.top();

        device.click(R.id.person_avatar);
        device.clickText("从相册选择");
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/me.jpg");
        // Answers the gallery request with the photo's URI. The app then starts the crop action
        // for that same URI with outputX 300, and that intent is the last one recorded.
        device.answerOutside(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = device.outsideIntents().get(device.outsideIntents().size() - 1);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(photo), crop.getData());
        assertEquals(300, crop.getIntExtra("outputX", 0));
        Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // The crop result returns a 300x300 bitmap in the data extra, and the app uploads it.
        device.answerOutside(Activity.RESULT_OK, new Intent().putExtra("data", cropped));

        device.waitUntil("the upload", () -> "头像修改成功".equals(ShadowToast.getTextOfLatestToast()), 20000);
        String icon = im.userInfo("zhangsan").get("ICON");
        assertNotEquals(before, icon);
        // The new icon id must name a file the agent's file service holds. The screen must still
        // be the same activity instance as before the pick.
        assertNotNull("the picture is on the file service", agent.imFile(icon));
        assertTrue(device.top() == screen);
    }

    /**
     * Text of a TextView on the top activity, as a String.
     */
    private String shown(int id) {
        return ((TextView) device.top().findViewById(id)).getText().toString();
    }
}
