/*
 * Opens a web work item after login and checks WebActivity's Cordova view. It checks the page
 * address on the agent stub, that no request is intercepted, and that the page's bridge call to
 * HXPlugin sets the screen title. The second test downloads a file the page links to and checks it
 * is handed to a viewer of its type. It then uses the more menu to copy the link and to open it in
 * a browser. Each test keeps its CordovaPage in the field, so tearDown closes it.
 */
package com.ixmelor.smartfront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.CordovaPage;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Web apps in WebActivity's Cordova web view. */
@RunWith(AppTestRunner.class)
public class WebActivityTest {

    private Device device;
    private CordovaPage page;

    @Before
    public void setUp() throws Exception {
        StubServers.agent();
        device = new Device();
        device.launchAndLogIn("zhangsan", "123456");
    }

    @After
    public void tearDown() {
        // The page stays null when a test fails before creating it.
        if (page != null) {
            page.close();
        }
    }

    /** Opens the web work item of the agent from the 待办 list of the "me" tab. */
    public static void openWebWorkItem(Device device) {
        ((RadioGroup) device.top().findViewById(R.id.radiogroup)).getChildAt(3).performClick();
        // The tab is the radio group's child at index 3, clicked directly. Settling lets the tab
        // switch finish before its work list view is clicked.
        device.settle();
        device.click(R.id.work_view_new);
        // The work item's title as the list shows it.
        device.clickText("5月10日会议室预定审批");
    }

    @Test
    public void aWebWorkItemOpensItsPageInTheCordovaWebViewAndThePageNamesTheScreen() {
        openWebWorkItem(device);

        assertTrue(device.describe(), device.top() instanceof WebActivity);
        WebView web = device.top().findViewById(R.id.cordovaWebView);
        page = new CordovaPage(device.top(), R.id.cordovaWebView);
        assertEquals("http://127.0.0.1:18080/unite/unitework/page/T2001", page.url());
        assertEquals(View.VISIBLE, web.getVisibility());
        // The fallback text view is hidden while the web view is shown.
        assertEquals(View.GONE, device.top().findViewById(R.id.textView).getVisibility());
        // the web view asks Cordova for every request of the page: none is refused
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A null from shouldInterceptRequest lets the web view load the request itself, both for
        // the page and for its cordova.js.
        assertNull(client.shouldInterceptRequest(web, page.url()));
        assertNull(client.shouldInterceptRequest(web, "http://127.0.0.1:18080/unite/unitework/page/cordova.js"));

        // the page's cordova.js opens the bridge; on deviceready it names the screen
        assertTrue(page.open());
        // exec returns an id for the call, later matched with its reply through answer().
        String call = page.exec("HXPlugin", "setNavigationTitle", "5月10日会议室预定审批");
        // Runs the queued work so the title change has been applied before the checks.
        device.settle();

        assertEquals("OK", page.answer(call).value);
        assertEquals("5月10日会议室预定审批", ((TextView) device.top().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aFileOfThePageOpensInAViewerAndTheMoreMenuCopiesOrOpensTheLink() throws Exception {
        openWebWorkItem(device);
        page = new CordovaPage(device.top(), R.id.cordovaWebView);

        // the page's link to its file: downloaded, then handed to a viewer of its type
        page.download(page.url() + "/" + URLEncoder.encode("预定须知.txt", "UTF-8"));
        // The download finishes in the background, so the test waits up to 15 seconds for an
        // outgoing intent.
        device.waitUntil("the file to be opened", () -> !device.outsideIntents().isEmpty(), 15000);
        // The latest outgoing intent is the viewer.
        Intent viewer = device.outsideIntents().get(device.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/plain", viewer.getType());
        assertEquals("会议室须提前一天预定，用后请恢复桌椅。",
                new String(Files.readAllBytes(new File(viewer.getData().getPath()).toPath()), StandardCharsets.UTF_8));

        moreOption("复制链接");
        ClipboardManager clipboard = (ClipboardManager) device.top().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip holds exactly the page URL.
        assertEquals(page.url(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        moreOption("在浏览器中打开");
        Intent browser = device.outsideIntents().get(device.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(page.url(), browser.getDataString());
        // The browser opens outside the app, so WebActivity stays on top.
        assertTrue(device.top() instanceof WebActivity);
    }

    /** Taps an option of the screen's "more" menu. */
    private void moreOption(String name) {
        device.click(R.id.moreoptions);
        // The more menu is the latest popup window, and its content is a ListView. Each row is
        // taken from the adapter and its text compared; the match is clicked with position and id
        // both set to i.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row).getText().toString())) {
                list.performItemClick(row, i, i);
                device.settle();
                return;
            }
        }
        // An option the menu lacks fails the test.
        throw new AssertionError("no option " + name);
    }
}
