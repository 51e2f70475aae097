/*
 * Logs in, opens a document channel through NcmsQueryActivityTest.openChannel and clicks a
 * document, then checks its details page. The checks cover the body text, an inline image, an
 * attachment downloaded and handed to another app, and the meeting fields. page waits for the page
 * with a given title among the ViewPager's children once its loading has ended. describe collects
 * the visible text under a view, and find returns the first view of a type in a depth-first walk.
 */
package com.ixmelor.smartfront.newCms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.newCms.View.AttachmentImageView;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.AgentStubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A document's details: its text, its images, its attachments downloaded and opened; what is shown per channel. */
@RunWith(AppTestRunner.class)
public class DocumentDetailsActivityTest {

    /**
     * The title by which the notice is clicked in the list and recognised on its details page.
     */
    private static final String NOTICE = "关于召开2024年度工作会议的通知";

    @Test
    public void theTextAndImageShowAndAnAttachmentIsDownloadedThenOpened() throws Exception {
        StubServers.agent();
        Device device = new Device();
        device.launchAndLogIn("zhangsan", "123456");
        NcmsQueryActivityTest.openChannel(device, "通知公告");
        device.clickText(NOTICE);
        View page = page(device, NOTICE);

        // device.describe covers the whole top screen, so this only shows that the body text is on
        // screen somewhere.
        assertTrue(device.describe().contains("各单位：定于2024年5月10日召开年度工作会议，请准时参加。"));
        AttachmentImageView image = find(page.findViewById(R.id.content_layout), AttachmentImageView.class);
        device.waitUntil("the image", () -> image.getDrawable() instanceof BitmapDrawable, 20000);
        // Waits for a decoded bitmap in place of any earlier drawable, then checks its width of 4
        // pixels.
        assertEquals(4, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        device.clickText("点击下载");
        // The attachment's label changes once the download has finished, and that change is what
        // the wait watches.
        device.waitUntil("the download", () -> device.describe().contains("点击打开"), 20000);
        device.clickText("点击打开");
        // The last intent sent outside the app is the one the open click fired; its data path
        // names the downloaded file, whose text is read back as UTF-8.
        Intent open = device.outsideIntents().get(device.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/msword", open.getType());
        assertEquals("一、工作报告\n二、表彰先进\n三、部署工作",
                new String(Files.readAllBytes(new File(open.getData().getPath()).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void meetingsShowTheirInformationAndAReadDocumentIsShownFromTheStore() throws Exception {
        AgentStubServer agent = StubServers.agent();
        Device device = new Device();
        device.launchAndLogIn("zhangsan", "123456");
        NcmsQueryActivityTest.openChannel(device, "会议通知");
        device.clickText("信息化项目评审会");
        String shown = describe(page(device, "信息化项目评审会"));
        assertTrue(shown, shown.contains("会议时间：2024-05-10 09:00") && shown.contains("会议地点：示例大厦三楼会议室"));
        // The remark label must not appear on this meeting's page.
        assertFalse(shown, shown.contains("备注"));
        device.back();

        Map<String, String> changed = new HashMap<>();
        changed.put("paperId", "P1003");
        changed.put("channelId", "1010103");
        changed.put("title", "信息化项目评审会（改期）");
        changed.put("time", "2024-05-09 10:00:00");
        // The server now holds a changed copy of the same paper in the same channel.
        agent.putDocument(changed);
        // the list still shows the old title; the details come from the store, not the server
        device.clickText("信息化项目评审会");
        // The page is still found by the old title; a page built from the changed server copy
        // would carry the new title, and the wait in page would time out.
        assertTrue(describe(page(device, "信息化项目评审会")).contains("会议时间"));
    }

    /** Waits for the page of the document with the title and returns it. */
    public static View page(Device device, String title) {
        // Polls for up to twenty seconds, then searches once more to return the page found.
        device.waitUntil("the details of " + title, () -> pageOf(device, title) != null, 20000);
        return pageOf(device, title);
    }

    private static View pageOf(Device device, String title) {
        ViewPager pager = device.top().findViewById(R.id.pager);
        // A ViewPager also keeps neighbouring pages as children, so each is checked; with no pager
        // on the top screen the loop is skipped and null comes back at once.
        for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            TextView shown = child.findViewById(R.id.ncm_detail_title);
            // A page counts only when its title matches and its progress bar is no longer visible,
            // so a page still loading is passed over.
            if (shown != null && title.contentEquals(shown.getText())
                    && child.findViewById(R.id.progressbar).getVisibility() != View.VISIBLE) {
                return child;
            }
        }
        return null;
    }

    private static String describe(View view) {
        StringBuilder out = new StringBuilder();
        // Only visible text views add their text, one per line; a group that is not visible hides
        // all its descendants, even the visible ones.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && view.getVisibility() == View.VISIBLE
                && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(describe(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Checks the view before its children, so the first match in a depth-first walk wins; null
        // when no view matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
