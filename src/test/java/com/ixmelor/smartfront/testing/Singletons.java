package com.ixmelor.smartfront.testing;

import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * The app keeps its managers in static singletons bound to the application context. Robolectric gives each test a
 * new application, so each test forgets the old singletons, as a restarted app process would.
 */
public final class Singletons {

    private static final String[] HOLDERS = {
            "com.ixmelor.android.MobDitsConfig",
            "com.ixmelor.android.agents.HttpAgentHelper",
            "com.ixmelor.android.agents.ContextLogonManager",
            "com.ixmelor.android.agents.AgentServiceURLs",
            "com.ixmelor.android.apps.XmlParserHelper",
            "com.ixmelor.android.apps.UpgradeManager",
            "com.ixmelor.android.db.LocalMetaDataManager",
            "com.ixmelor.android.db.AgentDataDbHelper",
            "com.ixmelor.android.utils.MobileInfoUtils",
    };

    private Singletons() {
    }

    /** Forgets every singleton, as a new app process would. */
    public static void reset() throws Exception {
        for (String name : HOLDERS) {
            Class<?> holder = Class.forName(name, true, Singletons.class.getClassLoader());
            for (Field field : holder.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) || !field.getName().startsWith("__INSTANCE")) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof Map) {
                    for (Object helper : ((Map<?, ?>) value).values()) {
                        ((SQLiteOpenHelper) helper).close();
                    }
                    ((Map<?, ?>) value).clear();
                } else if (!Modifier.isFinal(modifiers)) {
                    field.set(null, null);
                }
            }
        }
    }
}
