/*
 * Logs in, waits for the IM server to see the user online, and has an app send a text so its
 * conversation appears; opening that conversation shows the app's menu. Tapping a menu item and
 * then an entry in its popup sends the entry's key to the app. The app's reply is awaited on
 * screen, and the app's received messages must include that key.
 */
package com.ixmelor.smartfront.publicnumber.view;

import static org.junit.Assert.assertTrue;

import com.ixmelor.smartfront.servicenumber.ServiceMenuViewTest;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.ImStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The menu of an app's chat, synced from the app's menus: a menu key goes to the app, and its answer is shown. */
@RunWith(AppTestRunner.class)
public class AppMenuViewTest {

    @Test
    public void anAppsChatShowsItsMenuAndAKeyGetsTheAppsAnswer() throws Exception {
        StubServers.agent();
        ImStubServer im = StubServers.im();
        Device device = new Device();
        device.launchAndLogIn("zhangsan", "123456");
        device.waitUntil("the IM log-in", () -> im.isOnline("zhangsan"), 20000);
        // This message is what makes the app's conversation show in the list.
        im.sendFromApp("app_travel", "zhangsan", ImStubServer.CONTENTTYPE_TXT, ImStubServer.textContent("出差申请已提交"));
        ObjectViewTest.openConversation(device, "app_travel");
        device.waitUntil("the menu", () -> device.describe().contains("我的申请"), 20000);
        device.clickText("我的申请");
        ServiceMenuViewTest.clickPopupText(device, "查看进度");
        device.waitUntil("the answer", () -> device.describe().contains("您的差旅申请正在部门审核"), 20000);
        assertTrue(im.appMessages("app_travel", "zhangsan").toString().contains("travel_progress"));
    }
}
