/*
 * Drives the app from log-in to a to-do's form, opens the phrase screen from the button beside the
 * form's opinion field, and checks the phrase list as phrases are added, edited and deleted. It
 * then checks that choosing a phrase returns to the form with that phrase in the opinion. The list
 * is read from the Cursor rows behind its ListView. The opinion field is found by a depth-first
 * search for the first EditText under the form's page view.
 */
package com.ixmelor.smartfront.oa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Common phrases, picked from an opinion of a to-do: added, edited and deleted from their menu, then chosen. */
@RunWith(AppTestRunner.class)
public class OAIdiomTest {

    private final Device device = new Device();

    @Test
    public void phrasesAreAddedEditedDeletedAndChosenIntoTheOpinion() throws Exception {
        StubServers.agent();
        device.launchAndLogIn("zhangsan", "123456");
        device.clickText("我");
        device.click(R.id.work_view_new);
        String title = "关于召开2024年度工作会议的通知（发文）";
        device.waitUntil(title, () -> device.describe().contains(title), 10000);
        device.clickText(title);
        // The form builds its fields after the item loads, so the wait polls the page view until
        // an EditText appears under it; the same search then fetches it.
        device.waitUntil("the opinion", () -> edit(device.top().findViewById(R.id.page)) != null, 10000);
        EditText opinion = edit(device.top().findViewById(R.id.page));
        ((ViewGroup) opinion.getParent()).getChildAt(1).performClick();
        device.settle();
        assertTrue(device.top() instanceof OAIdiom);

        device.type(R.id.wordContent, "拟同意，请领导审批");
        device.click(R.id.idiom_ok);
        // The typed phrase is expected after the three phrases already listed, so the order shows
        // it was appended at the end.
        assertEquals(List.of("同意", "已阅", "请**审批", "拟同意，请领导审批"), phrases());

        device.longClickText("已阅");
        device.clickText("编辑");
        device.type(R.id.idiom_word_edit, "已阅，同意");
        device.click(R.id.save_idiom);
        device.longClickText("请**审批");
        device.clickText("删除");
        // The edited phrase keeps its position while the deleted one is gone, leaving three rows.
        assertEquals(List.of("同意", "已阅，同意", "拟同意，请领导审批"), phrases());

        device.clickText("拟同意，请领导审批");
        assertTrue(device.top() instanceof OASinglePageActivity);
        // The opinion reference was taken before the phrase screen opened, so this holds only if
        // the same form instance is shown again.
        assertEquals("拟同意，请领导审批", opinion.getText().toString());
    }

    private List<String> phrases() {
        ListView list = device.top().findViewById(R.id.idiom_list);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Column 1 of each row's cursor holds the phrase text; every position the ListView
            // reports is read.
            words.add(((Cursor) list.getItemAtPosition(i)).getString(1));
        }
        return words;
    }

    private static EditText edit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Depth-first and first match wins; for a view that is neither an EditText nor a ViewGroup
        // the loop never runs and null is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = edit(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
