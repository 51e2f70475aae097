/*
 * From the main screen after login, opens the panel's 维护 row to reach About and checks its version
 * line. It checks that 返回首页 returns to the same main activity with the panel closed. It then opens
 * 帮助 and checks that the help page has a background and closes back to the main screen on a tap.
 */
package com.ixmelor.smartfront.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** About (from the panel's 维护 row) and the help page (帮助). */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AboutTest {

    @Test
    public void aboutShowsTheVersionAndLeadsHomeAndTheHelpPageClosesOnATap() throws Exception {
        StubServers.agent();
        Device device = new Device();
        Activity main = device.launchAndLogIn("zhangsan", "123456");
        device.clickText("我");
        device.clickText("设置");
        device.clickText("维护");

        assertTrue(device.top() instanceof About);
        // The version text carries the 当前版本 prefix the screen adds.
        assertEquals("当前版本：1.0(r1)", ((TextView) device.top().findViewById(R.id.versionName)).getText().toString());
        device.clickText("返回首页");
        // the same main screen comes back, its panel closed
        assertSame(main, device.top());
        assertEquals(View.GONE, main.findViewById(R.id.menu_layout).getVisibility());

        // The panel was closed on return, so 设置 reopens it before 帮助 can be tapped.
        device.clickText("设置");
        device.clickText("帮助");
        assertTrue(device.top() instanceof HelpPage);
        assertNotNull(device.top().findViewById(R.id.rootView).getBackground());
        // A tap anywhere on the root view closes the help page.
        device.click(R.id.rootView);
        assertSame(main, device.top());
    }
}
