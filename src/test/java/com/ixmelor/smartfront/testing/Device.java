package com.ixmelor.smartfront.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.login.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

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
    private final List<Intent> outside = new ArrayList<>();
    /** Intents of bindService calls: Robolectric lists them with the started services, but a bind starts nothing. */
    private final Set<Intent> bound = Collections.newSetFromMap(new IdentityHashMap<>());
    private int startId;

    /** Starts the app as the home screen does: the activity with MAIN/LAUNCHER in the manifest. */
    public Activity launch() {
        prepareBoundServices();
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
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
        // the main screen asks for the login from its start, which may take longer than a settle
        waitUntil("the login screen", () -> top() instanceof LoginActivity, 30000);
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

    /** Presses the back key: the key goes to the top activity as key events (its onKeyDown first), as on a device. */
    public void backKey() {
        Activity activity = top();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** Presses home: the top activity is paused and stopped, the app goes on in the background. */
    public void home() {
        screens.peek().controller.pause().stop();
        settle();
    }

    /** Brings the app back from the background: its top activity restarts and resumes. */
    public void returnToApp() {
        screens.peek().controller.restart().resume();
        settle();
    }

    /** Takes the phone off the network; returns the network it had, for {@link #goOnline}. */
    public NetworkInfo goOffline() {
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        return network;
    }

    /** Puts the phone back on the network {@link #goOffline} returned. */
    public void goOnline(NetworkInfo network) {
        shadowOf(connectivity()).setActiveNetworkInfo(network);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) top().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Lets the given time pass on the main looper (timers due in it run), then settles. */
    public void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /**
     * The system stops a service of the app, as Android stops an app's background services a while after the app left
     * the screen: the service is destroyed; a later start or bind makes a new one.
     */
    public void stopService(Class<? extends Service> type) {
        ServiceController<? extends Service> service = services.remove(type.getName());
        if (service != null) {
            service.destroy();
        }
        settle();
    }

    /**
     * Ends the app as the system ends its process (its screens and services are destroyed, its bindings dropped and
     * its singletons forgotten), then starts it again from the launcher.
     */
    public Activity restart() throws Exception {
        for (Screen screen : screens) {
            Activity activity = screen.controller.get();
            if (activity.isResumed()) {
                screen.controller.pause().stop();
            }
            if (!activity.isDestroyed()) {
                screen.controller.destroy();
            }
        }
        screens.clear();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
        field.setAccessible(true);
        ((Map<?, ?>) field.get(Shadow.extract(ShadowInstrumentation.getInstrumentation()))).clear();
        Singletons.endLoopers();
        Singletons.reset();
        app.onCreate();
        return launch();
    }

    /** Starts an activity of the app as another app does; returns it, so its result can be read when it ends. */
    public Activity start(Intent intent) {
        prepareBoundServices();
        open(intent, -1);
        Activity started = top();
        settle();
        return started;
    }

    /** Drags the view of the top activity down from its top with a finger and lets go, as to pull a list to refresh. */
    public void pullDown(int id) {
        View view = top().findViewById(id);
        float x = view.getWidth() / 2f;
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE, x, 10 + step * 60, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, x, 610, 0));
        settle();
    }

    /** Swipes the row showing the text from right to left with a finger, as to open the menu behind it. */
    public void swipeLeft(String text) {
        View root = top().getWindow().getDecorView();
        View row = findText(root, text, true);
        if (row == null) {
            throw new AssertionError("no text \"" + text + "\" on " + describe());
        }
        int[] at = new int[2];
        row.getLocationInWindow(at);
        float y = at[1] + row.getHeight() / 2f;
        float from = root.getWidth() - 20;
        long time = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int step = 1; step <= 10; step++) {
            root.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE,
                    from - step * root.getWidth() / 15f, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP,
                from - 10 * root.getWidth() / 15f, y, 0));
        settle();
    }

    /** Types text into the edit text of the top activity. */
    public void type(int id, String text) {
        EditText edit = (EditText) shown(id);
        if (edit == null) {
            throw new AssertionError("no edit text " + id + " on " + describe());
        }
        edit.setText(text);
    }

    /** Taps a view of the top activity: as on a screen, a view that is not clickable takes no tap. */
    public void click(int id) {
        View view = shown(id);
        if (view == null) {
            throw new AssertionError("no view " + id + " on " + top());
        }
        if (view.isClickable() && view.isEnabled()) {
            view.performClick();
        }
        settle();
    }

    /** The view with the id that the top activity shows (several may carry it: rows, hidden tabs), else any. */
    private View shown(int id) {
        List<View> found = new ArrayList<>();
        collect(top().getWindow().getDecorView(), id, found);
        for (View view : found) {
            if (view.isShown()) {
                return view;
            }
        }
        return top().findViewById(id);
    }

    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), id, found);
            }
        }
    }

    /**
     * Taps the shown text on the top screen (in the dialog it shows first): the nearest clickable view holding it takes
     * the tap, or, in a list, the row holding it is clicked as an item.
     */
    public void clickText(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? findText(dialog.getWindow().getDecorView(), text, false) : null;
        if (found == null) {
            found = findText(top().getWindow().getDecorView(), text, true);
        }
        if (found == null) {
            found = findText(top().getWindow().getDecorView(), text, false);
        }
        if (found == null) {
            throw new AssertionError("no text \"" + text + "\" on " + describe());
        }
        for (View view = found; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.isClickable()) {
                if (view.isEnabled()) {
                    view.performClick();
                }
                break;
            }
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                break;
            }
        }
        settle();
    }

    /** Presses and holds the shown text on the top screen: the nearest long-clickable view, or the list row, holding it. */
    public void longClickText(String text) {
        View view = findText(top().getWindow().getDecorView(), text, true);
        if (view == null) {
            throw new AssertionError("no text \"" + text + "\" on " + describe());
        }
        while (!view.isLongClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        view.performLongClick();
        settle();
    }

    /** The first view showing the text; with onScreen, only one inside the screen (not one moved out of sight). */
    private static View findText(View view, String text, boolean onScreen) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                && (!onScreen || view.getGlobalVisibleRect(new Rect()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text, onScreen);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The intents the app sent to other apps (dialer, messages, contacts...), oldest first. */
    public List<Intent> outsideIntents() {
        return outside;
    }

    /**
     * Lets the app's bindService calls connect as on a device: Robolectric hands out only binders registered for an
     * exact intent, so a bind of a service of the app creates the service on first use and gets the binder its onBind
     * gives for that intent (once per distinct intent, as on a device).
     */
    @SuppressWarnings("unchecked")
    private void prepareBoundServices() {
        try {
            Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
            field.setAccessible(true);
            Map<Intent.FilterComparison, Object> registered = (Map<Intent.FilterComparison, Object>) field.get(
                    instrumentation);
            if (!(registered instanceof BindingsOnDemand)) {
                field.set(instrumentation, new BindingsOnDemand(registered));
            }
            // on a device an unbind does not call onServiceDisconnected (only a crash of the service's process does)
            shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private class BindingsOnDemand extends HashMap<Intent.FilterComparison, Object> {
        BindingsOnDemand(Map<Intent.FilterComparison, Object> registered) {
            super(registered);
        }

        @Override
        public Object getOrDefault(Object key, Object fallback) {
            Object found = get(key);
            if (key instanceof Intent.FilterComparison) {
                bound.add(((Intent.FilterComparison) key).getIntent());
            }
            if (found == null && key instanceof Intent.FilterComparison) {
                Intent intent = ((Intent.FilterComparison) key).getIntent();
                ComponentName component = intent.getComponent();
                if (component != null && component.getPackageName().equals(app.getPackageName())
                        && app.getPackageManager().resolveService(intent, 0) != null) {
                    try {
                        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component,
                                service(component.getClassName()).get().onBind(intent));
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                    found = get(key);
                }
            }
            return found != null ? found : fallback;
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
            if (component != null && component.getPackageName().equals(app.getPackageName()) && !bound.remove(started)) {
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
            outside.add(intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && clearTop(component, intent, requestCode)) {
            return;
        }
        if (!screens.isEmpty()) {
            screens.peek().controller.pause().stop();
        }
        push(component, intent, requestCode);
    }

    @SuppressWarnings("unchecked")
    private void push(ComponentName component, Intent intent, int requestCode) {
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

    /**
     * FLAG_ACTIVITY_CLEAR_TOP for an activity that runs already (else false): the screens above it close; with
     * FLAG_ACTIVITY_SINGLE_TOP it gets the intent through onNewIntent and comes to the front, else it closes too and a
     * new one starts in its place.
     */
    private boolean clearTop(ComponentName component, Intent intent, int requestCode) {
        Screen target = null;
        for (Screen screen : screens) {
            if (screen.controller.get().getClass().getName().equals(component.getClassName())) {
                target = screen;
                break;
            }
        }
        if (target == null) {
            return false;
        }
        boolean resumed = true;
        while (screens.peek() != target) {
            ActivityController<? extends Activity> above = screens.pop().controller;
            (resumed ? above.pause().stop() : above).destroy();
            resumed = false;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
            ActivityController<? extends Activity> old = screens.pop().controller;
            (resumed ? old.pause().stop() : old).destroy();
            push(component, intent, requestCode);
            return true;
        }
        target.controller.newIntent(intent);
        if (!resumed) {
            target.controller.restart().resume();
        }
        return true;
    }

    /** Ends the activity outside the app last started for a result (a picker, the camera...) with this result. */
    public void answerOutside(int resultCode, Intent data) {
        shadowOf(top()).receiveResult(outside.get(outside.size() - 1), resultCode, data);
        settle();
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
