package com.ixmelor.smartfront.chat.util;

import android.content.Context;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.User;
import com.ixmelor.smartfront.chat.smack.SmackImpl;

/**
 * The IM account is the logged user of the agent; the IM session id is the one the last MLoginRet
 * gave, kept in the IM preferences.
 */
public class IMSessionManager {

    private IMSessionManager() {
    }

    private static User getLoggedUser(Context context) {
        IMConstants.initFileServiceURL(context);
        return ContextLogonManager.get(context).getLoggedUser();
    }

    public static String getIMUid(Context context) {
        User user = getLoggedUser(context);
        return user != null ? user.getUid() : null;
    }

    public static String getIMPasswords(Context context) {
        User user = getLoggedUser(context);
        return user != null ? user.getPassword() : null;
    }

    public static String getUserName(Context context) {
        User user = getLoggedUser(context);
        return user != null ? user.getName() : null;
    }

    /**
     * "" before the first login.
     */
    public static String getIMSession(Context context) {
        return IMPreferencesUtil.getInstance(context).getPreferences()
                .getString(SmackImpl.STOREKEY_CHAT_SESSIONID, "");
    }
}
