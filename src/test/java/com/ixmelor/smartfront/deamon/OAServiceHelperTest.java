/*
 * Calls OAServiceHelper against the stub agent as zhangsan and checks how it turns replies into
 * result objects. These are work item forms as nested groups, columns, elements and functions;
 * next branches and their participants; signatures; and the unified work item list with its
 * counts, systems and state updates. Each post hands its result to the results list through the
 * callback. The tests read it right after with last(), so they depend on the helper calling back
 * before the post returns.
 */
package com.ixmelor.smartfront.deamon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.webkit.CookieSyncManager;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.smartfront.oa.workitem.resultBean.Workitem;
import com.ixmelor.smartfront.oa.workitem.resultBean.WorkitemAppResult;
import com.ixmelor.smartfront.oa.workitem.resultBean.WorkitemResultPage;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.StubServers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** How the replies of the OA services (XML) and of the unified work item service (JSON) are read. */
@RunWith(AppTestRunner.class)
public class OAServiceHelperTest {

    /**
     * Every result the helper reports is kept here in order; last() gives the newest.
     */
    private final List<OADeamonTaskResult> results = new ArrayList<>();
    private OAServiceHelper helper;

    @Before
    public void setUp() throws Exception {
        StubServers.agent();
        Context context = RuntimeEnvironment.getApplication();
        CookieSyncManager.createInstance(context);
        // The helper's calls go through the agent session of this logon.
        ContextLogonManager.get(context).logonAgent("zhangsan", "123456");
        helper = new OAServiceHelper(context, results::add);
    }

    @Test
    public void aWorkItemBecomesGroupsColumnsElementsAndFunctions() {
        // The third argument changes the reply. W1001 asked with -1 gives six functions, W1003
        // asked with 1 gives two, and W1003 asked with -1 fails with the agent's message.
        helper.postGetWorkItemDetails("oa", "W1001", -1);
        WorkItem todo = (WorkItem) last().getResult();
        assertEquals("F1001", todo.getFlowInstaceId());
        assertEquals("部门审核", todo.getStep());
        assertEquals("[基本信息, 审批意见, 附件]", names(todo.getColumnsList()));
        // The fourth column of group 0 is the nested otherdetail node, whose first child carries
        // the document number text.
        WorkItem.Father detail = todo.getColumnsList().get(0).getColumns().get(3);
        assertEquals("otherdetail", detail.getType());
        assertEquals("示例办〔2024〕12号", detail.getColumns().get(0).getText());
        List<WorkItem.Father> opinions = todo.getColumnsList().get(1).getColumns();
        // Each part is the type and rw of one element, taken by element(): column 0 holds an
        // editable idiom, and column 1 holds a read-only idiom and a read-only signature.
        assertEquals("idiom rw, idiom r, signature r", element(opinions, 0, 0) + ", " + element(opinions, 1, 0)
                + ", " + element(opinions, 1, 1));
        assertEquals("[savedata, getnextbranches, getparticipants, commitworkitem, gethistoryrecords, getfile]",
                types(todo.getFunctionList()));
        assertEquals("保存", todo.getFunctionList().get(0).getText());

        helper.postGetWorkItemDetails("oa", "W1003", 1);
        WorkItem done = (WorkItem) last().getResult();
        assertEquals("[gethistoryrecords, getfile]", types(done.getFunctionList()));
        assertEquals("同意立项。", done.getColumnsList().get(1).getColumns().get(0).getColumns().get(0).getText());

        helper.postGetWorkItemDetails("oa", "W1003", -1);
        // A failing call still answers through the callback, with TaskError and the message
        // wrapped in getE, rather than throwing.
        assertEquals(OADeamonTaskResult.TaskError, last().getResultCode());
        assertEquals("获取数据失败:该待办已办理", last().getE().getMessage());
    }

