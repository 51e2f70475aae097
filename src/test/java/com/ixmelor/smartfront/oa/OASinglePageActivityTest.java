/*
 * Opens work items from the to-do and done lists and checks the single-page form. It covers the
 * status lines, the flow-history and column-detail dialogs, and an attachment handed to another
 * app through the file provider. It also checks the opinion text the server holds once the next
 * step is taken. Items that are read-only or done show their form without the next-step button or
 * an opinion field. open waits for the form's progress bar to hide. opinion finds the first
 * EditText under the page view by depth-first search and gives null when there is none.
 */
package com.ixmelor.smartfront.oa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.daemon.AttachmentsDirectoryHelper;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.AgentStubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A work item opened from the to-do list: its form, flow history, column details, attachment; handling it. */
@RunWith(AppTestRunner.class)
public class OASinglePageActivityTest {

    private AgentStubServer agent;
    private final Device device = new Device();

    @Before
    public void setUp() throws Exception {
        agent = StubServers.agent();
        device.launchAndLogIn("zhangsan", "123456");
        device.clickText("我");
        device.click(R.id.work_view_new);
    }

    @Test
    public void aToDoShowsItsPagesAndItsOpinionIsSavedBeforeTheNextStep() throws Exception {
        open("关于召开2024年度工作会议的通知（发文）");
        String page = device.describe();
        assertTrue(page, page.contains("待办详情") && page.contains("当前环节：部门审核") && page.contains("拟稿部门："));

        device.click(R.id.oa_history);
        device.waitUntil("the flow history", () -> device.describe().contains("部门审核：张三"), 10000);
        device.clickText("关闭");
        device.clickText("查看详情");
        device.waitUntil("the column detail", () -> device.describe().contains("密级："), 10000);
        device.clickText("关闭");

        device.clickText("会议议程.txt");
        // The wait ends once an intent aimed outside the app has been started for the attachment.
        device.waitUntil("the attachment to open", () -> !device.outsideIntents().isEmpty(), 10000);
        Intent view = device.outsideIntents().get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The data URI's authority is the app's file provider, so the other app receives a
        // provider URI rather than a plain file path.
        assertEquals("com.ixmelor.smartfront.fileprovider", view.getData().getAuthority());
        // The file sits in the attachments directory for reminder data, keyed by work item id and
        // file name; its bytes are decoded as UTF-8 and compared with the expected text.
        File file = AttachmentsDirectoryHelper.get(device.top(), LocalDataMeta.Remind).getAttachmentFile("W1001",
                "会议议程.txt");
        assertEquals("一、工作报告\n二、表彰先进\n三、部署工作", new String(Files.readAllBytes(file.toPath()),
                StandardCharsets.UTF_8));

        opinion().setText("同意发文");
        // The opinion is sent before the branch screen opens: once the wait ends, the server's
        // form F1001 holds it in field e5.
        device.click(R.id.oa_next);
        device.waitUntil("the next branches", () -> device.top() instanceof OANextBranches, 10000);
        assertEquals("同意发文", agent.formText("F1001", "e5"));
    }

    @Test
    public void readOnlyAndDoneItemsAreOnlyShown() {
        open("2024年5月办公用品采购申请");
        String page = device.describe();
        assertTrue(page, page.contains("只读") && page.contains("采购打印纸、硒鼓等办公用品"));
        assertFalse(page.contains("下一步"));
        // No EditText under the page means there is no opinion field to write in.
        assertEquals(null, opinion());
        device.back();

        device.clickText("已办");
        open("信息化项目立项报告");
        page = device.describe();
        assertTrue(page, page.contains("已办详情") && page.contains("同意立项。"));
        assertFalse(page.contains("下一步"));
        assertEquals(null, opinion());
    }

    private void open(String title) {
        device.waitUntil(title, () -> device.describe().contains(title), 10000);
        device.clickText(title);
        // The form counts as ready when this activity is on top and its progress bar is not
        // visible.
        device.waitUntil("the form of " + title, () -> device.top() instanceof OASinglePageActivity
                && device.top().findViewById(R.id.oa_content_progressbar).getVisibility() != View.VISIBLE, 10000);
    }

    private EditText opinion() {
        return find(device.top().findViewById(R.id.page));
    }

    private static EditText find(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // First EditText in depth-first child order; null when none is found.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
