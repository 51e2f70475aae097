/*
 * Checks two background parts started by the app. The first counts live threads named
 * smartfrontUpdates before and after a launch and expects exactly one more. The second uses
 * reflection to replace the handler CrashHandler passes crashes on to with a recorder, then
 * crashes a worker thread and reads the log row stored in T_CLIENTLOG. It then launches again,
 * fakes a wifi connection and waits until the row has been uploaded to the agent stub.
 * restoreTheHandler puts the saved handler back as the default afterwards.
 */
package com.ixmelor.smartfront.deamon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.smartfront.login.LoginActivity;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.AgentStubServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The app's daemons: the update service, and the crash log that goes to the server. */
@RunWith(AppTestRunner.class)
public class DaemonsTest {

    /**
     * The handler CrashHandler held before the test replaced it; null unless the crash test ran,
     * and then restored as the thread default after the test.
     */
    private Thread.UncaughtExceptionHandler systemHandler;

    @After
    public void restoreTheHandler() {
        if (systemHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler(systemHandler);
        }
    }

    @Test
    public void theUpdateServiceStartsWithTheMainScreenAndItsTimer() throws Exception {
        StubServers.agent();
        // The thread set before launch is subtracted, so timers left by earlier tests in the same
        // process are not counted.
        Set<Thread> before = updateTimers();
        new Device().launch();
        Set<Thread> after = updateTimers();
        after.removeAll(before);
        assertEquals(1, after.size());
    }

    @Test
    public void aCrashIsLoggedAndTheLogGoesToTheServerWhenWifiComesUp() throws Exception {
        AgentStubServer agent = StubServers.agent();
        // the app put its handler before the system's, which ends the process: here it only records
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof CrashHandler);
        // mDefaultHandler is private, so it is read and replaced through reflection.
        Field next = CrashHandler.class.getDeclaredField("mDefaultHandler");
        next.setAccessible(true);
        systemHandler = (Thread.UncaughtExceptionHandler) next.get(installed);
        // A thread-safe list, since the worker thread writes it and the test thread reads it.
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        next.set(installed, (Thread.UncaughtExceptionHandler) (thread, e) -> handedOn.add(e));
        Device device = new Device();
        Activity main = device.launchAndLogIn("zhangsan", "123456");

        Thread worker = new Thread(() -> {
            throw new IllegalStateException("磁盘已满");
        });
        worker.start();
        // The uncaught handler runs on the worker before it ends, so after join the crash is
        // recorded and handed on exactly once.
        worker.join(30000);
        assertEquals(1, handedOn.size());
        // The stored description is the exception's toString: class name, colon, message.
        try (Cursor log = AgentDataDbHelper.get(main).getReadableDatabase().rawQuery(
                "SELECT UID, LOGTYPE, DESCRIPTION FROM T_CLIENTLOG", null)) {
            assertTrue(log.moveToFirst());
            assertEquals("zhangsan", log.getString(0));
            assertEquals("error", log.getString(1));
            assertEquals("java.lang.IllegalStateException: 磁盘已满", log.getString(2));
        }

        // started again, the app sends the log once it is on wifi
        device.settle();
        device.launch();
        // The relaunch may land on the login screen, depending on the remembered session.
        if (device.top() instanceof LoginActivity) {
            device.logIn("zhangsan", "123456");
        }
        // Wifi is set as the active connected network, then the connectivity broadcast is sent so
        // the app reacts to it.
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        device.top().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // An empty T_CLIENTLOG marks the upload as done; the stub then holds one log with the
        // description, the user and APPSID "android".
        device.waitUntil("the upload", () -> localLogs(main) == 0, 20000);
        List<Map<String, String>> uploaded = agent.clientLogs();
        assertEquals(1, uploaded.size());
        assertEquals("java.lang.IllegalStateException: 磁盘已满", uploaded.get(0).get("DESCRIPTION"));
        assertEquals("zhangsan", uploaded.get(0).get("LOGUID"));
        assertEquals("android", uploaded.get(0).get("APPSID"));
    }

    private static Set<Thread> updateTimers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("smartfrontUpdates")).collect(Collectors.toSet());
    }

    private static int localLogs(Context context) {
        try (Cursor log = AgentDataDbHelper.get(context).getReadableDatabase().rawQuery(
                "SELECT _id FROM T_CLIENTLOG", null)) {
            return log.getCount();
        }
    }
}
