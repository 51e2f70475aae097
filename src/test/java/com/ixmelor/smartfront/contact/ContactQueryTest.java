/*
 * Searches the contacts that the login sync stored in the local DB, through the search screen of
 * the contacts tab. Before login, one colleague's row on the agent stub gets VISIBLE set to "0",
 * so the synced data holds a hidden colleague. The test then types a query by letters, one by
 * number, % and _, and an office number without its dash, opens one hit's detail card, and finally
 * erases the query. Results appear asynchronously, so each step waits on what the screen shows.
 */
package com.ixmelor.smartfront.contact;

import static com.ixmelor.smartfront.contact.Contacts.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.AgentStubServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Searching the contacts of the local DB from the contacts tab. */
@RunWith(AppTestRunner.class)
public class ContactQueryTest {

    @Test
    public void typedNamesAndNumbersListTheMatchingColleaguesAndAnEmptyQueryNone() throws Exception {
        AgentStubServer agent = StubServers.agent();
        // The row is changed before logInAndSync, so the sync run at login already carries the
        // flag.
        Map<String, String> qianqi = agent.row("baseemployee", "qianqi");
        qianqi.put("VISIBLE", "0");
        agent.putRow("baseemployee", qianqi);
        Device device = Contacts.logInAndSync("zhangsan");
        Contacts.openTab(device);
        device.click(R.id.contact_org_search);
        assertTrue(device.top() instanceof ContactQuery);

        device.type(R.id.edt_search_input, "ls");
        device.waitUntil("the results", () -> device.describe().contains("李四"), 5000);
        assertTrue(device.describe().contains("本公司—集团总部"));
        device.clickText("李四");
        assertTrue(device.top() instanceof ContactDetail);
        assertEquals("13800000002", text(device, R.id.contact_mobile));
        device.back();

        // Typing replaces the query, so the earlier hit must be gone from the results.
        device.type(R.id.edt_search_input, "60003");
        device.waitUntil("the results", () -> device.describe().contains("王五"), 5000);
        assertFalse(device.describe().contains("李四"));
        // % and _ are no wildcards; office numbers match without their dash; a hidden colleague is never listed
        ListView list = device.top().findViewById(R.id.query_list);
        device.type(R.id.edt_search_input, "_s");
        device.waitUntil("no results", () -> list.getCount() == list.getFooterViewsCount(), 5000);
        device.type(R.id.edt_search_input, "07318888000");
        device.waitUntil("a header and 4 colleagues", () -> list.getCount() == list.getFooterViewsCount() + 5, 5000);
        device.type(R.id.edt_search_input, "%");
        device.waitUntil("no results", () -> list.getCount() == list.getFooterViewsCount(), 5000);

        // the query erased: nothing is searched, the list goes away
        device.type(R.id.edt_search_input, "");
        device.waitUntil("the list to hide", () -> device.top().findViewById(R.id.query_list)
                .getVisibility() != View.VISIBLE, 5000);
    }
}
