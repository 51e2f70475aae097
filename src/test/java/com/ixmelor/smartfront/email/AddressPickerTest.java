/*
 * Drives the two address pickers through the launched app. From the mail composer, the
 * multi-choice picker starts from the typed To addresses and writes the picks back on 完成. From an
 * OA step, the single-person picker's pick becomes a handler the work item is sent to. setUp
 * starts the agent and mail stubs and logs in zhangsan.
 */
package com.ixmelor.smartfront.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.oa.OAParticipant;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.AgentStubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The address pickers: several addresses for the composer, one person for an OA step. */
@RunWith(AppTestRunner.class)
public class AddressPickerTest {

    private AgentStubServer agent;
    private Device device;

    @Before
    public void setUp() throws Exception {
        agent = StubServers.agent();
        StubServers.mail();
        device = new Device();
        device.launchAndLogIn("zhangsan", "123456");
    }

    /** A typed address comes checked, a tap unchecks it; a pick from the search adds; 完成 fills the recipients. */
    @Test
    public void thePickedAddressesBecomeTheRecipients() {
        device.clickText("我");
        device.click(R.id.email_view);
        device.click(R.id.page_help);
        // The typed address is what the picker shows checked next to 李四.
        device.type(R.id.to, "LISI@corp.example");
        device.click(R.id.email_addMore);
        assertTrue(device.describe(), device.top() instanceof EmailAddressMultiChoseActivity);

        device.clickText("信息中心");
        assertTrue(checkBoxBeside("李四").isChecked());
        device.clickText("李四");
        assertFalse(checkBoxBeside("李四").isChecked());
        // The search results show in email_query_list, which becomes visible once the query has
        // run.
        device.click(R.id.cms_search);
        device.type(R.id.edt_search_input, "qianqi");
        device.waitUntil("the search", () -> device.top().findViewById(R.id.email_query_list).getVisibility() == View.VISIBLE, 10000);
        device.clickText("钱七");
        device.click(R.id.page_help);

        // The unchecked typed address is gone, and only the searched pick stays in To.
        assertTrue(device.top() instanceof MessageCompose);
        assertEquals("钱七 <qianqi@corp.example>", ((TextView) device.top().findViewById(R.id.to)).getText().toString());
    }

    /** An OA step's handlers may come from the address book: the one person picked there is sent the item. */
    @Test
    public void theOnePersonPickedBecomesAHandler() {
        device.clickText("我");
        device.click(R.id.work_view_new);
        device.waitUntil("the to-dos", () -> device.describe().contains("关于召开2024年度工作会议的通知（发文）"), 10000);
        device.clickText("关于召开2024年度工作会议的通知（发文）");
        device.waitUntil("the form", () -> device.top().findViewById(R.id.oa_next).isEnabled(), 10000);
        // Next is pressed three times: for the first branch list, then after choosing 会签, then at
        // its nested step, after which the handlers offer the address book.
        device.click(R.id.oa_next);
        device.waitUntil("the branches", () -> device.describe().contains("会签"), 10000);
        device.clickText("会签");
        device.click(R.id.oa_next);
        device.waitUntil("the nested branches", () -> device.describe().contains("部门会签"), 10000);
        device.click(R.id.oa_next);
        device.waitUntil("the handlers", () -> device.describe().contains("从通讯录选择"), 10000);

        device.click(R.id.add_local_person);
        assertTrue(device.describe(), device.top() instanceof EmailAddressChose);
        device.clickText("办公室");
        device.clickText("赵六");

        assertTrue(device.top() instanceof OAParticipant);
        assertTrue(((CheckBox) shown(device.top().getWindow().getDecorView(), "赵六")).isChecked());
        device.click(R.id.oa_submit);
        device.clickText("确定");
        // The submit is done once the stub marks W1001 with state 2. After that, agent.workItemIds
        // for zhaoliu with 1 lists exactly one item.
        device.waitUntil("the item to be sent", () -> agent.taskState("W1001") == 2, 10000);
        assertEquals(1, agent.workItemIds("zhaoliu", 1).size());
    }

    /** The checkbox of the list row that shows the name. */
    private CheckBox checkBoxBeside(String name) {
        // Climbs from the shown name to the row whose parent is the list, then finds that row's
        // select_tag checkbox. A name that is not shown leaves view null and fails the test.
        View view = shown(device.top().getWindow().getDecorView(), name);
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        return view.findViewById(R.id.select_tag);
    }

    private static View shown(View view, String text) {
        // Hidden subtrees are skipped, so only a name the user can see is found, and the first
        // match in depth-first order wins.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the whole text, so a longer label that contains the name does not
        // match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
