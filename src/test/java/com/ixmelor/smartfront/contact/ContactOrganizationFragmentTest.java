/*
 * Checks the organisation tree of the contacts tab against rows put into the AgentStubServer. It
 * covers where the tree opens, walking down into units and back up through the path, and opening a
 * person's card. It also covers a sync pulled by hand that brings a changed and a deleted employee
 * and stores the server's data version. setUp starts the agent server before each test.
 */
package com.ixmelor.smartfront.contact;

import static com.ixmelor.smartfront.contact.Contacts.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.AgentStubServer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** The organisation tree of the contacts tab: units and people from the local DB, and the sync pulled by hand. */
@RunWith(AppTestRunner.class)
public class ContactOrganizationFragmentTest {

    private AgentStubServer agent;

    @Before
    public void setUp() throws Exception {
        agent = StubServers.agent();
    }

    @Test
    public void theTreeOpensAtTheOwnDepartmentWalksDownAndClimbsBackUp() throws Exception {
        // The new team copies an existing unit's row into a new map and replaces its ids, name and
        // parent, so it becomes a sub-unit of that department and keeps the other fields.
        Map<String, String> team = new LinkedHashMap<>(agent.row("baseunit", "430102"));
        team.put("UNIT_ID", "43010201");
        team.put("DPID", "43010201");
        team.put("CNAME", "运维组");
        team.put("PARENT_DPID", "430102");
        agent.putRow("baseunit", team);
        // The tree opens on the user's own department, listing its units and people but no one
        // from other departments.
        Device device = Contacts.openTree("zhangsan");
        String shown = device.describe();
        assertTrue(shown, shown.contains("办公室") && shown.contains("张三") && shown.contains("赵六"));
        assertFalse(shown, shown.contains("李四"));

        device.click(R.id.btn_org_back);
        shown = device.describe();
        // Going up shows the parent level with its sub-units and none of the department's people.
        assertTrue(shown, shown.contains("下属组织") && shown.contains("办公室") && shown.contains("信息中心"));
        assertFalse(shown, shown.contains("张三"));

        device.clickText("信息中心");
        device.clickText("运维组");
        shown = device.describe();
        // The new team has no members, so the colleague is not listed there.
        assertFalse(shown, shown.contains("李四"));
        // the path: 信息中心 can be tapped, 运维组 is where the list stands
        device.clickText("信息中心");
        shown = device.describe();
        // Tapping the department in the path returns to it, listing its people and the team as a
        // sub-unit.
        assertTrue(shown, shown.contains("李四") && shown.contains("钱七") && shown.contains("运维组"));

        device.clickText("李四");
        assertTrue(device.top() instanceof ContactDetail);
        assertEquals("李四", text(device, R.id.contact_name));
    }

    @Test
    public void pullingTheTreeDownBringsTheChangesSinceTheLastSync() throws Exception {
        Device device = Contacts.openTree("zhangsan");
        device.click(R.id.btn_org_back);
        device.clickText("信息中心");
        assertTrue(device.describe().contains("钱七"));
        // The server's rows change only after the tree is shown, so only a sync can bring the
        // changes to the phone.
        Map<String, String> lisi = agent.row("baseemployee", "lisi");
        lisi.put("MOBILE", "13900000002");
        agent.putRow("baseemployee", lisi);
        agent.deleteRow("baseemployee", "qianqi");

        device.pullDown(R.id.organization_swipe_list);
        // The toast text marks the end of the sync.
        device.waitUntil("the sync to end", () -> "通讯录同步完成".equals(ShadowToast.getTextOfLatestToast()), 20000);

        String shown = device.describe();
        assertTrue(shown, shown.contains("13900000002"));
        assertFalse(shown, shown.contains("钱七"));
        // After the sync, the local DATA_VER entry must equal the server's version for the
        // employee table; count reads that single value as a number.
        assertEquals(agent.dataVersion("baseemployee"),
                Contacts.count("SELECT LCV FROM DATA_VER WHERE SID = 'baseemployee'"));
    }
}
