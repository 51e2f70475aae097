package com.ixmelor.smartfront.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.login.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the part of the system under Robolectric: starts the launcher activity from the manifest, starts each
 * activity the app asks for, hands results back, and lets time and the app's background work go on.
 */
public class Device {

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<Screen> screens = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /** Starts the app as the home screen does: the activity with MAIN/LAUNCHER in the manifest. */
    public Activity launch() {
        prepareBoundServices();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(new ComponentName(app, "com.ixmelor.smartfront.Logo"));
        }
        open(intent, -1);
        settle();
        return top();
    }

    /** The activity on top. */
    public Activity top() {
        return screens.isEmpty() ? null : screens.peek().controller.get();
    }

    /** Types a user and a password into the login screen on top, taps 登录 and waits for the logon to end. */
    public void logIn(String user, String password) {
        type(R.id.user, user);
        type(R.id.userPassword, password);
        click(R.id.btn_login);
        waitUntil("the logon to end", () -> !(top() instanceof LoginActivity)
                || top().findViewById(R.id.loadProgressBar).getVisibility() != View.VISIBLE, 30000);
    }

    /** Starts the app and logs in through the login screen: the main screen is then on top. */
    public Activity launchAndLogIn(String user, String password) {
        launch();
        logIn(user, password);
        return top();
    }

    /** Lets the app run for a while: the main looper, its timers and background tasks, and the screens they start. */
    public void settle() {
        for (int quiet = 0, round = 0; quiet < 5 && round < 400; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            boolean changed = follow();
            quiet = changed ? 0 : quiet + 1;
            pause(20);
        }
    }

    /** Settles until the condition holds, or fails after the timeout (background work runs on real threads). */
    public void waitUntil(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
            pause(50);
        }
        settle();
    }

    /** Presses back on the top activity. */
    public void back() {
        top().onBackPressed();
        settle();
    }

    /** Types text into the edit text of the top activity. */
    public void type(int id, String text) {
        EditText edit = top().findViewById(id);
        if (edit == null) {
            throw new AssertionError("no edit text " + id + " on " + describe());
        }
        edit.setText(text);
    }

    /** Taps a view of the top activity: as on a screen, a view that is not clickable takes no tap. */
    public void click(int id) {
        View view = top().findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + id + " on " + top());
        }
        if (view.isClickable() && view.isEnabled()) {
            view.performClick();
        }
        settle();
    }

    /**
     * Creates each service of the manifest that hands out a binder, and registers the binder, so that the app's
     * bindService calls connect as on a device.
     */
    private void prepareBoundServices() {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_SERVICES);
            for (ServiceInfo serviceInfo : info.services) {
                Class<?> type = Class.forName(serviceInfo.name);
                for (Class<?> nested : type.getDeclaredClasses()) {
                    if (Binder.class.isAssignableFrom(nested)) {
                        ServiceController<? extends Service> controller = service(serviceInfo.name);
                        Intent intent = new Intent(app, type);
                        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                                intent.getComponent(), controller.get().onBind(intent));
                        break;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(String name) throws ClassNotFoundException {
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            services.put(name, controller);
        }
        return controller;
    }

    /** Starts the activities and services asked for, and closes finished activities, handing their result back. */
    private boolean follow() {
        boolean changed = false;
        ShadowApplication shadowApp = shadowOf(app);
        Intent started;
        while ((started = shadowApp.getNextStartedService()) != null) {
            ComponentName component = started.getComponent();
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                try {
                    service(component.getClassName()).withIntent(started).startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                changed = true;
            }
        }
        Intent next;
        while ((next = shadowApp.getNextStartedActivity()) != null) {
            int requestCode = -1;
            Activity top = top();
            if (top != null) {
                ShadowActivity.IntentForResult forResult = shadowOf(top).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent == next) {
                    requestCode = forResult.requestCode;
                }
            }
            open(next, requestCode);
            changed = true;
        }
        while (!screens.isEmpty() && top().isFinishing()) {
            Screen done = screens.pop();
            ShadowActivity shadow = shadowOf(done.controller.get());
            done.controller.pause().stop().destroy();
            if (!screens.isEmpty()) {
                if (done.requestCode >= 0) {
                    shadowOf(top()).receiveResult(done.intent, shadow.getResultCode(), shadow.getResultIntent());
                }
                if (!top().isFinishing()) {
                    screens.peek().controller.restart().resume();
                }
            }
            changed = true;
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) {
        ComponentName component = intent.resolveActivity(app.getPackageManager());
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            return;
        }
        if (!screens.isEmpty()) {
            screens.peek().controller.pause().stop();
        }
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(component.getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            screens.push(new Screen(controller, intent, requestCode));
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the top screen shows: its class, then each shown text, one per line, indented as the views nest. */
    public String describe() {
        StringBuilder out = new StringBuilder("[" + top().getClass().getSimpleName() + "]\n");
        describe(top().getWindow().getDecorView(), 0, out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("[dialog]\n");
            describe(dialog.getWindow().getDecorView(), 0, out);
        }
        return out.toString();
    }

    private static void describe(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append("  ".repeat(depth)).append(view.getClass().getSimpleName()).append(": ")
                        .append(shown.toString().replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), depth + 1, out);
            }
        }
    }

    /** Saves a PNG of the top screen (needs the native graphics mode). */
    public File screenshot(File file) throws IOException {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
