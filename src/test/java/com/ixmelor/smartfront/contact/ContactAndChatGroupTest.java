/*
 * Logs in with the contacts synchronised, finds a colleague by search and uses the contact card's
 * option sheet. It then checks that the contacted person appears among the recent contacts on the
 * contacts tab, and in the e-mail picker started through GenericFragmentActivity. The phone's
 * contacts are served by ContactDetailTest.PhoneContacts, so the option that saves to the phone
 * writes into memory inside the test.
 */
package com.ixmelor.smartfront.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.ixmelor.smartfront.GenericFragmentActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The option sheet, and the recent contacts that the contacts tab and its pickers list. */
@RunWith(AppTestRunner.class)
public class ContactAndChatGroupTest {

    @Test
    public void contactedColleaguesAreListedAsRecentAndThePickerReturnsTheChosenAddress() throws Exception {
        StubServers.agent();
        // Registering the provider under ContactsContract.AUTHORITY routes the app's phone-contact
        // inserts and queries to it.
        Robolectric.setupContentProvider(ContactDetailTest.PhoneContacts.class, ContactsContract.AUTHORITY);
        Device device = Contacts.logInAndSync("zhangsan");
        Contacts.openTab(device);
        // Before anyone has been contacted, the recent section is hidden.
        assertEquals(View.GONE, device.top().findViewById(R.id.recent_contact_label).getVisibility());
        device.click(R.id.contact_org_search);
        device.type(R.id.edt_search_input, "ls");
        device.waitUntil("the results", () -> device.describe().contains("李四"), 5000);
        device.clickText("李四");

        // the sheet: cancel chooses nothing, the second option saves to the phone
        device.click(R.id.contact_shortcut_call);
        device.click(R.id.btn_cancel);
        assertTrue(device.top() instanceof ContactDetail);
        // Cancelling sends no intent out of the app, and saving to the phone sends none either.
        assertTrue(device.outsideIntents().isEmpty());
        device.click(R.id.contact_shortcut_call);
        device.clickText("保存到手机通讯录");
        assertEquals("保存联系人到本地成功", ShadowToast.getTextOfLatestToast());
        assertTrue(device.outsideIntents().isEmpty());

        device.click(R.id.contact_shortcut_sms);
        // Two backs leave the card and the search and return to the contacts tab, where the recent
        // section must then appear.
        device.back();
        device.back();
        device.waitUntil("the recent contacts", () -> device.top().findViewById(R.id.recent_contact_label)
                .getVisibility() == View.VISIBLE, 5000);
        // the list scrolled down to the recent contacts, under the entries
        View label = device.top().findViewById(R.id.recent_contact_label);
        // The label sits two levels inside a list row, so its grandparent is taken as the
        // ListView; a different nesting makes this cast fail.
        ListView list = (ListView) label.getParent().getParent();
        list.setSelection(list.getCount() - 1);
        device.settle();
        assertTrue(device.describe(), device.describe().contains("李四"));

        // The intent opens the contact picker in e-mail-choosing mode through the generic fragment
        // host.
        Intent choose = new Intent(GenericFragmentActivity.INTENT_ACTION_ContactAndChatGroup)
                .setClass(device.top(), GenericFragmentActivity.class)
                .putExtra(ContactAndChatGroup.FUNCTION_TYPE, ContactAndChatGroup.FUNCTIONTYPE_CHOSE_EMAIL);
        Activity picker = device.start(choose);
        device.waitUntil("the recent contacts", () -> device.describe().contains("李四"), 5000);
        device.clickText("李四");
        device.click(R.id.btn_ok);
        // The picker's result is read from its shadow after the OK button finishes it.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent chosen = shadowOf(picker).getResultIntent();
        // The result carries parallel arrays of addresses and names, one entry each for the one
        // chosen person.
        assertArrayEquals(new String[] { "lisi@corp.example" }, chosen.getStringArrayExtra("email.address"));
        assertArrayEquals(new String[] { "李四" }, chosen.getStringArrayExtra("emial.person.name"));
    }
}
