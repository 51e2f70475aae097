/*
 * Drives DbDataCacheSyncHelper for the employee catalog against the stub agent. It checks the
 * ordered result codes the helper reports, the rows it writes to B_EMPLOYEE and what it leaves in
 * DATA_VER and DATA_INITS. setUp logs on and shrinks the catalog's page size so the five rows need
 * several pages, and tearDown puts the shared catalog settings back. Each test calls syncDatas
 * several times and reads the collected results right after each call, so it relies on them being
 * delivered before the call returns.
 */
package com.ixmelor.android.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.CookieSyncManager;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.AgentStubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The rules of one catalog's sync with the agent: paged first load, resuming it, and the changes after a sync. */
@RunWith(AppTestRunner.class)
public class DbDataCacheSyncHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * LocalDataMeta.Employee is one shared constant, so any setting changed on it outlives the
     * test unless it is restored.
     */
    private final LocalDataMeta meta = LocalDataMeta.Employee;
    /**
     * Every callback of the helper is appended here in order; codes() reads the result codes off
     * this list.
     */
    private final List<DataDaemonTaskResult> results = new ArrayList<>();
    private AgentStubServer agent;
    private DbDataCacheSyncHelper helper;
    /**
     * The catalog's own page size and new-contact flag are kept here so tearDown can restore them.
     */
    private int pageSize;
    private boolean newContact;

    @Before
    public void setUp() throws Exception {
        agent = StubServers.agent();
        CookieSyncManager.createInstance(context);
        ContextLogonManager.get(context).logonAgent("wangwu", "123456");
        pageSize = meta.getPageSize();
        newContact = meta.isNewContact();
        meta.setNewContact(false);
        // With a page size of 2, the five-row catalog arrives in pages of 2, 2 and 1.
        meta.setPageSize(2);
        helper = new DbDataCacheSyncHelper(context, meta, results::add);
    }

    @After
    public void tearDown() {
        meta.setPageSize(pageSize);
        meta.setNewContact(newContact);
    }

    @Test
    public void theFirstLoadComesInPagesAndAnInterruptedOneGoesOnWhereItStopped() {
        // the task is cancelled once the first page is stored
        helper.setStatusPoller(() -> codes().contains(67));
        // The poller returns true once a 67 has been reported, which stops this first run after 2
        // of the 5 rows are stored.
        helper.syncDatas();
        assertEquals(Arrays.asList(65, 66, 75, 67, 72), codes());
        assertEquals(2, results.get(4).getCompleteCount());
        assertEquals(2, rows("SELECT COUNT(*) FROM B_EMPLOYEE"));

        // Clearing the list makes the indexes below count from this second run only.
        results.clear();
        helper.setStatusPoller(null);
        helper.syncDatas();
        assertEquals(Arrays.asList(65, 66, 75, 67, 67, 71), codes());
        // The run resumes instead of restarting: its pages start at 2 and 4, and the final result
        // reports 5 as both its start and its count.
        assertEquals(2, results.get(2).getInitiatedFrom());
        assertEquals(4, results.get(3).getInitiatedFrom());
        assertEquals(5, results.get(4).getInitiatedFrom());
        assertEquals(5, results.get(4).getInitiatedCount());
        assertEquals(5, rows("SELECT COUNT(*) FROM B_EMPLOYEE"));
        // After a finished load, DATA_VER holds the agent's current version for the catalog and
        // DATA_INITS is empty.
        assertEquals(agent.dataVersion("baseemployee"), rows("SELECT LCV FROM DATA_VER WHERE SID = 'baseemployee'"));
        assertEquals(0, rows("SELECT COUNT(*) FROM DATA_INITS"));
    }

    @Test
    public void afterASyncOnlyTheChangesComeAndWithoutItsStoredTimeAllComeAgain() {
        // A full first sync gives the next run a stored version to sync changes against.
        helper.syncDatas();
        SQLiteDatabase db = AgentDataDbHelper.get(context).getWritableDatabase();
        // a column the agent never sends: a reload would lose it
        db.execSQL("UPDATE B_EMPLOYEE SET HOMEPHONE = '88' WHERE UID = 'zhangsan'");
        // Three changes are made on the agent: lisi is updated, qianqi is deleted, and sunba is
        // added as a copy of zhaoliu with a new key and name.
        Map<String, String> lisi = agent.row("baseemployee", "lisi");
        lisi.put("MOBILE", "13900000002");
        agent.putRow("baseemployee", lisi);
        agent.deleteRow("baseemployee", "qianqi");
        Map<String, String> sunba = agent.row("baseemployee", "zhaoliu");
        sunba.put("STAFF_ID", "E0008");
        sunba.put("UID", "sunba");
        sunba.put("CNAME", "孙八");
        agent.putRow("baseemployee", sunba);

        results.clear();
        helper.syncDatas();
        // Only the changes come now, and the update count of 3 matches the three agent edits.
        // HOMEPHONE survives because the stored rows are edited rather than reloaded.
        assertEquals(Arrays.asList(65, 69, 69, 68, 71), codes());
        assertEquals(3, results.get(3).getIncrementalUpdateCount());
        assertEquals(2, results.get(1).getIncrementalUpdateFrom());
        assertEquals("13900000002", value("SELECT MOBILE FROM B_EMPLOYEE WHERE UID = 'lisi'"));
        assertNull(value("SELECT UID FROM B_EMPLOYEE WHERE UID = 'qianqi'"));
        assertEquals("孙八", value("SELECT CNAME FROM B_EMPLOYEE WHERE UID = 'sunba'"));
        assertEquals("88", value("SELECT HOMEPHONE FROM B_EMPLOYEE WHERE UID = 'zhangsan'"));
        assertEquals(agent.dataVersion("baseemployee"), rows("SELECT LCV FROM DATA_VER WHERE SID = 'baseemployee'"));

        // Without a stored version the helper reloads the whole catalog in pages of 2, 2 and 1.
        // That is 5 rows, five minus qianqi plus sunba, and the local HOMEPHONE is lost.
        db.execSQL("DELETE FROM DATA_VER");
        results.clear();
        helper.syncDatas();
        assertEquals(Arrays.asList(65, 66, 75, 67, 67, 67, 71), codes());
        assertNull(value("SELECT HOMEPHONE FROM B_EMPLOYEE WHERE UID = 'zhangsan'"));
        assertEquals(5, rows("SELECT COUNT(*) FROM B_EMPLOYEE"));
    }

    private List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        for (DataDaemonTaskResult result : results) {
            codes.add(result.getResultCode());
        }
        return codes;
    }

    private int rows(String sql) {
        // When the query gives no row, value returns null and Integer.parseInt throws
        // NumberFormatException.
        return Integer.parseInt(value(sql));
    }

    private String value(String sql) {
        Cursor cursor = AgentDataDbHelper.get(context).getReadableDatabase().rawQuery(sql, null);
        try {
            // Only the first column of the first row is read, and the finally closes the cursor
            // even when reading fails.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
