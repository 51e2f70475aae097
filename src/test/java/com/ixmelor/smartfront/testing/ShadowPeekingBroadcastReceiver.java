/*
 * Looks up the binder for peekService in Robolectric's private table of open service connections,
 * read by reflection, and returns the binder of the first connection whose bound component equals
 * the intent's component.
 */
package com.ixmelor.smartfront.testing;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * {@link BroadcastReceiver#peekService} as on a device, where Robolectric always answers null: the binder of the
 * service that a connection of the app holds bound, else null. Use with {@code @Config(shadows = ...)}.
 */
@Implements(BroadcastReceiver.class)
public class ShadowPeekingBroadcastReceiver extends ShadowBroadcastReceiver {

    @Implementation
    protected IBinder peekService(Context myContext, Intent service) {
        ComponentName component = service.getComponent();
        try {
            Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            // This field is private to ShadowInstrumentation, so it is reached by name; if it is
            // absent, the lookup fails loudly through the catch below instead of answering null.
            Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForServiceConnection");
            field.setAccessible(true);
            Map<?, ?> bound = (Map<?, ?>) field.get(instrumentation);
            // Each value is Robolectric's record of one connection; getField reads its fields by
            // name, so they must be public, and the map's iteration order decides which match
            // wins.
            for (Object data : bound.values()) {
                Class<?> type = data.getClass();
                if (component.equals(type.getField("componentNameForBindService").get(data))) {
                    return (IBinder) type.getField("binderForBindService").get(data);
                }
            }
            // No open connection binds that component, so, as on a device, there is nothing to
            // peek.
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
