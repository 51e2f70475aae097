/*
 * Logs in, opens a channel's document list and from it the search screen. It then either searches
 * by title and by full text and opens a hit, or searches while offline. openChannel is shared with
 * DocumentDetailsActivityTest. search waits for the search progress bar to leave the screen before
 * any results are read.
 */
package com.ixmelor.smartfront.newCms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Searching the documents of a channel by title or full text, and opening a hit. */
@RunWith(AppTestRunner.class)
public class NcmsQueryActivityTest {

    @Test
    public void fullTextFindsWhatTitlesDoNotAndAHitOpensItsDetails() throws Exception {
        Device device = openSearch();
        assertTrue(device.describe(), device.top() instanceof NcmsQueryActivity);

        device.type(R.id.edt_search_input, "各");
        search(device);
        ListView results = device.top().findViewById(R.id.searchResultList);
        // The count leaves out the list's footer rows; a title search for this character finds no
        // document.
        assertEquals(0, results.getAdapter().getCount() - results.getFooterViewsCount());

        // Switched to full text, the same query matches two documents through their body.
        device.click(R.id.btnQuanwen);
        search(device);
        assertEquals(2, results.getAdapter().getCount() - results.getFooterViewsCount());
        device.clickText("关于召开2024年度工作会议的通知");

        assertTrue(device.top() instanceof DocumentDetailsActivity);
        // Opening the hit puts the details pager on index 1.
        assertEquals(1, ((ViewPager) device.top().findViewById(R.id.pager)).getCurrentItem());
        device.waitUntil("the details", () -> device.describe().contains("各单位：定于2024年5月10日召开年度工作会议"), 20000);
        // The channel name shows on the details screen along with the body.
        assertTrue(device.describe().contains("通知公告"));
    }

    /** A search started offline shows the no-network dialog and leaves no progress bar spinning. */
    @Test
    public void aSearchOfflineLeavesNoProgressBarSpinning() throws Exception {
        Device device = openSearch();
        device.goOffline();

        device.type(R.id.edt_search_input, "会议");
        device.click(R.id.btnDoSearch);
        // Offline, the search shows a dialog, and the search progress bar must be hidden again.
        assertTrue(device.describe(), ShadowDialog.getLatestDialog().isShowing());
        assertEquals("progress bar visibility", View.GONE,
                device.top().findViewById(R.id.ncms_search_progressbar).getVisibility());
    }

    /** zhangsan logs in and opens the search of the 通知公告 channel. */
    private static Device openSearch() throws Exception {
        StubServers.agent();
        Device device = new Device();
        device.launchAndLogIn("zhangsan", "123456");
        openChannel(device, "通知公告");
        // On the channel screen this button opens the search.
        device.click(R.id.page_help);
        return device;
    }

    private static void search(Device device) {
        device.click(R.id.btnDoSearch);
        // If the bar is never shown, the wait ends at once, and the results are read straight
        // after the click.
        device.waitUntil("the hits", () -> device.top().findViewById(R.id.ncms_search_progressbar)
                .getVisibility() != View.VISIBLE, 20000);
    }

    /** From the main screen: discover tab, document centre, the channel. */
    static void openChannel(Device device, String channel) {
        device.clickText("发现");
        device.clickText("资料中心");
        device.waitUntil("the channels", () -> device.describe().contains(channel), 20000);
        device.clickText(channel);
        // Both conditions are needed: the document screen on top and its loading overlay hidden,
        // as the list loads after the screen opens.
        device.waitUntil("the documents", () -> device.top() instanceof NewCmsDocActivity && device.top()
                .findViewById(R.id.ncms_progressbar_container).getVisibility() != View.VISIBLE, 20000);
    }
}
