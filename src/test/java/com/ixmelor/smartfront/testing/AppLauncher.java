package com.ixmelor.smartfront.testing;

import com.ixmelor.smartfront.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program here: the stand-in servers, then, under Robolectric, the app from its manifest (SmartFront,
 * then the launcher Logo). Prints what each screen shows and saves a PNG of it under target/. Given a user and a
 * password, it logs in through the login screen and shows the main screen.
 * <p>
 * {@code mvn -B -q test-compile exec:exec -Dlauncher.args="zhangsan 123456"}
 */
public final class AppLauncher {

    private AppLauncher() {
    }

    public static void main(String[] args) {
        String[] words = String.join(" ", args).trim().split("\\s+");
        if (words.length >= 2) {
            System.setProperty("launcher.user", words[0]);
            System.setProperty("launcher.password", words[1]);
        }
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric leaves a non-daemon thread behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The run itself, inside a Robolectric sandbox. */
    @RunWith(AppTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start {

        private final Device device = new Device();
        private int shot;

        @Test
        public void start() throws Exception {
            StubServers.start();
            device.launch();
            show();
            String user = System.getProperty("launcher.user");
            if (user != null && device.top().findViewById(R.id.btn_login) != null) {
                device.logIn(user, System.getProperty("launcher.password"));
                show();
            }
        }

        private void show() throws Exception {
            System.out.println(device.describe());
            File png = device.screenshot(new File("target/screen-" + (++shot) + ".png"));
            System.out.println("screenshot: " + png.getPath() + "\n");
        }
    }
}
