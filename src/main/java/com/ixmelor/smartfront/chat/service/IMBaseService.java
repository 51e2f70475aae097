/*
 * Posts per-conversation new-message notifications for the IM service subclass. onCreate must run
 * first: it sets up the file service URL, the notification helper and, on Android O and later, the
 * notification channel that every later notification is posted to. notifyClient bumps a
 * per-conversation counter in the helper's shared map, builds an intent that reopens that
 * conversation's chat, and styles the notification from the IM preferences; clearNotification
 * hands removal back to the same helper.
 */
package com.ixmelor.smartfront.chat.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.activity.ChatActivity;
import com.ixmelor.smartfront.chat.util.IMConstants;
import com.ixmelor.smartfront.chat.util.IMNotificationHelper;
import com.ixmelor.smartfront.chat.util.IMPreferencesUtil;

import java.util.Map;

/**
 * Base of the IM service: posts and clears the new-message notifications, one per conversation,
 * as the IM preferences say (ticker, vibration, sound, LED).
 */
public abstract class IMBaseService extends Service {
    /**
     * Id of the service's own foreground notification (the push service uses 1).
     */
    protected static final int SERVICE_NOTIFICATION = 2;
    /**
     * Used both to create the channel and to build each notification; the two must match or
     * notifications on Android O and later are not shown.
     */
    private static final String CHANNEL_ID = "im_message";
    /**
     * Longer texts are cut for the ticker, e.g. an 80-character text becomes its first 50
     * characters plus the suffix [...].
     */
    private static final int MAX_TICKER_MSG_LEN = 50;

    private IMNotificationHelper mNotificationHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        IMConstants.initFileServiceURL(this);
        mNotificationHelper = IMNotificationHelper.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "即时通讯消息",
                    NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationHelper.getNotificationManager().createNotificationChannel(channel);
        }
    }

    /**
     * Posts (or updates) the notification of conversation commId; tapping it opens the chat.
     * Nothing is posted when show is false.
     */
    public void notifyClient(String commId, String title, String text, int chatType, boolean show) {
        if (!show) {
            return;
        }
        Map<String, Integer> countMap = mNotificationHelper.getNotificationCountMap();
        Integer count = countMap.get(commId);
        // The first message of a conversation gives 1 and each further one adds 1; the map is the
        // helper's, not this service's, so the count carries across calls.
        count = count == null ? 1 : count + 1;
        countMap.put(commId, count);
        int notifyId = mNotificationHelper.addNewNotification(commId);

        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra(ChatActivity.INTENTKEY_OPPSITEUID, commId);
        intent.putExtra(ChatActivity.INTENTKEY_CHATTYPE, chatType);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Using notifyId as the request code gives each conversation its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras; FLAG_IMMUTABLE is added only from Android M,
        // where it exists.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notifyId, intent, flags);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // The badge number appears only from the second message on, e.g. three messages show 3.
        if (count > 1) {
            builder.setNumber(count);
        }
        boolean ticker = getPreferenceBoolean(IMConstants.IM_TICKER, true);
        if (ticker && text != null) {
            builder.setTicker(text.length() > MAX_TICKER_MSG_LEN
                    ? text.substring(0, MAX_TICKER_MSG_LEN) + " [...]" : text);
        }
        // Vibration is off unless enabled, and sound is off unless the silent preference is turned
        // off, so by default neither is requested.
        int defaults = 0;
        if (getPreferenceBoolean(IMConstants.IM_VIBRATIONNOTIFY, false)) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        // "silientnotify" true means no sound.
        if (!getPreferenceBoolean(IMConstants.IM_SCLIENTNOTIFY, true)) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        builder.setDefaults(defaults);
        // The LED is on by default: magenta, 300 ms on and 1000 ms off.
        if (getPreferenceBoolean(IMConstants.IM_LEDNOTIFY, true)) {
            builder.setLights(Color.MAGENTA, 300, 1000);
        }
        mNotificationHelper.getNotificationManager().notify(notifyId, builder.build());
    }

    /**
     * Removes the notification of conversation commId.
     */
    public void clearNotification(String commId) {
        mNotificationHelper.clearNotification(commId);
    }

    private boolean getPreferenceBoolean(String key, boolean defaultValue) {
        return IMPreferencesUtil.getInstance(this).getPreferences().getBoolean(key, defaultValue);
    }
}
