/*
 * Drives the HXPlugin actions of a web work item page through a CordovaPage built on the screen's
 * Cordova web view. setUp logs in, waits until the user's own contact row is in the local DB, then
 * opens the web work item and the page; tearDown closes the page. The call helper sends an action
 * and waits for its answer. Actions that open another screen are sent with page.exec directly, so
 * the test can act on that screen first and read the answer by its callback id afterwards. Answers
 * carry ok and value, for the success and error callbacks.
 */
package com.ixmelor.smartfront.cordova_plguin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.smartfront.QueryContact;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.WebActivity;
import com.ixmelor.smartfront.WebActivityTest;
import com.ixmelor.smartfront.chat.activity.LocationActivity;
import com.ixmelor.smartfront.chat.activity.ShakeActivity;
import com.ixmelor.smartfront.oa.workitem.WorkItemActivity;
import com.ixmelor.smartfront.qrcodescan.CaptureActivity;
import com.ixmelor.smartfront.qrcodescan.CaptureActivityTest;
import com.ixmelor.smartfront.qrcodescan.encode.MatrixToImageWriter;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.CordovaPage;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.AgentStubServer;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The actions a web app's page calls through HXPlugin, driven through Cordova's bridge as the page's cordova.js does. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HXPluginTest {

    private AgentStubServer agent;
    private Device device;
    private CordovaPage page;

    @Before
    public void setUp() throws Exception {
        agent = StubServers.agent();
        device = new Device();
        device.launchAndLogIn("zhangsan", "123456");
        // The tests start only once the user's own row can be read from the local contacts,
        // waiting up to 30 s.
        device.waitUntil("the contacts", () -> QueryContact.getInstance(AgentDataDbHelper.get(device.top()))
                .getEmployeeByUid("zhangsan") != null, 30000);
        WebActivityTest.openWebWorkItem(device);
        page = new CordovaPage(device.top(), R.id.cordovaWebView);
        // open must succeed before any exec can reach the page.
        assertTrue(page.open());
    }

    @After
    public void tearDown() {
        page.close();
    }

    /**
     * Sends the action with its arguments, polls up to 15 s for the answer under the returned
     * callback id, and returns it; suited to actions answered without leaving the page.
     */
    private CordovaPage.Answer call(String action, Object... args) {
        String id = page.exec("HXPlugin", action, args);
        device.waitUntil("the answer to " + action, () -> page.answer(id) != null, 15000);
        return page.answer(id);
    }

    @Test
    public void thePageReadsTheUserDrivesTheScreenAndFinishesTheWorkItem() throws Exception {
        // The user id and the info fields must match the logged-in user's contact data.
        assertEquals("zhangsan", call("getUserid").value);
        JSONObject info = (JSONObject) call("getUserInfo").value;
        assertEquals("zhangsan", info.getString("userid"));
        assertEquals("张三", info.getString("username"));
        assertEquals("办公室", info.getString("unitname"));
        assertEquals("430101", info.getString("unitcode"));

        View topBar = device.top().findViewById(R.id.top_bar);
        // The bar toggles between GONE and VISIBLE, and each call is answered with "OK".
        assertEquals("OK", call("hideNavigationBar").value);
        assertEquals(View.GONE, topBar.getVisibility());
        assertEquals("OK", call("showNavigationBar").value);
        assertEquals(View.VISIBLE, topBar.getVisibility());
        assertEquals("OK", call("setNavigationTitle", "会议室预定").value);
        device.settle();
        assertEquals("会议室预定", ((TextView) device.top().findViewById(R.id.title)).getText().toString());

        // an option of the page joins the two of the screen in the "more" menu, once
        assertTrue(call("registerMoreOpt", "refresh", "刷新", "JS", "location.reload()").ok);
        // The same id a second time is refused with an error message, and the menu keeps one entry
        // for it; clearing leaves the screen's own two options.
        CordovaPage.Answer twice = call("registerMoreOpt", "refresh", "刷新", "JS", "location.reload()");
        assertFalse(twice.ok);
        assertEquals("已注册有相同id的选项", twice.value);
        assertEquals("[复制链接, 在浏览器中打开, 刷新]", moreOptions());
        assertTrue(call("clearRegisterMoreOpt").ok);
        assertEquals("[复制链接, 在浏览器中打开]", moreOptions());

        // 办理完成: the item is done on the server and the page's screen closes
        assertEquals(1, agent.taskState("T2001"));
        // Sent by exec rather than call: the work item is completed on the server, taskState going
        // from 1 to 2, and the web screen closes back to WorkItemActivity before the answer is
        // read.
        String update = page.exec("HXPlugin", "updateRemoteWorkitemState", "T2001", "meeting");
        device.waitUntil("the item to be done", () -> agent.taskState("T2001") == 2, 15000);
        assertTrue(device.describe(), device.top() instanceof WorkItemActivity);
        assertTrue(page.answer(update).ok);
    }

    /** The names in the "more" menu of the screen, as its list shows them. */
    private String moreOptions() {
        // Opens the menu and renders each adapter row without a recycled view. Their texts are
        // joined with ", " inside brackets to match List.toString, and the popup is dismissed
        // again.
        device.click(R.id.moreoptions);
        android.widget.ListView list = (android.widget.ListView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.append(names.length() == 0 ? "" : ", ").append(((TextView) row).getText());
        }
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        return "[" + names + "]";
    }

    @Test
    public void thePageOpensTheScannerTheShakeAndTheMapAndGetsTheirResults() throws Exception {
        // getQrcode 0: the scanner answers with the text of the code in a picture of the album
        String scan = page.exec("HXPlugin", "getQrcode", 0);
        device.settle();
        assertTrue(device.describe(), device.top() instanceof CaptureActivity);
        // In the scanner, moreoptions asks for a picture; answerOutside returns a picture of a
        // generated QR code, whose text comes back as the answer as the scanner closes.
        device.click(R.id.moreoptions);
        device.answerOutside(Activity.RESULT_OK, new android.content.Intent()
                .setData(CaptureActivityTest.picture(MatrixToImageWriter.generateQRCode("https://example.org/a?b=1"))));
        device.waitUntil("the scan", () -> page.answer(scan) != null, 15000);
        assertEquals("https://example.org/a?b=1", page.answer(scan).value);
        assertTrue(device.top() instanceof WebActivity);

        // setShakeListen: answered once the phone is shaken
        SensorManager sensors = (SensorManager) device.top().getSystemService(Context.SENSOR_SERVICE);
        // The shadow sensor manager gets an accelerometer, so the shake screen has one to listen
        // to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        String shake = page.exec("HXPlugin", "setShakeListen");
        device.settle();
        assertTrue(device.describe(), device.top() instanceof ShakeActivity);
        // A first reading with gravity alone, then a second with large sideways values, is what
        // the detector must take as a shake.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] { 0, 0, 9.8f }).build());
        Thread.sleep(100); // the shake detector reads the wall clock and skips readings closer than 50 ms
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] { 3000, 4000, 9.8f }).build());
        device.waitUntil("the shake", () -> page.answer(shake) != null, 15000);
        assertTrue(page.answer(shake).ok);
        assertTrue(device.top() instanceof WebActivity);

        // getCurrentPosition 0: the fix of the phone
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the fine location permission granted, GPS enabled and a fix simulated before the
        // call, getCurrentPosition 0 answers with that fix's coordinates.
        LocationManager locations = (LocationManager) device.top().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(28.19);
        fix.setLongitude(112.97);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        JSONObject position = (JSONObject) call("getCurrentPosition", 0).value;
        assertEquals(28.19, position.getDouble("latitude"), 1e-9);
        assertEquals(112.97, position.getDouble("longitude"), 1e-9);

        // openLocalMap: the map screen at the given point
        page.exec("HXPlugin", "openLocalMap", 112.97, 28.19);
        device.settle();
        assertTrue(device.describe(), device.top() instanceof LocationActivity);
        // openLocalMap takes longitude before latitude and hands both on as string extras of the
        // map screen.
        assertEquals("112.97", device.top().getIntent().getStringExtra(LocationActivity.EXTRA_LONGITUDE));
        assertEquals("28.19", device.top().getIntent().getStringExtra(LocationActivity.EXTRA_LATITUDE));
    }

    @Test
    public void aClosedScannerALeftShakeScreenAndNoFixAnswerTheErrorCallback() {
        String scan = page.exec("HXPlugin", "getQrcode", 0);
        device.settle();
        // Leaving the scanner by its back button, without a picture, answers the error callback
        // with the failure text.
        device.click(R.id.page_back);
        device.waitUntil("the scan", () -> page.answer(scan) != null, 15000);
        assertFalse(page.answer(scan).ok);
        assertEquals("扫描失败", page.answer(scan).value);

        String shake = page.exec("HXPlugin", "setShakeListen");
        device.settle();
        assertTrue(device.describe(), device.top() instanceof ShakeActivity);
        // Leaving the shake screen without a shake answers the error callback and returns to the
        // web screen.
        device.back();
        device.waitUntil("the shake", () -> page.answer(shake) != null, 15000);
        assertFalse(page.answer(shake).ok);
        assertTrue(device.top() instanceof WebActivity);

        // This test granted no location permission and simulated no fix, so the position request
        // fails.
        assertFalse(call("getCurrentPosition", 0).ok);
    }

    @Test
    public void thePageSendsALinkToTheDesktopMarksAReminderDoneAndClosesItsWindow() throws Exception {
        // The link is stored on the agent stub as one object sent for the user, with title, url
        // and contenttype as given.
        CordovaPage.Answer sentAnswer = call("transCommandToCportal", "会议室预定", "http://127.0.0.1:18080/unite/unitework/page/T2001", "url");
        assertTrue(sentAnswer.toString(), sentAnswer.ok);
        List<Map<String, String>> sent = agent.sentObjects("zhangsan");
        assertEquals(1, sent.size());
        assertEquals("会议室预定", sent.get(0).get("title"));
        assertEquals("http://127.0.0.1:18080/unite/unitework/page/T2001", sent.get(0).get("url"));
        assertEquals("url", sent.get(0).get("contenttype"));

        // a reminder row as the sync stores it: AID is the work item's own id
        android.content.ContentValues reminder = new android.content.ContentValues();
        // STATUS starts at 0; setWorkitemState with the row's identity value must set it to 1.
        reminder.put(LocalDataMeta.Remind.getIdentityName(), "R9");
        reminder.put("UID", "zhangsan");
        reminder.put("TFRM", "meeting");
        reminder.put("STATUS", 0);
        AgentDataDbHelper.get(device.top()).getWritableDatabase().insert(LocalDataMeta.Remind.getLocalName(), null, reminder);
        assertTrue(call("setWorkitemState", "R9").ok);
        try (Cursor cursor = AgentDataDbHelper.get(device.top()).getReadableDatabase().rawQuery("SELECT STATUS FROM "
                + LocalDataMeta.Remind.getLocalName() + " WHERE " + LocalDataMeta.Remind.getIdentityName() + " = ?",
                new String[] { "R9" })) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(0));
        }

        // closeCurrentWindow answers "OK" and the web screen finishes, back to WorkItemActivity.
        assertEquals("OK", call("closeCurrentWindow").value);
        device.settle();
        assertTrue(device.describe(), device.top() instanceof WorkItemActivity);
    }
}
