package com.ixmelor.smartfront.chat.util;

import android.app.NotificationManager;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Notification ids and counts of the IM notifications, one notification per source (user, club
 * or app). A source keeps its id for the life of the process.
 */
public class IMNotificationHelper {
    /**
     * Ids start here, above the services' foreground notification ids.
     */
    private static final int FIRST_NOTIFICATION_ID = 1000;
    private static IMNotificationHelper INSTANCE;

    private NotificationManager mNotificationManager;
    private Map<String, Integer> mNotificationIds = new HashMap<String, Integer>();
    private Map<String, Integer> mNotificationCount = new HashMap<String, Integer>();
    private int mNextId = FIRST_NOTIFICATION_ID;

    private IMNotificationHelper(Context context) {
        mNotificationManager = (NotificationManager) context.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static synchronized IMNotificationHelper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new IMNotificationHelper(context);
        }
        return INSTANCE;
    }

    public NotificationManager getNotificationManager() {
        return mNotificationManager;
    }

    /**
     * Messages notified so far per source, kept by the callers.
     */
    public Map<String, Integer> getNotificationCountMap() {
        return mNotificationCount;
    }

    /**
     * The notification id of a source, the same on every call.
     */
    public synchronized int addNewNotification(String sourceId) {
        Integer id = mNotificationIds.get(sourceId);
        if (id == null) {
            id = mNextId++;
            mNotificationIds.put(sourceId, id);
        }
        return id;
    }

    /**
     * Removes the notification of one source and forgets its count.
     */
    public synchronized void clearNotification(String sourceId) {
        Integer id = mNotificationIds.get(sourceId);
        if (id != null) {
            mNotificationManager.cancel(id);
        }
        mNotificationCount.remove(sourceId);
    }

    public synchronized void clearAllIMNotification() {
        for (Integer id : mNotificationIds.values()) {
            mNotificationManager.cancel(id);
        }
        mNotificationCount.clear();
    }
}