    @Test
    public void branchesParticipantsAndSignatures() {
        // One group of branches comes back for W1001 with key 000. Each branch is rendered as
        // id:name:ifend so that all three ifend values are checked.
        helper.postGetNextBranches("oa", "W1001", "000");
        @SuppressWarnings("unchecked")
        List<Branches> groups = (List<Branches>) last().getResult();
        assertEquals(1, groups.size());
        assertEquals("下一环节 single", groups.get(0).getName() + " " + groups.get(0).getSelection());
        List<String> branches = new ArrayList<>();
        for (Branches.Branche branch : groups.get(0).getBrancheList()) {
            branches.add(branch.getId() + ":" + branch.getName() + ":" + branch.getIfend());
        }
        assertEquals("[B01:领导签批:no, B02:会签:nextto, B09:办结:yes]", branches.toString());

        helper.postGetParticipants("oa", "W1001", "B02:B21");
        Participants participants = (Participants) last().getResult();
        assertEquals("multi", participants.getSelection());
        List<String> people = new ArrayList<>();
        for (Participants.Participant participant : participants.getParticipantList()) {
            people.add(participant.getType() + ":" + participant.getId() + ":" + participant.getName());
        }
        // The last participant has type 0 and no id: it is the entry that offers the address book
        // instead of a person.
        assertEquals("[1:lisi:李四, 1:qianqi:钱七, 0:null:从通讯录选择]", people.toString());

        helper.postGetSignature("1", "oa");
        Signature signature = (Signature) last().getResult();
        assertEquals("base64", signature.getEncode());
        assertTrue(signature.getEncodeString().startsWith("iVBORw0KGgo"));
        // An unknown signature id is not an error: the task completes with a null result.
        helper.postGetSignature("9", "oa");
        assertEquals(OADeamonTaskResult.TaskComplete, last().getResultCode());
        assertNull(last().getResult());
    }

    @Test
    public void unifiedWorkItemPagesCountsSystemsAndUpdates() throws Exception {
        // With these arguments two items come back, while totalCount still reports all 3.
        helper.postGetWorkitems(1, 1, 2, null, null, null, null);
        WorkitemResultPage page = (WorkitemResultPage) last().getResult();
        assertEquals(3, page.totalCount);
        assertEquals(2, page.result.size());
        Workitem web = page.result.get(0);
        assertEquals("5月10日会议室预定审批 meeting 1", web.title + " " + web.system + " " + web.state);
        // sendTime is compared as epoch milliseconds parsed in the default time zone, so it
        // matches only if the helper reads the time in that same zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-08 16:00:00").getTime(), web.sendTime);
        // The two items open differently: the web item through an http URL, and the OA item
        // through protocol hnzy with a flow id and a work item id.
        assertEquals("http http://127.0.0.1:18080/unite/unitework/page/T2001 no", web.mportal.protocol + " "
                + web.mportal.url + " " + web.mportal.readonly);
        Workitem oa = page.result.get(1);
        assertEquals("hnzy F1002/W1002 yes", oa.mportal.protocol + " " + oa.mportal.url + " " + oa.mportal.readonly);
        assertTrue(web.canOpen() && oa.canOpen());

        helper.postGetWorkitemCount();
        assertEquals(3, last().getResult());
        helper.postGetWorkitemApps();
        WorkitemAppResult apps = (WorkitemAppResult) last().getResult();
        assertEquals("oa:公文系统:1 meeting:会议系统:2", apps.result.get(0).code + ":" + apps.result.get(0).name + ":"
                + apps.result.get(0).sort + " " + apps.result.get(1).code + ":" + apps.result.get(1).name + ":"
                + apps.result.get(1).sort);

        try {
            // Updating throws IllegalArgumentException when the named system does not own the
            // item. With the right system, the count drops from 3 to 2.
            helper.updateWorkitemState("T2001", "oa");
            fail("updated a work item of another system");
        } catch (IllegalArgumentException e) {
            assertEquals("待办不属于系统 oa", e.getMessage());
        }
        helper.updateWorkitemState("T2001", "meeting");
        helper.postGetWorkitemCount();
        assertEquals(2, last().getResult());
    }

    private OADeamonTaskResult last() {
        return results.get(results.size() - 1);
    }

    /**
     * Returns the type and rw of one element inside one column, for compact assertions.
     */
    private static String element(List<WorkItem.Father> columns, int column, int element) {
        WorkItem.Father found = columns.get(column).getColumns().get(element);
        return found.getType() + " " + found.getRw();
    }

    private static String names(List<WorkItem.Father> nodes) {
        List<String> names = new ArrayList<>();
        nodes.forEach(node -> names.add(node.getName()));
        return names.toString();
    }

    private static String types(List<WorkItem.Father> nodes) {
        List<String> types = new ArrayList<>();
        nodes.forEach(node -> types.add(node.getType()));
        return types.toString();
    }
}
