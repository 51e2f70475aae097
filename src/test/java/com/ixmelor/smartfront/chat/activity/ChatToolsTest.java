package com.ixmelor.smartfront.chat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.smack.Favourite;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.chat.view.ContextMenu;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.smartfront.view.pullrefreshview.PullToRefreshMsgListView;
import com.ixmelor.stub.ImStubServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/**
 * The tools around a chat of zhangsan (on the app) with lisi: the message menu, forward, favourites, my disk, the IM
 * settings and shake.
 */
@RunWith(AppTestRunner.class)
public class ChatToolsTest {

    private ImStubServer im;
    private Device device;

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
        assertEquals(View.GONE, device.top().findViewById(R.id.chat_menu_item_resend).getVisibility());
        device.click(R.id.copy);
        ClipboardManager clipboard = (ClipboardManager) device.top().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("下午开会", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        device.longClickText("下午开会");
        device.clickText("收藏");
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        List<Favourite> favourites = new ChatDBHelper(device.top()).getFavourites();
        assertEquals(1, favourites.size());
        assertEquals(ImStubServer.textContent("下午开会"), favourites.get(0).getMessage());
        assertEquals("lisi", favourites.get(0).getSender());

        // a message lost with the connection offers resend, which sends it again once connected
        im.dropConnections("zhangsan");
        send("在吗");
        device.waitUntil("the failure mark", () -> row("在吗").findViewById(R.id.msg_status).getVisibility()
                == View.VISIBLE, 20000);
        device.waitUntil("the connection to come back", () -> im.isOnline("zhangsan"), 20000);
        device.longClickText("在吗");
        device.click(R.id.chat_menu_item_resend);
        device.waitUntil("the message to be sent", () -> im.messagesBetween("zhangsan", "lisi").size() == 2, 20000);
    }

    private void openChatWithLisi() {
        device.launchAndLogIn("zhangsan", "123456");
        device.waitUntil("李四 in the list", () -> device.describe().contains("李四"), 20000);
        device.clickText("李四");
        assertTrue(device.describe(), device.top() instanceof ChatActivity);
    }

    private void send(String text) {
        if (device.top().findViewById(R.id.input).getVisibility() != View.VISIBLE) {
            device.click(R.id.switch_text_list);
        }
        device.type(R.id.input, text);
        device.click(R.id.send);
    }

    /** The row of the message list showing the text. */
    private View row(String text) {
        ListView list = ((PullToRefreshMsgListView) device.top().findViewById(R.id.pull_listView)).getRefreshableView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row \"" + text + "\" on " + device.describe());
    }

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
