/*
 * Opens the organisation tree, picks a colleague in another department and checks the contact
 * card's fields and what each action does. SMS and call leave the app as intents, the favour tag
 * saves to the phone contacts, email opens the in-app composer, and chat opens ChatActivity and
 * leaves a recent-contact row. PhoneContacts is a small ContentProvider registered for
 * ContactsContract.AUTHORITY. It keeps inserted data rows in memory, answers the app's duplicate
 * check by given name, and lets the test read saved values back. ContactAndChatGroupTest uses it
 * too.
 */
package com.ixmelor.smartfront.contact;

import static com.ixmelor.smartfront.contact.Contacts.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.activity.ChatActivity;
import com.ixmelor.smartfront.email.MessageCompose;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The contact card: what it shows of a colleague and what its call, SMS, mail, chat and save actions start. */
@RunWith(AppTestRunner.class)
public class ContactDetailTest {

    @Test
    public void theCardShowsTheColleagueAndItsActionsStartWhatTheyName() throws Exception {
        StubServers.agent();
        PhoneContacts phone = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        Device device = Contacts.openTree("zhangsan");
        // The tree opens at the user's own department, so going up is needed to reach another one.
        device.click(R.id.btn_org_back);
        device.clickText("信息中心");
        device.clickText("李四");

        assertEquals("李四", text(device, R.id.contact_name));
        assertEquals("工程师", text(device, R.id.contact_position));
        assertEquals("13800000002", text(device, R.id.contact_mobile));
        assertEquals("60002", text(device, R.id.contact_shortnumber));
        assertEquals("0731-88880002", text(device, R.id.contact_telephone));
        assertEquals("示例大厦402室", text(device, R.id.contact_officeaddress));
        // the department has room beside its unfold button
        assertEquals("示例集团/集团总部/信息中心", text(device, R.id.contact_deptname));
        // A width above zero shows that the department text was laid out with room.
        assertTrue(device.top().findViewById(R.id.contact_deptname).getWidth() > 0);

        device.click(R.id.contact_shortcut_sms);
        // last() takes the newest outside intent, the one this click sent.
        Intent sms = last(device);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13800000002", sms.getDataString());

        device.click(R.id.contact_shortcut_call);
        // The call button first opens a choice dialog; only picking the call option sends the
        // intent and returns to the card.
        assertTrue(device.top() instanceof ItemChoseDialog);
        device.clickText("拨打电话");
        assertTrue(device.top() instanceof ContactDetail);
        Intent call = last(device);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000002", call.getDataString());

        device.click(R.id.contact_favour_tag);
        assertEquals("保存联系人到本地成功", ShadowToast.getTextOfLatestToast());
        // The saved name and number are read back from the provider's in-memory data rows.
        assertEquals("李四", phone.value(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME));
        assertEquals("13800000002", phone.value(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
        // The second save queries the provider, which now finds the name, so the app reports that
        // the contact exists.
        device.click(R.id.contact_favour_tag);
        assertEquals("联系人已存在", ShadowToast.getTextOfLatestToast());

        device.click(R.id.contact_shortcut_email);
        assertTrue(device.top() instanceof MessageCompose);
        String shown = device.describe();
        assertTrue(shown, shown.contains("李四") && shown.contains("<lisi@corp.example>"));
        device.back();

        device.click(R.id.contact_shortcut_chat);
        assertTrue(device.top() instanceof ChatActivity);
        assertEquals("lisi", device.top().getIntent().getStringExtra("oppositeUid"));
        device.back();
        // The recent-contact row is written after leaving the chat, so it is awaited.
        device.waitUntil("the recent contact", () -> Contacts.count(
                "SELECT COUNT(*) FROM T_RECENTCONTACT WHERE UID = 'lisi'") == 1, 5000);
    }

    private static Intent last(Device device) {
        List<Intent> sent = device.outsideIntents();
        // Throws an IndexOutOfBoundsException when no intent has left the app.
        return sent.get(sent.size() - 1);
    }

    /** The phone's contacts as the system keeps them: raw contacts, and data rows (names, numbers) joined to them. */
    public static class PhoneContacts extends ContentProvider {

        /**
         * Data rows in insertion order; each insert's returned id is the row's 1-based position.
         */
        private final List<ContentValues> rows = new ArrayList<>();
        /**
         * Counts raw contacts; each raw-contact insert takes the next id, starting from 1, and
         * stores no row.
         */
        private long rawContacts;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A raw-contact insert only hands out an id, which the app then puts in RAW_CONTACT_ID
            // on its data rows.
            if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
                return ContentUris.withAppendedId(uri, ++rawContacts);
            }
            // The copy keeps later changes to the caller's values out of the stored row.
            rows.add(new ContentValues(values));
            // For example, the third data row inserted gets id 3 appended to the URI.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        /** The data rows by display name (the given name of the raw contact's name row). */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has only a display-name column, whatever projection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.Data.DISPLAY_NAME });
            for (ContentValues name : rows) {
                // The first selection argument is the name looked for and the selection text is
                // ignored, so a query needs at least one argument.
                if (args[0].equals(name.getAsString(StructuredName.GIVEN_NAME))) {
                    for (ContentValues row : rows) {
                        // Each matching name row adds one cursor row for every data row of the
                        // same raw contact, so a saved name and number give two rows, and an
                        // unknown name gives an empty cursor.
                        if (row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID)
                                .equals(name.getAsLong(ContactsContract.Data.RAW_CONTACT_ID))) {
                            cursor.addRow(new Object[] { args[0] });
                        }
                    }
                }
            }
            return cursor;
        }

        String value(String mimeType, String column) {
            for (ContentValues row : rows) {
                // The first row with the MIME type wins; null when no row has it.
                if (mimeType.equals(row.getAsString(ContactsContract.Data.MIMETYPE))) {
                    return row.getAsString(column);
                }
            }
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
