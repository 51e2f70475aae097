/*
 * Stand-in for the mail library's com.fsck.k9.Preferences (the library is served by no
 * registry). Only the members the app calls. The accounts are kept in the app's
 * SharedPreferences file "mail_accounts".
 */
package com.fsck.k9;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The process-wide store of mail accounts. The first account saved becomes the default one.
 */
public class Preferences {

    private static final String PREFS_NAME = "mail_accounts";

    private static final String KEY_ACCOUNT_UUIDS = "accountUuids";

    private static final String KEY_DEFAULT_ACCOUNT = "defaultAccountUuid";

    private static Preferences sPreferences;

    private final Context mContext;

    private final SharedPreferences mStorage;

    private Preferences(Context context) {
        mContext = context;
        mStorage = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized Preferences getPreferences(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        // A new application context (a restarted process, or a new test) gets a new store.
        if (sPreferences == null || sPreferences.mContext != appContext) {
            sPreferences = new Preferences(appContext);
        }
        return sPreferences;
    }

    /**
     * The default account, or null when no account has been saved.
     */
    public Account getDefaultAccount() {
        String uuid = mStorage.getString(KEY_DEFAULT_ACCOUNT, null);
        if (uuid == null || !getAccountUuids().contains(uuid)) {
            return null;
        }
        return new Account(this, uuid);
    }

    /**
     * The saved account with this UUID, or null.
     */
    public Account getAccount(String uuid) {
        if (uuid == null || !getAccountUuids().contains(uuid)) {
            return null;
        }
        return new Account(this, uuid);
    }

    /**
     * A new account with a fresh UUID. It is kept only once {@link Account#save(Preferences)} is
     * called.
     */
    public Account newAccount() {
        return new Account(this, UUID.randomUUID().toString());
    }

    SharedPreferences getStorage() {
        return mStorage;
    }

    /**
     * Adds the UUID to the saved accounts; the first one becomes the default.
     */
    void registerAccount(String uuid, SharedPreferences.Editor editor) {
        List<String> uuids = getAccountUuids();
        if (!uuids.contains(uuid)) {
            uuids.add(uuid);
            StringBuilder sb = new StringBuilder();
            for (String u : uuids) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(u);
            }
            editor.putString(KEY_ACCOUNT_UUIDS, sb.toString());
        }
        if (getDefaultAccount() == null) {
            editor.putString(KEY_DEFAULT_ACCOUNT, uuid);
        }
    }

    private List<String> getAccountUuids() {
        List<String> uuids = new ArrayList<String>();
        String value = mStorage.getString(KEY_ACCOUNT_UUIDS, "");
        for (String uuid : value.split(",")) {
            if (uuid.length() > 0) {
                uuids.add(uuid);
            }
        }
        return uuids;
    }
}
