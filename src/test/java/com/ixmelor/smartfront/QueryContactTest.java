package com.ixmelor.smartfront;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.CookieSyncManager;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.daemon.DbDataCacheSyncHelper;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.smartfront.contact.Employee;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.StubServers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The rules of the local contact search and of the caller lookup by number, on contacts synced from the agent. */
@RunWith(AppTestRunner.class)
public class QueryContactTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private QueryContact query;

    @Before
    public void setUp() throws Exception {
        StubServers.agent();
        CookieSyncManager.createInstance(context);
        ContextLogonManager.get(context).logonAgent("zhangsan", "123456");
        for (LocalDataMeta meta : new LocalDataMeta[] { LocalDataMeta.Unit, LocalDataMeta.Organizational,
                LocalDataMeta.Employee, LocalDataMeta.B_Position }) {
            new DbDataCacheSyncHelper(context, meta, null).syncDatas();
        }
        query = QueryContact.getInstance(AgentDataDbHelper.get(context));
    }

    @Test
    public void searchMatchesTheStartOfNamePinyinOrNumbersAndTakesNoWildcards() {
        assertEquals("[lisi]", uids(query.buildEmployeeByQuery("李", null)));
        assertEquals("[lisi]", uids(query.buildEmployeeByQuery("lisi", null)));
        assertEquals("[zhangsan, zhaoliu]", uids(query.buildEmployeeByQuery("z", null)));
        assertEquals("[]", uids(query.buildEmployeeByQuery("isi", null)));
        assertEquals("[wangwu]", uids(query.buildEmployeeByQuery("13800000003", null)));
        assertEquals(5, query.buildEmployeeByQuery("1380", null).size());
        assertEquals("[lisi]", uids(query.buildEmployeeByQuery("60002", null)));
        // office numbers are compared without their dash
        assertEquals("[zhaoliu]", uids(query.buildEmployeeByQuery("073188880004", null)));
        assertEquals("[]", uids(query.buildEmployeeByQuery("%", null)));
        assertEquals("[]", uids(query.buildEmployeeByQuery("_s", null)));
        // no query: everyone shown
        assertEquals(5, query.buildEmployeeByQuery("", null).size());
        AgentDataDbHelper.get(context).getWritableDatabase()
                .execSQL("UPDATE B_EMPLOYEE SET VISIBLE = '0' WHERE UID = 'qianqi'");
        assertEquals("[]", uids(query.buildEmployeeByQuery("qq", null)));
    }

    @Test
    public void callerNumbersFindMobilesExactlyOfficeNumbersByTheirEndAndShortNumbersExactly() {
        SQLiteDatabase db = AgentDataDbHelper.get(context).getWritableDatabase();
        db.execSQL("INSERT INTO T_CONTACTFRIEND (FRIENDUID, FRIENDNAME, FRIENDDEPTID, FRIENDDEPTNAME, COMPANYNAME, MOBILE,"
                + " RELATION) VALUES ('zhoujiu', '周九', '9901', '市场部', '其他单位', '13700000009', 1)");

        List<Employee> found = query.getEmployeeByNumber("138 0000-0002", context);
        assertEquals("[lisi]", uids(found));
        assertEquals("信息中心", found.get(0).getDpName());
        assertEquals("工程师", found.get(0).gettName());
        assertEquals("[]", uids(query.getEmployeeByNumber("13800000000", context)));
        assertEquals("[zhoujiu]", uids(query.getEmployeeByNumber("13700000009", context)));
        assertEquals("[zhaoliu]", uids(query.getEmployeeByNumber("88880004", context)));
        assertEquals("[wangwu]", uids(query.getEmployeeByNumber("073188880003", context)));
        assertEquals("[qianqi]", uids(query.getEmployeeByNumber("60005", context)));
        assertEquals("[]", uids(query.getEmployeeByNumber("6000", context)));
    }

    private static String uids(List<Employee> employees) {
        List<String> uids = new ArrayList<>();
        for (Employee employee : employees) {
            uids.add(employee.getUid());
        }
        Collections.sort(uids);
        return uids.toString();
    }
}
