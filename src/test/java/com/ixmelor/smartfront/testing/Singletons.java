package com.ixmelor.smartfront.testing;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.mina.core.service.IoService;
import org.apache.mina.core.session.IoSession;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app keeps its managers in static singletons bound to the application context. Robolectric gives each test a
 * new application, so each test forgets the old singletons, as a restarted app process would: every static field of
 * an app class that holds an instance of that class, a database helper or a context is cleared (helpers closed
 * first).
 */
public final class Singletons {

    private static List<String> appClasses;

    private Singletons() {
    }

    /** Forgets every singleton the app has made so far, as a new app process would. */
    public static void reset() throws Exception {
        ClassLoader loader = Singletons.class.getClassLoader();
        Method findLoaded = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
        findLoaded.setAccessible(true);
        for (String name : appClasses()) {
            Class<?> type = (Class<?>) findLoaded.invoke(loader, name);
            if (type != null) {
                reset(type);
            }
        }
        // the file provider keeps the folders of the first application it served
        Class<?> fileProvider = (Class<?>) findLoaded.invoke(loader, "android.support.v4.content.FileProvider");
        if (fileProvider != null) {
            Field cache = fileProvider.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        }
    }

    /**
     * Ends the loopers of the app's background threads (the main one aside), as the end of its process does, so that
     * its clients do not reconnect from them (the MQTT service retries through its own looper).
     */
    public static void endLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                looper.quit();
            }
        }
    }

    private static void reset(Class<?> type) throws IllegalAccessException {
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) || field.getType().isPrimitive()) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) value;
                if (map.values().stream().anyMatch(v -> v instanceof SQLiteOpenHelper)) {
                    map.values().forEach(v -> ((SQLiteOpenHelper) v).close());
                    map.clear();
                } else if (map.values().stream().anyMatch(type::isInstance)) {
                    // one instance per key (AttachmentsDirectoryHelper per catalog, bound to the old app's folders)
                    map.clear();
                }
            } else if (value != null && !Modifier.isFinal(modifiers)
                    && (type.isInstance(value) || value instanceof SQLiteOpenHelper || value instanceof Context)) {
                if (value instanceof SQLiteOpenHelper) {
                    ((SQLiteOpenHelper) value).close();
                }
                if (type.isInstance(value)) {
                    stopThreads(value);
                }
                field.set(null, null);
            }
        }
    }

    /**
     * A process that ends takes its timers and sockets along: a singleton's pending timer tasks and open network
     * sessions must not run into the next test's application (the IM layer's 6 s send timeouts, say, whose failure
     * would reach that application's crash handler, or late IM replies redrawing an old screen). A network service
     * and its sessions lose their filters first, so that their closing reaches no one and nothing reconnects.
     */
    private static void stopThreads(Object singleton) throws IllegalAccessException {
        for (Field field : singleton.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(singleton);
            if (value instanceof Timer) {
                ((Timer) value).cancel();
            } else if (value instanceof IoService && !((IoService) value).isDisposing()) {
                IoService service = (IoService) value;
                service.getFilterChain().clear();
                for (IoSession session : service.getManagedSessions().values()) {
                    try {
                        session.getFilterChain().clear();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    session.closeNow();
                }
                service.dispose();
            }
        }
    }

    private static synchronized List<String> appClasses() throws IOException {
        if (appClasses == null) {
            Path classes = Paths.get(System.getProperty("app.classes", "target/classes"));
            try (Stream<Path> files = Files.walk(classes.resolve("com/ixmelor"))) {
                final Path root = classes;
                appClasses = files.filter(p -> p.toString().endsWith(".class"))
                        .map(p -> root.relativize(p).toString().replace('/', '.').replaceAll("\\.class$", ""))
                        .collect(Collectors.toList());
            }
        }
        return appClasses;
    }
}
