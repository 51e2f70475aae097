/*
 * Checks the gesture lock through the simulated device. Time spent away from the app, a screen-off
 * broadcast or the protected app coming to the front must each put a lock screen on top. The tests
 * then draw gestures on that screen's pad through draw. setFrontApp and setAppProcess replace what
 * the shadowed ActivityManager reports about running tasks and the app's process, so the app reads
 * test values when it asks whether it is in front. A gesture set by resetPassWord, or drawn at the
 * first lock, is checked by a separate LocusPassWordView, so it is stored beyond any one pad.
 */
package com.ixmelor.smartfront.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.deamon.OtherAppListServiceHelper;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;
import com.ixmelor.stub.AgentStubServer;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The protect lock: the sleep lock of the app's screens, its gesture, and the lock over the protected app. */
@RunWith(AppTestRunner.class)
public class ReLoginActivityTest {

    /**
     * Dots are numbered 0 to 8 row by row; the two gestures take different paths so that one never
     * matches the other.
     */
    private static final String GESTURE = "01258";
    private static final String WRONG_GESTURE = "03678";

    private AgentStubServer agent;
    private Device device;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        agent = StubServers.agent();
        device = new Device();
        main = device.launchAndLogIn("zhangsan", "123456");
    }

    @Test
    public void twentySecondsAwayLockTheAppAndTheFirstLockSetsTheGesture() {
        device.home();
        // Ten seconds away must not lock, while twenty seconds must, so the lock threshold lies
        // between the two.
        device.pass(10000);
        device.returnToApp();
        assertSame(main, device.top());

        device.home();
        device.pass(20000);
        device.returnToApp();
        assertTrue(device.describe(), device.top() instanceof ReLoginActivity);
        // With no gesture stored yet, the first lock asks for a new one twice; a second drawing
        // that differs restarts, so the two GESTURE draws after WRONG_GESTURE are the pair that
        // sets it.
        draw(GESTURE);
        assertEquals("请再次绘制手势密码", text(R.id.error_info));
        draw(WRONG_GESTURE);
        assertEquals("两次绘制不一致，请重新绘制", text(R.id.error_info));
        draw(GESTURE);
        draw(GESTURE);
        assertSame(main, device.top());
        // A new pad built on the main screen verifies the gesture, showing that the one set on the
        // lock screen was stored.
        assertTrue(new LocusPassWordView(main).verifyPassword(GESTURE));
    }

    /** On Android 5+ the app's own task stays listed on top when the user goes home; 20 s away still locks the app. */
    @Test
    public void twentySecondsAwayLockTheAppThoughItsOwnTaskIsStillListedOnTop() {
        // The task list names the app itself throughout, so only the process importance changes,
        // cached while away and foreground on return; the lock must appear all the same.
        setFrontApp(main.getPackageName());
        setAppProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        device.home();
        device.pass(20000);
        setAppProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        device.returnToApp();
        assertTrue(device.describe(), device.top() instanceof ReLoginActivity);
    }

    @Test
    public void afterTheScreenWasOffOnlyTheRightGestureUnlocks() {
        new LocusPassWordView(main).resetPassWord(GESTURE);
        // the app stays in front while the screen is off
        setFrontApp(main.getPackageName());
        // Screen-off is sent while the app's own task is reported in front, then twenty seconds
        // pass away from the app before it returns.
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        device.home();
        device.pass(20000);
        device.returnToApp();
        assertTrue(device.describe(), device.top() instanceof ReLoginActivity);

        // A wrong gesture keeps the lock up and reports the tries left; after one miss four
        // remain, in line with the five misses the next test allows.
        draw(WRONG_GESTURE);
        assertTrue(device.top() instanceof ReLoginActivity);
        assertEquals("密码错误", text(R.id.error_info));
        assertEquals("还可以再输入4次", text(R.id.error_remain_times));
        draw(GESTURE);
        assertSame(main, device.top());
    }

    @Test
    public void fiveWrongGesturesLogTheUserOut() {
        new LocusPassWordView(main).resetPassWord(GESTURE);
        device.home();
        device.pass(20000);
        device.returnToApp();

        // Four misses still leave the lock up; the fifth logs the user out both in the app and on
        // the server, which must count exactly one log-out.
        for (int i = 0; i < 4; i++) {
            draw(WRONG_GESTURE);
        }
        assertTrue(device.top() instanceof ReLoginActivity);
        draw(WRONG_GESTURE);
        device.waitUntil("the login screen", () -> device.top() instanceof LoginActivity, 10000);
        assertFalse(ContextLogonManager.get(device.top()).isUserLogged());
        assertEquals(1, agent.logoutCount("zhangsan"));
    }

    @Test
    public void theProtectedAppComingToTheFrontIsLockedUntilTheRightGesture() throws Exception {
        new LocusPassWordView(main).resetPassWord(GESTURE);
        // Reporting the protected package as the front task and sending screen-on brings the lock
        // up over that app, carrying its package in the APP_NAME extra.
        setFrontApp(protectedPackage());
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        device.waitUntil("the lock over the protected app", () -> device.top() instanceof OtherAppProtectActivity,
                10000);
        assertEquals(protectedPackage(), device.top().getIntent().getStringExtra(OtherAppProtectActivity.APP_NAME));

        draw(WRONG_GESTURE);
        assertTrue(device.top() instanceof OtherAppProtectActivity);
        // Over the protected app a miss is reported by a toast rather than by the pad's error
        // text.
        assertEquals("密码输入错误,请重新输入", ShadowToast.getTextOfLatestToast());
        draw(GESTURE);
        assertSame(main, device.top());
    }

    /** Draws a gesture through the dots (0 to 8, row by row) of the pad on the top screen. */
    private void draw(String dots) {
        // Both lock screens use this id for their pad, so the same helper draws on either.
        LocusPassWordView pad = device.top().findViewById(R.id.mLocusPassWordView);
        int width = pad.getWidth() - pad.getPaddingLeft() - pad.getPaddingRight();
        int height = pad.getHeight() - pad.getPaddingTop() - pad.getPaddingBottom();
        // Before layout the size is zero, and every point would fall on the padding corner, so an
        // unlaid pad fails here instead.
        assertTrue("the pad is laid out", width > 0 && height > 0);
        // Cells are square, a third of the shorter side; for a 300 by 300 pad with no padding,
        // cell is 100 and dot 5 (column 2, row 1) is touched at x 250, y 150.
        float cell = Math.min(width, height) / 3f;
        // left and top centre the square grid within the padded area when the pad is not square.
        float left = pad.getPaddingLeft() + (width - 3 * cell) / 2f;
        float top = pad.getPaddingTop() + (height - 3 * cell) / 2f;
        long time = SystemClock.uptimeMillis();
        float x = 0;
        float y = 0;
        for (int i = 0; i < dots.length(); i++) {
            int dot = dots.charAt(i) - '0';
            x = left + cell * (dot % 3) + cell / 2f;
            y = top + cell * (dot / 3) + cell / 2f;
            // The first dot is sent as a press and each later one as a move, all with one
            // timestamp; the release follows at the last dot's point.
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time, i == 0 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
        // settle lets the lock screen act on the finished gesture before the caller checks what is
        // on top.
        device.settle();
    }

    private String text(int id) {
        return ((TextView) device.top().findViewById(id)).getText().toString();
    }

    /** The task of the given package is the one in front, as the activity manager tells. */
    private static void setFrontApp(String packageName) {
        // Replaces the reported task list with a single task whose base and top activity are the
        // package's .Main; only the package differs between calls.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(packageName, packageName + ".Main");
        task.topActivity = task.baseActivity;
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(Collections.singletonList(task));
    }

    /** The app's own process has the given importance, as the activity manager tells. */
    private static void setAppProcess(int importance) {
        // The single process reported is this one, named after the app package, so the importance
        // given is the one reported for the app.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = android.os.Process.myPid();
        process.processName = RuntimeEnvironment.getApplication().getPackageName();
        process.importance = importance;
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(Collections.singletonList(process));
    }

    /** The package of the app the lock protects, as the app names it. */
    private static String protectedPackage() throws ReflectiveOperationException {
        // The constant is private to OtherAppListServiceHelper, so it is read by reflection;
        // get(null) works because the field is static.
        Field field = OtherAppListServiceHelper.class.getDeclaredField("OTHER_APP_PACKAGE");
        field.setAccessible(true);
        return (String) field.get(null);
    }
}
