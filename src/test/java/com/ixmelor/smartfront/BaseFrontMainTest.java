package com.ixmelor.smartfront;

import static com.ixmelor.smartfront.contact.Contacts.count;
import static com.ixmelor.smartfront.contact.Contacts.value;
import static org.junit.Assert.assertEquals;

import com.ixmelor.smartfront.contact.Contacts;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.AgentStubServer;
import com.ixmelor.stub.StubData;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The data sync the main screen starts after login. */
@RunWith(AppTestRunner.class)
public class BaseFrontMainTest {

    @Test
    public void loginSyncsTheContactsAndTheVersionsOfTheUserIntoTheLocalDatabase() throws Exception {
        AgentStubServer agent = StubServers.agent();
        // wangwu is not a group account (staff type 2): the sets come page by page, not compressed whole
        Device device = Contacts.logInAndSync("wangwu");
        device.waitUntil("the versions", () -> count("SELECT COUNT(*) FROM DATA_VER WHERE SID = 'versioninfo'"
                + " AND OWUID = 'wangwu'") == 1, 10000);

        String[][] sets = { { "baseunit", "B_UNIT", "units" },
                { "baseorganizational", "B_ORGANIZATIONAL", "organisations" },
                { "baseemployee", "B_EMPLOYEE", "employees" }, { "baseposition", "B_POSITION", "positions" } };
        for (String[] set : sets) {
            assertEquals(set[1], StubData.load().section(set[2]).size(), count("SELECT COUNT(*) FROM " + set[1]));
            assertEquals(set[0], agent.dataVersion(set[0]), count("SELECT LCV FROM DATA_VER WHERE SID = ?", set[0]));
        }
        assertEquals("13800000002", value("SELECT MOBILE FROM B_EMPLOYEE WHERE UID = 'lisi'"));
        // the user's own set: the versions of the other sets, kept per user
        assertEquals(String.valueOf(agent.dataVersion("baseemployee")),
                value("SELECT VERSION FROM T_VERSIONINFO WHERE NAME = 'baseemployee' AND OWUID = 'wangwu'"));
        assertEquals(0, count("SELECT COUNT(*) FROM DATA_INITS WHERE DID LIKE 'base%' OR DID = 'versioninfo'"));
    }
}
