package com.ixmelor.smartfront.contact;

import android.content.Context;
import android.database.Cursor;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.main.MainActivity;
import com.ixmelor.smartfront.testing.Device;

import org.robolectric.RuntimeEnvironment;

/** Steps the contact tests share: log in until the contact sync is done, open the contacts tab, read the local DB. */
public final class Contacts {

    private Contacts() {
    }

    /** Starts the app, logs the user in and waits until the sync started at login has stored the four contact sets. */
    public static Device logInAndSync(String uid) {
        Device device = new Device();
        device.launchAndLogIn(uid, "123456");
        device.waitUntil("the contact sync", () -> count("SELECT COUNT(*) FROM DATA_VER WHERE SID LIKE 'base%'") == 4,
                30000);
        return device;
    }

    /** Taps the contacts tab of the main screen. */
    public static void openTab(Device device) {
        ((RadioGroup) device.top().findViewById(R.id.radiogroup)).getChildAt(MainActivity.TAB_CONTACT).performClick();
        device.settle();
    }

    /** Logs the user in and opens the organisation tree from the contacts tab, at the user's own department. */
    public static Device openTree(String uid) {
        Device device = logInAndSync(uid);
        openTab(device);
        device.clickText("组织架构");
        // the own department is read off the main thread
        device.waitUntil("the own department", () -> device.describe().contains("下属人员"), 5000);
        return device;
    }

    /** The first column of the first row of the query on the app's DB, as a number. */
    public static int count(String sql, String... args) {
        return Integer.parseInt(value(sql, args));
    }

    /** The first column of the first row of the query on the app's DB, null without a row. */
    public static String value(String sql, String... args) {
        Context context = RuntimeEnvironment.getApplication();
        Cursor cursor = AgentDataDbHelper.get(context).getReadableDatabase().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The text the view of the top screen shows. */
    public static String text(Device device, int id) {
        return ((TextView) device.top().findViewById(id)).getText().toString();
    }
}
