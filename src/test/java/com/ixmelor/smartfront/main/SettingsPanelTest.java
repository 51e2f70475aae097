/*
 * Logs in on the simulated device and opens the me tab and its settings row to show the settings
 * menu. It then checks each row of the menu list: its title, whether a gap shows above it, and
 * which screen a click on it opens. titles and screens are parallel arrays, so row i must carry
 * titles[i] and open screens[i]. After each screen, the back key must return to the main activity
 * before the next row is clicked.
 */
package com.ixmelor.smartfront.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.app.About;
import com.ixmelor.smartfront.app.AppInstallActivity;
import com.ixmelor.smartfront.app.AppSetting;
import com.ixmelor.smartfront.app.ChangePassword;
import com.ixmelor.smartfront.app.ChangePersonalInfo;
import com.ixmelor.smartfront.app.HelpPage;
import com.ixmelor.smartfront.email.MessageCompose;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The settings panel the "me" tab opens: its rows, and the screen each opens. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SettingsPanelTest {

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        StubServers.agent();
        Device device = new Device();
        Activity main = device.launchAndLogIn("zhangsan", "123456");
        device.clickText("我");
        device.clickText("设置");
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_layout).getVisibility());

        String[] titles = { "个人信息", "密码修改", "设置", "维护", "应用安装", "帮助", "意见反馈" };
        Class<?>[] screens = { ChangePersonalInfo.class, ChangePassword.class, AppSetting.class, About.class,
                AppInstallActivity.class, HelpPage.class, MessageCompose.class };
        // The tall-screen qualifier on the class leaves room for all seven rows; a ListView has
        // child views only for rows on screen, so getChildAt would give null for a row beyond it.
        ListView rows = main.findViewById(R.id.list_container);
        for (int i = 0; i < titles.length; i++) {
            View row = rows.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.menu_item_Text)).getText().toString());
            // a gap sets the password and the install rows apart
            assertEquals(titles[i], i == 1 || i == 4 ? View.VISIBLE : View.GONE,
                    row.findViewById(R.id.menu_item_gap).getVisibility());
        }
        for (int i = 0; i < titles.length; i++) {
            // Position and row id are both passed as the index i, and settle lets the new screen
            // start before the check.
            rows.performItemClick(rows.getChildAt(i), i, i);
            device.settle();
            assertTrue(titles[i] + " opens " + device.top(), screens[i].isInstance(device.top()));
            // Back must land on the main activity, so every row is clicked from the same starting
            // screen.
            device.back();
            assertTrue(device.top() == main);
        }
    }
}
