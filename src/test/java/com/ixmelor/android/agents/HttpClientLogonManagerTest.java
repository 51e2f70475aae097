package com.ixmelor.android.agents;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.AgentStubServer;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The device's registration at the first logon, and the refresh of the user's profile at a later start. */
@RunWith(AppTestRunner.class)
public class HttpClientLogonManagerTest {

    private AgentStubServer agent;
    private Device device;

    @Before
    public void setUp() throws Exception {
        agent = StubServers.agent();
        device = new Device();
    }

    @Test
    public void theFirstLogonRegistersTheDeviceAndALaterStartTakesTheServersNewProfile() throws Exception {
        device.launchAndLogIn("zhangsan", "123456");

        Map<String, String> form = agent.registration("zhangsan");
        assertEquals("com.ixmelor.smartfront", form.get("identifier"));
        assertEquals("1", form.get("nver"));
        assertEquals("android", form.get("phone-os"));
        User user = ContextLogonManager.get(device.top()).getLoggedUser();
        assertEquals("张三", user.getName());
        assertEquals("AC-ZS-0001", user.getAuthCode());
        assertEquals("4301", user.getCorpId());
        assertEquals(1, user.getStaffType());

        // the user moves to a department of another company, as staff of type 2
        Map<String, String> employee = agent.row("baseemployee", "zhangsan");
        employee.put("DPID", "430201");
        employee.put("STAFF_TYPE", "2");
        agent.putRow("baseemployee", employee);
        device.restart();

        device.waitUntil("the new profile", () -> "4302".equals(ContextLogonManager.get(device.top())
                .getLoggedUser().getCorpId()), 10000);
        user = ContextLogonManager.get(device.top()).getLoggedUser();
        assertEquals("示例分公司", user.getCorpName());
        assertEquals("综合部", user.getDepartmentName());
        assertEquals(2, user.getStaffType());
        Cursor remembered = AgentDataDbHelper.get(device.top()).getReadableDatabase().rawQuery(
                "SELECT CORPID, DNAME, STAFFTYPE FROM USER_REMS WHERE UID = ?", new String[] { "zhangsan" });
        remembered.moveToFirst();
        assertEquals("4302", remembered.getString(0));
        assertEquals("综合部", remembered.getString(1));
        assertEquals(2, remembered.getInt(2));
        remembered.close();
    }
}
