/*
 * Rings the Robolectric telephony shadow and expects a toast naming the caller with department and
 * title. This is checked first right after logging in through the login screen, then after
 * device.restart with the session remembered. Numbers that match no one must show no toast. Since
 * an absence cannot be waited for, the toast count is compared after a fixed pass of time.
 */
package com.ixmelor.smartfront.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

/** Caller identification: started at login, or with the app when a user is remembered, it names callers found in the contacts. */
@RunWith(AppTestRunner.class)
public class PhoneStateServiceTest {

    @Test
    public void aRingingNumberOfTheContactsShowsWhoCallsAndAnUnknownOneNothing() throws Exception {
        StubServers.agent();
        Device device = Contacts.logInAndSync("zhangsan");
        // right after the first login through the login screen
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE));
        // Each ring is ended with IDLE before the next, so every number arrives as a new call.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000005");
        device.waitUntil("the caller", () -> "来电：钱七  信息中心  科员".equals(ShadowToast.getTextOfLatestToast()),
                5000);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "");

        // later the app process starts anew, with the session remembered
        device.restart();
        Application app = RuntimeEnvironment.getApplication();
        // The restart brings a new application, so the telephony shadow is fetched again from it.
        phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));

        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000002");
        device.waitUntil("the caller", () -> "来电：李四  信息中心  工程师".equals(ShadowToast.getTextOfLatestToast()),
                5000);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "");

        int shown = ShadowToast.shownToastCount();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "13900000000");
        device.pass(2000);
        assertEquals(shown, ShadowToast.shownToastCount());

        // office numbers are found by their end, short numbers only whole
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        // Only part of a short number gives no toast, while the whole short number 60005 in the
        // loop names a colleague.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "6000");
        device.pass(2000);
        assertEquals(shown, ShadowToast.shownToastCount());
        // Each pair is the ringing number and the toast it must bring; the first two are office
        // numbers found by their end.
        for (String[] call : new String[][] { { "88880004", "来电：赵六  办公室  科员" },
                { "073188880003", "来电：王五  综合部  经理" }, { "60005", "来电：钱七  信息中心  科员" } }) {
            phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
            phone.setCallState(TelephonyManager.CALL_STATE_RINGING, call[0]);
            device.waitUntil(call[0], () -> call[1].equals(ShadowToast.getTextOfLatestToast()), 5000);
        }
    }
}
