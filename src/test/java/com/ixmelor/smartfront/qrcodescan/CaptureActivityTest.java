/*
 * Checks how the scanner hands on what a QR code holds, by driving the app through Device against
 * the shared agent stub server. setUp logs zhangsan in before each test. openScanner reaches the
 * scanner from the main screen, and scanPicture feeds it an album image that picture writes as a
 * PNG into the cache directory. The camera test works differently: it registers a back camera and
 * fires the preview surface callbacks by hand. It then reads the camera through private fields by
 * reflection and pushes NV21 frames built by frame until the QR login screen is on top.
 */
package com.ixmelor.smartfront.qrcodescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.WebActivity;
import com.ixmelor.smartfront.contact.ContactDetail;
import com.ixmelor.smartfront.contact.Employee;
import com.ixmelor.smartfront.login.QRLoginActivity;
import com.ixmelor.smartfront.qrcodescan.camera.CameraManager;
import com.ixmelor.smartfront.qrcodescan.encode.MatrixToImageWriter;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.CordovaPage;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.AgentStubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** Scanning a QR code from the "discover" tab: with the camera or from a picture of the album. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureActivityTest {

    /**
     * Kept so tests can create web logins on the stub server and read their state back.
     */
    private AgentStubServer agent;
    private Device device;

    @Before
    public void setUp() throws Exception {
        // The stub server is started before the device launches, since the login that follows
        // talks to it.
        agent = StubServers.agent();
        device = new Device();
        device.launchAndLogIn("zhangsan", "123456");
    }

    /**
     * Child 2 of the bottom radio group is the tab that holds the scan button; settle lets the tab
     * switch finish before the button is clicked, and the assert prints the screen's description
     * if another activity is on top.
     */
    private void openScanner() {
        ((RadioGroup) device.top().findViewById(R.id.radiogroup)).getChildAt(2).performClick();
        device.settle();
        device.click(R.id.qrcode_scan);
        assertTrue(device.describe(), device.top() instanceof CaptureActivity);
    }

    /** Opens the scanner and picks a picture of a QR code of the text from the album. */
    private void scanPicture(String text) throws Exception {
        openScanner();
        // Held so that the wait below can tell when any other activity has replaced the scanner.
        Activity scanner = device.top();
        device.click(R.id.moreoptions);
        // More options must leave the app with a GET_CONTENT intent, checked on the last intent
        // recorded as going outside.
        assertEquals(Intent.ACTION_GET_CONTENT, device.outsideIntents().get(device.outsideIntents().size() - 1).getAction());
        // Answers that request as the album would, with a file URI of a PNG of the generated code.
        device.answerOutside(Activity.RESULT_OK, new Intent().setData(picture(MatrixToImageWriter.generateQRCode(text))));
        // The scan is done once anything but the scanner is on top; the wait allows up to 15000
        // ms.
        device.waitUntil("the code to be handed on", () -> device.top() != scanner, 15000);
    }

    @Test
    public void aLoginCodeSeenByTheCameraOpensTheQrLogin() throws Exception {
        // Robolectric has no camera unless one is registered: id 0, facing back and mounted at 90
        // degrees, which is the turn that frame() builds its data for.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // Granted up front so that opening the camera is not refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openScanner();
        // The token's state on the stub server is checked later, as it moves to scanned and then
        // confirmed.
        String token = agent.createWebLogin("zhangsan", "pc");

        // the preview surface comes up: the camera opens and frames are asked for
        SurfaceView preview = device.top().findViewById(R.id.preview_view);
        // Robolectric does not create the surface by itself, so every registered callback is told
        // of its creation by hand.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
        device.settle();
        // Both objects are private, so they are read through field(); the names must match the
        // declared fields of the scanner activity and of CameraManager.
        CameraManager cameraManager = (CameraManager) field(device.top(), "mCameraManager");
        Camera camera = (Camera) field(cameraManager, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());

        // The frame is built once, from the camera's preview size and the viewfinder in preview
        // coordinates, so the code lands where the decoder looks.
        byte[] frame = frame(camera, cameraManager.getFramingRectInPreview(),
                "hnzy:qrlogin://login?token=" + token + "&login_type=pc");
        // the camera hands frames on for as long as the scanner asks for them
        device.waitUntil("the code to be read", () -> {
            // No frame is delivered after the login screen is up or the camera is released; the
            // lambda's return value ends the wait.
            if (!(device.top() instanceof QRLoginActivity) && !shadowOf(camera).isReleased()) {
                shadowOf(camera).invokePreviewCallback(frame);
            }
            return device.top() instanceof QRLoginActivity;
        }, 15000);

        Intent login = device.top().getIntent();
        // Token and login type come from the query string of the scanned text and are passed on as
        // extras under these keys.
        assertEquals(token, login.getStringExtra("com.ixmelor.smartfront.login.QRLoginActivity.TOKEN_KEY"));
        assertEquals("pc", login.getStringExtra("com.ixmelor.smartfront.login.QRLoginActivity.LOGIN_TYPE_KEY"));
        // Handing the code on must also release the camera.
        assertTrue(shadowOf(camera).isReleased());
        // the server learns the code was scanned, and the login can still be confirmed
        device.waitUntil("the scanned notice", () -> "scanned".equals(agent.webLoginState(token)), 10000);
        // Pressing login on the QR login screen must move the server state from scanned to
        // confirmed.
        device.click(R.id.login);
        device.waitUntil("the confirmation", () -> "confirmed".equals(agent.webLoginState(token)), 10000);
    }

    /**
     * A camera frame (NV21, along the sensor, which is turned by 90 degrees) that shows a QR code of the text in the
     * viewfinder.
     */
    private static byte[] frame(Camera camera, Rect viewfinder, String text) {
        // The buffer size follows the camera's own preview size, so it matches what the preview
        // callback is given.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        Bitmap code = MatrixToImageWriter.generateQRCode(text);
        // NV21 holds a full luminance plane followed by a half-size chroma plane, hence
        // width*height*3/2 bytes; a 640x480 preview gives 460800.
        byte[] data = new byte[width * height * 3 / 2];
        // 0x80 makes the chroma neutral; the loops below overwrite only the luminance bytes in the
        // first width*height positions.
        java.util.Arrays.fill(data, (byte) 0x80);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // the point of the upright picture that the sensor's (x, y) shows
                int screenX = height - 1 - y;
                int screenY = x;
                // Points inside the viewfinder are scaled onto the code bitmap, so a
                // 400-pixel-wide viewfinder and a 200-pixel code map screen offset 150 to code
                // column 75; everything outside stays white.
                boolean black = viewfinder.contains(screenX, screenY) && code.getPixel(
                        (screenX - viewfinder.left) * code.getWidth() / viewfinder.width(),
                        (screenY - viewfinder.top) * code.getHeight() / viewfinder.height()) == Color.BLACK;
                // Only luminance is written, row by row at y*width+x: 0 for black modules and 255
                // for the rest.
                data[y * width + x] = (byte) (black ? 0 : 255);
            }
        }
        return data;
    }

    /**
     * Only fields declared on the object's own runtime class are found, not inherited ones; an
     * unknown name throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Each case goes back afterwards, because openScanner looks up the tab bar on the activity
     * that is on top, which must be the main screen again.
     */
    @Test
    public void aCodeIsHandedOnByWhatItHolds() throws Exception {
        // a colleague's card
        scanPicture("hnzy:contactapply://userinfo?uid=lisi");
        assertTrue(device.describe(), device.top() instanceof ContactDetail);
        Employee card = (Employee) device.top().getIntent().getSerializableExtra(ContactDetail.EMPLOYEE_KEY);
        assertEquals("lisi", card.getUid());
        // isWorkFriend is true for lisi and false for stranger, so the card passed on records
        // whether the uid is a colleague of the logged-in user.
        assertTrue(card.isWorkFriend);
        device.back();

        // someone who is not a colleague
        scanPicture("hnzy:contactapply://userinfo?uid=stranger");
        card = (Employee) device.top().getIntent().getSerializableExtra(ContactDetail.EMPLOYEE_KEY);
        assertEquals("stranger", card.getUid());
        assertFalse(card.isWorkFriend);
        device.back();

        // a link opens in the web view: its page loads, but only the agent's pages may use the plugins
        scanPicture("https://www.example.org/news?id=7");
        assertTrue(device.describe(), device.top() instanceof WebActivity);
        WebView web = device.top().findViewById(R.id.cordovaWebView);
        CordovaPage page = new CordovaPage(device.top(), R.id.cordovaWebView);
        assertEquals("https://www.example.org/news?id=7", page.url());
        // A null here means the web view client does not substitute its own response for this
        // page.
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, page.url()));
        // False means the bridge refused the gap_init prompt from this origin.
        assertFalse(page.open());
        device.back();

        // any other text is shown as it is
        scanPicture("会议室：示例大厦301");
        assertTrue(device.describe(), device.top() instanceof WebActivity);
        // Plain text is shown in the same WebActivity, with its web view hidden.
        assertEquals("扫描结果", ((TextView) device.top().findViewById(R.id.title)).getText().toString());
        assertEquals("会议室：示例大厦301", ((TextView) device.top().findViewById(R.id.textView)).getText().toString());
        assertEquals(View.GONE, device.top().findViewById(R.id.cordovaWebView).getVisibility());
        device.back();

        // a picture without a code leaves the scanner open
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        openScanner();
        device.click(R.id.moreoptions);
        device.answerOutside(Activity.RESULT_OK, new Intent().setData(picture(blank)));
        // The toast is the only sign that decoding failed; the scanner must still be on top.
        device.waitUntil("the picture to be read", () -> "未发现二维码".equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertTrue(device.top() instanceof CaptureActivity);
    }

    /** The bitmap as a PNG picture of the album. */
    public static Uri picture(Bitmap bitmap) throws Exception {
        // The name uses the bitmap's hash code, so that separate bitmaps in one run usually get
        // separate files.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture-" + bitmap.hashCode() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The scanner receives a file URI as the data of the picked picture.
        return Uri.fromFile(file);
    }
}
