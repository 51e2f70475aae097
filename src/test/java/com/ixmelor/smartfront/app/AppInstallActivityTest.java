/*
 * Follows an offered client app from the discover tab. Opening the document centre brings the
 * client apps, and the settings panel badge then counts one. The install list shows the app, and
 * tapping it queues a system download. The test performs that download against the stub and
 * broadcasts completion, and the app responds with an install intent. Once the package manager
 * reports the package, the list shows 已安装 and the badge hides. The second test checks the grid's
 * four entries, and that with no permitted client app the list is empty and a toast says so.
 */
package com.ixmelor.smartfront.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Other apps: the app grid of the discover tab leads to the list of the apps offered (应用安装). */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AppInstallActivityTest {

    /**
     * The package name of the offered app, which the test installs itself in the shadow package
     * manager.
     */
    private static final String OTHER_APP = "com.tobacco.hnzydc";

    @Test
    public void anOfferedAppIsListedDownloadedInstalledAndThenShownInstalled() throws Exception {
        StubServers.agent();
        Device device = new Device();
        Activity main = device.launchAndLogIn("zhangsan", "123456");
        // Reports an active Wi-Fi connection to the app before anything is downloaded.
        onWifi(main);
        device.clickText("发现");
        // the document centre brings the client apps, whose permission opens the install list
        device.clickText("资料中心");
        // Back from the document centre once it has brought the client apps.
        device.back();
        device.clickText("我");
        device.clickText("设置");
        // The badge on the panel's fifth row shows one app waiting to be installed.
        assertEquals("1", badge(main).getText().toString());
        assertEquals(View.VISIBLE, badge(main).getVisibility());
        // The back key closes the panel before returning to the discover tab.
        device.backKey();
        device.clickText("发现");
        device.clickText("应用安装");
        assertTrue(device.top() instanceof AppInstallActivity);
        // The list is filled in the background, so the test waits until its adapter is set.
        device.waitUntil("the list", () -> list(device).getAdapter() != null, 20000);
        assertEquals(1, list(device).getCount());
        assertEquals("版本:2.1", shown(device, R.id.applist_sver));

        device.clickText("移动督查");
        // Once tapped, the row's button shows that the download is under way.
        assertEquals("下载中", shown(device, R.id.applist_btnDownload));
        // the system's download manager fetches the package and tells the app
        long id = main.getSharedPreferences("downloadcomplete", Context.MODE_PRIVATE).getLong("refernece", -1);
        DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow download manager only records the request, so the test fetches the URI itself
        // into the request's destination file.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        File apk = new File(request.getDestination().getPath());
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        try (InputStream in = connection.getInputStream()) {
            Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // 200 shows the stub served the package.
        assertEquals(200, connection.getResponseCode());
        // The same completion broadcast the system sends, carrying the download's id.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        device.settle();
        Intent install = device.outsideIntents().get(device.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points at the file that was just downloaded.
        assertTrue(install.getData().toString().endsWith(apk.getName()));

        // the installer puts the app on the phone
        PackageInfo installed = new PackageInfo();
        installed.packageName = OTHER_APP;
        // From here on the shadow package manager reports the app as installed.
        shadowOf(main.getPackageManager()).installPackage(installed);
        // Leaving and reopening the list makes it load again, now showing the installed state.
        device.back();
        device.clickText("应用安装");
        device.waitUntil("the list", () -> list(device).getAdapter() != null, 20000);
        assertEquals("已安装", shown(device, R.id.applist_btnDownload));
        device.back();
        device.clickText("我");
        device.clickText("设置");
        // With nothing left to install, the badge is hidden.
        assertEquals(View.GONE, badge(main).getVisibility());
    }

    @Test
    public void theGridShowsTheMainAppsAndWithoutAPermittedClientAppNothingIsOffered() throws Exception {
        StubServers.agent();
        Device device = new Device();
        Activity main = device.launchAndLogIn("zhangsan", "123456");
        device.clickText("发现");
        GridView apps = main.findViewById(R.id.gridView1);
        String[] titles = { "待办事项", "邮件", "文档中心", "应用安装" };
        // One child per main app, in this order.
        assertEquals(titles.length, apps.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) apps.getChildAt(i).findViewById(R.id.ItemText)).getText().toString());
        }
        device.clickText("应用安装");
        // With no permitted client app, a toast explains and the list stays empty.
        assertEquals("没有可安装的应用", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list(device).getCount());
    }

    /**
     * Gives the shadow connectivity manager a connected Wi-Fi network as the active one.
     */
    private static void onWifi(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static TextView badge(Activity main) {
        ListView rows = main.findViewById(R.id.list_container);
        // The fifth row of the panel's list holds the count of apps to install.
        return rows.getChildAt(4).findViewById(R.id.menu_otherAppCount);
    }

    private static ListView list(Device device) {
        return device.top().findViewById(R.id.canInstallAppListView);
    }

    private static String shown(Device device, int id) {
        TextView view = list(device).getChildAt(0).findViewById(id);
        // A hidden view reads as an empty string, so the assertions see only visible text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
