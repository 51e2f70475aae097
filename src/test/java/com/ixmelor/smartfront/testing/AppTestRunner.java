package com.ixmelor.smartfront.testing;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric's runner, but the stand-in servers ({@code com.ixmelor.stub}) and their holder are loaded once for the
 * whole JVM, outside the Android sandboxes, so every test class talks to the same servers on their fixed ports.
 * After each test the app's singletons are forgotten, so the next test's application starts as a new process.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.ixmelor.stub")
                // The mail server and the mail classes it hands to tests (and the app's mail stand-in uses) are shared.
                .doNotAcquirePackage("com.icegreen.greenmail")
                .doNotAcquirePackage("jakarta.mail")
                .doNotAcquirePackage("jakarta.activation")
                .doNotAcquirePackage("org.eclipse.angus")
                .doNotAcquireClass(StubServers.class.getName())
                .build();
    }

    /**
     * The services the application binds while it is created, before a test's Device exists, are bound for real, as
     * on a device (else Robolectric connects them to nothing); later binds are the Device's to connect.
     */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // forgotten again right before the application is made: a thread an earlier test's app left running may
        // have made a singleton anew, bound to that app
        Class.forName(Singletons.class.getName(), true, bootstrappedMethod.getDeclaringClass().getClassLoader())
                .getMethod("reset").invoke(null);
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            super.beforeTest(sandbox, method, bootstrappedMethod);
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        super.afterTest(method, bootstrappedMethod);
        try {
            Class<?> singletons = Class.forName(Singletons.class.getName(), true,
                    bootstrappedMethod.getDeclaringClass().getClassLoader());
            singletons.getMethod("endLoopers").invoke(null);
            singletons.getMethod("reset").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
