/*
 * Walks through service numbers against the agent and IM stubs, waiting on the text the screen
 * shows. zhangsan finds a number by search, subscribes from its details, and the subscription is
 * checked on the agent stub before the chat is entered. wangwu, as an administrator, finds a
 * number under a separate tab; its details hide subscribing, and unsubscribing is refused. open is
 * the route from the main screen that ServiceMenuViewTest also uses.
 */
package com.ixmelor.smartfront.servicenumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.activity.ChatActivity;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.AgentStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Service numbers: mine, the ones to subscribe to, search, details, subscribing and the number's chat. */
@RunWith(AppTestRunner.class)
public class ServiceNumberActivityTest {

    @Test
    public void aFoundNumberIsSubscribedToAndItsChatOpened() throws Exception {
        AgentStubServer agent = StubServers.agent();
        StubServers.im();
        Device device = new Device();
        device.launchAndLogIn("zhangsan", "123456");
        open(device);
        device.waitUntil("my numbers", () -> device.describe().contains("集团新闻"), 20000);
        // Before subscribing, this number must be absent from the user's own list, so its later
        // appearance comes from the add list.
        assertFalse(device.describe().contains("工会之家"));

        device.click(R.id.btn_add);
        device.waitUntil("the numbers", () -> device.describe().contains("工会之家"), 20000);
        device.click(R.id.search);
        device.type(R.id.edt_search_input, "ghzj");
        ((EditText) device.top().findViewById(R.id.edt_search_input)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        device.waitUntil("the hits", () -> device.describe().contains("工会活动与福利"), 20000);
        // The hits must replace the full list: a number that does not match the query must be
        // gone.
        assertFalse(device.describe().contains("集团新闻"));

        device.clickText("工会之家");
        assertTrue(device.top() instanceof ServiceNumberDetailsActivity);
        device.click(R.id.subscribe_service_number);
        device.waitUntil("the subscription", () -> "关注成功".equals(ShadowToast.getTextOfLatestToast()), 20000);
        // Checked on the stub server, so the subscription was sent and not only reported by a
        // toast.
        assertTrue(agent.isSubscribed("zhangsan", "S003"));

        device.click(R.id.enter_service_number);
        assertTrue(device.top() instanceof ChatActivity);
        assertTrue(device.describe(), device.describe().contains("工会之家"));
    }

    @Test
    public void anAdministratorFindsHisNumberApartAndCannotLeaveIt() throws Exception {
        StubServers.agent();
        StubServers.im();
        Device device = new Device();
        device.launchAndLogIn("wangwu", "123456");
        open(device);
        // This tab switches to the numbers that the user administers.
        device.click(R.id.radiobutton_1);
        device.waitUntil("the administered numbers", () -> device.describe().contains("集团新闻"), 20000);

        device.clickText("集团新闻");
        // For an administrator, the details hide the subscribe button and show the
        // important-message control.
        assertEquals(View.GONE, device.top().findViewById(R.id.subscribe_service_number).getVisibility());
        assertEquals(View.VISIBLE, device.top().findViewById(R.id.important_message).getVisibility());
        device.click(R.id.unsubscribe_service_number);
        // Waits for any toast, then checks that it carries the server's refusal for
        // administrators.
        device.waitUntil("the answer", () -> ShadowToast.getTextOfLatestToast() != null, 20000);
        assertEquals("取消关注失败：管理员不能取消关注", ShadowToast.getTextOfLatestToast());
    }

    /** From the main screen: discover tab, service numbers. */
    static void open(Device device) {
        // Navigation goes by visible text, so it depends on the labels of the tab and of the
        // entry.
        device.clickText("发现");
        device.clickText("服务号");
        assertTrue(device.top() instanceof ServiceNumberActivity);
    }
}
