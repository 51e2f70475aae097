/*
 * Subscribes zhangsan to a service number, enters its chat, and picks a sub-menu entry. It then
 * expects the number's reply in the chat and the entry's key among the app messages that the IM
 * stub recorded for that number and user. clickPopupText taps a row of the latest popup window by
 * its text and checks that the popup closes.
 */
package com.ixmelor.smartfront.servicenumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.activity.ChatActivity;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.ImStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The menu of a service number's chat: a menu key goes to the number as a command, and its answer is shown. */
@RunWith(AppTestRunner.class)
public class ServiceMenuViewTest {

    @Test
    public void aKeyOfASubMenuIsSentAndTheNumbersAnswerShown() throws Exception {
        StubServers.agent();
        // The IM stub is kept so that the app messages it received can be read afterwards.
        ImStubServer im = StubServers.im();
        Device device = new Device();
        device.launchAndLogIn("zhangsan", "123456");
        // Reuses the route from the main screen to the service number list.
        ServiceNumberActivityTest.open(device);
        device.click(R.id.btn_add);
        device.waitUntil("the numbers", () -> device.describe().contains("IT服务台"), 20000);
        device.clickText("IT服务台");
        device.click(R.id.subscribe_service_number);
        device.waitUntil("the subscription", () -> device.top().findViewById(R.id.enter_service_number).isShown(),
                20000);
        device.click(R.id.enter_service_number);
        assertTrue(device.top() instanceof ChatActivity);
        device.waitUntil("the menu", () -> device.describe().contains("报修"), 20000);

        // The top menu entry opens a drop-down rather than sending, so the sub-entry is picked
        // from that popup.
        device.clickText("报修");
        clickPopupText(device, "电脑故障");
        device.waitUntil("the answer", () -> device.describe().contains("电脑故障报修已登记，工程师将尽快联系您"), 20000);
        // The messages must hold the key repair_pc, not the shown label.
        assertTrue(im.appMessages("sn_itdesk", "zhangsan").toString().contains("repair_pc"));
    }

    /** Taps the row showing the text in the list of the popup window shown last (a drop-down menu). */
    public static void clickPopupText(Device device, String text) {
        // Only the popup shown last is examined; a null or hidden popup fails the test with a
        // message.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("no popup shown", popup != null && popup.isShowing());
        ListView list = popup.getContentView().findViewById(R.id.listview);
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built anew by the adapter, with no view to reuse, and must be a TextView
            // for the cast.
            View row = list.getAdapter().getView(i, null, list);
            if (text.contentEquals(((TextView) row).getText())) {
                // performItemClick goes through the list's item click listener as a tap would; the
                // popup must be closed afterwards.
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                device.settle();
                assertEquals(false, popup.isShowing());
                return;
            }
        }
        // Reached only when no row's text matched.
        throw new AssertionError("no \"" + text + "\" in the popup");
    }
}
