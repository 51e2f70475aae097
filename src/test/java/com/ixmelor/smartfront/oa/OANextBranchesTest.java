/*
 * Checks the next-step screen of a to-do: choosing a branch, moving through nested branch levels,
 * picking handlers and committing, with the agent server queried for the resulting task and
 * work-item states. Each test starts at the to-do list through setUp. nextStepOf then opens a
 * titled item, waits for its form to enable the next-step button, and waits for the branch screen
 * to finish loading. The first test follows a single-choice handler path and the to-do count
 * afterwards. The second goes down into a nested level and back and commits a multi-choice
 * handler. It then ends a second item with a final branch that has no handler step.
 */
package com.ixmelor.smartfront.oa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.main.MainActivity;
import com.ixmelor.smartfront.oa.workitem.WorkItemActivity;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.AgentStubServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** The next step of a to-do: a branch, then its handlers, then the commit that moves the item to done. */
@RunWith(AppTestRunner.class)
public class OANextBranchesTest {

    /**
     * Kept from setUp so the tests can add server-side work items and read task and work-item
     * states.
     */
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
    public void aBranchAndAHandlerSendTheItemOnAndItLeavesTheToDos() {
        nextStepOf("关于召开2024年度工作会议的通知（发文）");
        // A load error on the branch screen fails the test here, before any branch is chosen.
        assertFalse(device.describe().contains("加载失败"));
        device.clickText("领导签批");
        device.click(R.id.oa_next);
        device.waitUntil("the handlers", () -> device.describe().contains("李四"), 10000);
        assertTrue(device.describe().contains("办理人选择（单选）"));

        device.clickText("李四");
        device.click(R.id.oa_submit);
        // The confirmation shown before committing names the chosen branch and handler.
        assertTrue(device.describe().contains("流程将进入领导签批环节，办理人为：李四"));
        device.clickText("确定");
        // The server's task state for the item reaches 2 after the commit; only once the wait sees
        // it are the toast and the records checked.
        device.waitUntil("the item to be done", () -> agent.taskState("W1001") == 2, 10000);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertEquals(2, agent.workItemState("W1001"));
        // workItemIds with 1 returns exactly one id for the chosen handler, and that id's task
        // state is 1.
        List<String> lisi = agent.workItemIds("lisi", 1);
        assertEquals(1, lisi.size());
        assertEquals(1, agent.taskState(lisi.get(0)));

        assertTrue(device.top() instanceof WorkItemActivity);
        // A pull-down reloads the list, after which no title with the handled item's prefix
        // remains.
        device.pullDown(R.id.pull_view);
        device.waitUntil("the list without it", () -> !device.describe().contains("关于召开"), 10000);
        device.back();
        assertTrue(device.top() instanceof MainActivity);
        // The dot on the main screen must read 2: WorkItemActivityTest counts 18 after adding 15,
        // so three to-dos exist at the start, and one has left.
        device.waitUntil("the count", () -> "2".equals(((TextView) device.top().findViewById(
                R.id.txtDaibanNewDot_new)).getText().toString()), 10000);
    }

    @Test
    public void nestedBranchesGoDownAndBackAndAFinalBranchNeedsNoHandler() {
        nextStepOf("关于召开2024年度工作会议的通知（发文）");
        device.clickText("会签");
        device.click(R.id.oa_next);
        device.waitUntil("the nested level", () -> device.describe().contains("会签方式(单选)"), 10000);
        // The back button of the nested level returns to the first level, whose heading is awaited
        // before the branch is picked again.
        device.click(R.id.oa_last);
        device.waitUntil("the first level", () -> device.describe().contains("下一环节(单选)"), 10000);
        device.clickText("会签");
        device.click(R.id.oa_next);
        device.waitUntil("the nested level", () -> device.describe().contains("部门会签"), 10000);
        device.click(R.id.oa_next);
        device.waitUntil("the handlers", () -> device.describe().contains("钱七"), 10000);
        String page = device.describe();
        // The multi-choice handler step also offers choosing from the address book.
        assertTrue(page, page.contains("办理人选择（多选）") && page.contains("从通讯录选择"));
        device.clickText("钱七");
        device.click(R.id.oa_submit);
        device.clickText("确定");
        device.waitUntil("the item to be done", () -> agent.taskState("W1001") == 2, 10000);
        assertEquals(1, agent.workItemIds("qianqi", 1).size());

        // A second to-do is added server-side for the user under flow F1002; its id is kept to
        // wait for its task state.
        String id = agent.addWorkItem("zhangsan", "F1002", "部门审核");
        device.pullDown(R.id.pull_view);
        device.waitUntil("the list without it", () -> !device.describe().contains("关于召开"), 10000);
        nextStepOf("2024年5月办公用品采购申请");
        device.clickText("办结");
        device.click(R.id.oa_next);
        assertTrue(device.describe().contains("流程将进入办结环节"));
        device.clickText("确定");
        device.waitUntil("the item to be done", () -> agent.taskState(id) == 2, 10000);
        // A final branch skips the handler step, and the toast says no handler is needed.
        assertEquals("无需选择办理人，当前待办已处理完成", ShadowToast.getTextOfLatestToast());
        // Reads the server's lists for two other users: the first has no item with 1, the second
        // exactly one.
        assertTrue(agent.workItemIds("lisi", 1).isEmpty() && agent.workItemIds("wangwu", 1).size() == 1);
    }

    /**
     * Precondition: the to-do list is on screen. The form wait needs both the activity type and an
     * enabled next button before clicking. The branch wait ends when the progress view is no
     * longer visible.
     */
    private void nextStepOf(String title) {
        device.waitUntil(title, () -> device.describe().contains(title), 10000);
        device.clickText(title);
        device.waitUntil("the form", () -> device.top() instanceof OASinglePageActivity
                && device.top().findViewById(R.id.oa_next).isEnabled(), 10000);
        device.click(R.id.oa_next);
        device.waitUntil("the branches", () -> device.top() instanceof OANextBranches
                && device.top().findViewById(R.id.oa_progress).getVisibility() != View.VISIBLE, 10000);
    }
}
