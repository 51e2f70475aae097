/*
 * Checks the rules of shared helpers: URL building and blank-text tests, the mapping from HTTP
 * status to error message, key-based upsert into SQLite, the time formats stored and shown in chat
 * lists, reading and writing server JSON messages, and pinyin conversion. Each test stands alone.
 * The database test builds its own in-memory database, and the status test looks up its expected
 * messages through the application context held in the field.
 */
package com.ixmelor.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixmelor.android.agents.JsonMessageEntity;
import com.ixmelor.smartfront.testing.AppTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The rules of the base library's utilities that logon, sync and the chat lists rest on. */
@RunWith(AppTestRunner.class)
public class UtilsRulesTest {

    /**
     * The test application's context, so the expected message strings come from the same resources
     * that NetUtils reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void serviceUrlsNeverEndInASlashAndLeaveOutDefaultPorts() {
        // A non-default port is kept and the path's trailing slash is dropped; 443 for https and
        // 80 for http are left out, and a path given without a leading slash gets one.
        assertEquals("http://127.0.0.1:18080/dataprovider", StringUtils.buildURL("http", "127.0.0.1", 18080, "/dataprovider/"));
        assertEquals("https://host.example", StringUtils.buildURL("https", "host.example", 443, null));
        assertEquals("http://host.example/xeai/login/form", StringUtils.buildURL("http", "host.example", 80, "xeai/login/form"));
        // trimLeft passes null through, and hasText counts a whitespace-only string as having no
        // text.
        assertNull(StringUtils.trimLeft(null, "/"));
        assertFalse(StringUtils.hasText(" \t"));
    }

    @Test
    public void everyStatusOutside2xxIsAnErrorWithItsMessage() throws IOException {
        // 204 lies inside 2xx, so this call must not throw; an IOException here fails the test
        // through the method's throws clause.
        NetUtils.dealHttpStatus(context, 204);
        // Each pair is a status and the string resource its message must begin with: a 3xx gets
        // the general server error, 403 has its own message, and other 4xx and 5xx codes share one
        // message per class.
        int[][] statusAndMessage = { { 302, com.ixmelor.android.R.string.server_error },
                { 403, com.ixmelor.android.R.string.network_error_403 },
                { 418, com.ixmelor.android.R.string.network_error_4xx },
                { 502, com.ixmelor.android.R.string.network_error_5xx } };
        for (int[] pair : statusAndMessage) {
            try {
                NetUtils.dealHttpStatus(context, pair[0]);
                fail("status " + pair[0] + " passed");
            } catch (IOException e) {
                // startsWith rather than equals, so the message may carry extra text after the
                // resource string.
                assertTrue(e.getMessage(), e.getMessage().startsWith(context.getString(pair[1])));
            }
        }
    }

    @Test
    public void upsertUpdatesByKeyAndInsertsOtherwise() {
        // create(null) opens an in-memory database that lives only as long as this object, so
        // nothing carries over to other tests.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE T (UID TEXT, NAME TEXT)");
        // The second call with UID "a" replaces "first". A blank key name makes the call insert
        // without matching, which gives a second "b" row.
        DbUtils.saveDataToTableByKeyValue(db, "T", "UID", values("a", "first"));
        DbUtils.saveDataToTableByKeyValue(db, "T", "UID", values("a", "second"));
        DbUtils.saveDataToTableByKeyValue(db, "T", "UID", values("b", "other"));
        DbUtils.saveDataToTableByKeyValue(db, "T", "", values("b", "plain insert"));
        // The update-only call returns the number of rows changed: 0, because no row has UID "c".
        // It inserts nothing, as the final row list shows.
        assertEquals(0, DbUtils.updateDataToTableByKeyValue(db, "T", "UID", values("c", "none")));

        // Ordering by both columns makes the row string deterministic, even with two "b" rows.
        Cursor cursor = db.rawQuery("SELECT UID, NAME FROM T ORDER BY UID, NAME", null);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            rows.append(cursor.getString(0)).append('=').append(cursor.getString(1)).append(';');
        }
        cursor.close();
        assertEquals("a=second;b=other;b=plain insert;", rows.toString());
    }

    @Test
    public void storedTimesSortAsTextAndChatStampsFollowTheDay() {
        Calendar calendar = Calendar.getInstance();
        // The milliseconds stay as getInstance set them; the text format has whole seconds only,
        // so they don't affect the assertion.
        calendar.set(2023, Calendar.MARCH, 5, 8, 9, 10);
        Date old = calendar.getTime();
        Date now = DateUtils.now();
        String oldText = DateUtils.toDateTime(old);
        assertEquals("2023-03-05 08:09:10", oldText);
        // The zero-padded, year-first text sorts in time order, so a string comparison agrees with
        // a date comparison.
        assertTrue(DateUtils.toDateTime(now).compareTo(oldText) > 0);

        // A chat-list stamp from an earlier day keeps only its date part.
        assertEquals("2023-03-05", DateUtils.rebuildChatListTime(oldText));
        // For a time from today, the chat stamp is the HH:mm part, characters 11 to 16 of the
        // display form.
        assertEquals(DateUtils.toDisplayDateTime(now).substring(11, 16),
                DateUtils.rebuildChatTime(DateUtils.toDisplayDateTime(now)));
        // Text that can't be parsed is returned unchanged.
        assertEquals("not a time", DateUtils.rebuildChatTime("not a time"));
        // About three minutes apart counts as close; an hour apart does not (next line).
        assertTrue(DateUtils.isCloseEnough("2023-03-05 08:09:10", "2023-03-05 08:12:00"));
        assertFalse(DateUtils.isCloseEnough("2023-03-05 08:09:10", "2023-03-05 09:09:10"));
        // Two calls in a row must give different stamps.
        assertFalse(DateUtils.thisTimeStamp().equals(DateUtils.thisTimeStamp()));
    }

    @Test
    public void serverMessagesCarryTheirCodeItemsAndDetails() throws Exception {
        // The data array has two items: the first has a nested detail object and the second has
        // none.
        String text = "{\"code\":\"REGISTRESULT\",\"data\":[{\"USERNAME\":\"张三\",\"detail\":{\"SVER\":\"2.0\"}},{\"X\":\"1\"}]}";
        JsonMessageEntity message = new JsonMessageEntity(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        assertEquals("REGISTRESULT", message.getMessageCode());
        assertEquals(2, message.getDataCount());
        assertEquals("张三", message.getDataItem(0).getString("USERNAME"));
        // getDetialItem gives the item's detail object. It returns null for an item without one,
        // and getDataItem returns null past the end, rather than throwing.
        assertEquals("2.0", message.getDetialItem(0).getString("SVER"));
        assertNull(message.getDetialItem(1));
        assertNull(message.getDataItem(2));

        ContentValues row = new ContentValues();
        row.put("LOGTYPE", "crash");
        // toJSON writes each ContentValues row as an object of its keys and values. Only the
        // key-value fragment is asserted, not the surrounding shape.
        String json = new JsonMessageEntity().toJSON(Arrays.asList(row));
        assertTrue(json, json.contains("\"LOGTYPE\":\"crash\""));
    }

    @Test
    public void pinyinGivesFullAndShortForms() {
        // The full form joins the syllables with no tones or spaces; the short form takes the
        // first letter of each syllable.
        assertEquals("zhangsan", HanyuPinyinHelper.getInstance().getStringPinYin("张三"));
        assertEquals("zs", HanyuPinyinHelper.getInstance().getShortStringPinYin("张三"));
    }

    /**
     * Builds one row for table T with both of its columns set.
     */
    private static ContentValues values(String uid, String name) {
        ContentValues values = new ContentValues();
        values.put("UID", uid);
        values.put("NAME", name);
        return values;
    }
}
