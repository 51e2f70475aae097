/*
 * Runs OA tasks through the daemon service of a launched app signed in as zhangsan; the tests poll
 * until the answers arrive. One test opens a work item whose flow has two picture attachments on
 * the stub agent and checks that they are shown and stored. The other posts tasks from two helpers
 * and checks that each caller gets its own answers.
 */
package com.ixmelor.smartfront.deamon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;

import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.daemon.AttachmentsDirectoryHelper;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.smartfront.view.AttachmentImageView;
import com.ixmelor.stub.AgentStubServer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The OA tasks the screens post to the daemon service run there and come back to whoever posted them. */
@RunWith(AppTestRunner.class)
public class OASyncDeamonTaskServiceTest {

    /**
     * The same bytes are served for both pictures and compared with both stored files.
     */
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSnc"
            + "AAAAEUlEQVR4nGM4ISeHFTEMLQkAkL9BAbKfPiIAAAAASUVORK5CYII=");

    private AgentStubServer agent;
    private final Device device = new Device();

    @Before
    public void setUp() throws Exception {
        agent = StubServers.agent();
        device.launchAndLogIn("zhangsan", "123456");
    }

    @Test
    public void thePicturesOfAWorkItemDownloadSideBySideAndShow() throws Exception {
        // The files are added under the flow id F1001 but read back below under the work item id
        // W1001.
        agent.addOaFile("F1001", "P1", "现场照片一.png", PNG);
        agent.addOaFile("F1001", "P2", "现场照片二.png", PNG);
        device.clickText("我");
        device.click(R.id.work_view_new);
        String title = "关于召开2024年度工作会议的通知（发文）";
        device.waitUntil(title, () -> device.describe().contains(title), 10000);
        device.clickText(title);

        List<AttachmentImageView> pictures = new ArrayList<>();
        // The list is rebuilt on every poll, so it always holds the current views. Both must show
        // a drawable before the wait ends.
        device.waitUntil("the pictures", () -> {
            pictures.clear();
            collect(device.top().findViewById(R.id.page), pictures);
            return pictures.size() == 2 && pictures.stream().allMatch(p -> p.getDrawable() != null);
        }, 10000);
        AttachmentsDirectoryHelper files = AttachmentsDirectoryHelper.get(device.top(), LocalDataMeta.Remind);
        for (String name : new String[] { "现场照片一.png", "现场照片二.png" }) {
            assertArrayEquals(PNG, Files.readAllBytes(files.getAttachmentFile("W1001", name).toPath()));
        }
    }

    @Test
    public void everyPosterIsAnsweredAndTasksDifferingInTheirSecondKeyRunApart() {
        List<OADeamonTaskResult> first = new ArrayList<>();
        List<OADeamonTaskResult> second = new ArrayList<>();
        OADataDaemonTaskHelper one = new OADataDaemonTaskHelper(device.top(), first::add);
        OADataDaemonTaskHelper other = new OADataDaemonTaskHelper(device.top(), second::add);
        // Both helpers ask for the same history, and each gets its own answer. The two branch
        // requests differ only in their last key and both run, so the first helper collects four
        // results.
        one.postGetHistory("oa", "F1001");
        other.postGetHistory("oa", "F1001");
        one.postGetNextBranch("oa", "W1001", "000");
        one.postGetNextBranch("oa", "W1001", "B02");
        one.postGetWorkItem("oa", "W9999", -1);
        device.waitUntil("the results", () -> first.size() == 4 && second.size() == 1, 10000);

        // The history reply is read as a WorkItem.
        assertEquals(OADeamonTaskResult.TaskComplete, second.get(0).getResultCode());
        assertNotNull(((WorkItem) second.get(0).getResult()).getColumnsList());
        List<String> groups = new ArrayList<>();
        for (OADeamonTaskResult result : first) {
            if (result.getTaskType() == OADeamonTaskResult.TASK_GET_NEXTBRACHER) {
                @SuppressWarnings("unchecked")
                List<Branches> branches = (List<Branches>) result.getResult();
                groups.add(result.getId2() + "=" + branches.get(0).getName());
            } else if (result.getTaskType() == OADeamonTaskResult.TASK_GET_WORKITEM) {
                assertEquals(OADeamonTaskResult.TaskError, result.getResultCode());
                assertEquals("获取数据失败:待办不存在", result.getE().getMessage());
            }
        }
        // The list is sorted because the two branch tasks may finish in either order.
        groups.sort(null);
        assertEquals(List.of("000=下一环节", "B02=会签方式"), groups);
    }

    private static void collect(View view, List<AttachmentImageView> found) {
        if (view instanceof AttachmentImageView) {
            found.add((AttachmentImageView) view);
        }
        // A depth-first walk: the loop runs only for ViewGroups, so leaf views end the recursion.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), found);
        }
    }
}
