/*
 * Stand-in for the mail library's com.fsck.k9.Account (the library is served by no registry).
 * Only the members the app calls. Each setting is kept in the Preferences store under
 * "<uuid>.<name>".
 */
package com.fsck.k9;

import android.content.SharedPreferences;

/**
 * One mail account: identity, the store (incoming, IMAP) and transport (outgoing, SMTP) URIs
 * and the account's options. Changes are kept by {@link #save(Preferences)}.
 */
public class Account {

    private final String mUuid;

    private String mName;

    private String mEmail;

    private String mDescription;

    private String mStoreUri;

    private String mTransportUri;

    private String mDraftsFolderName;

    private String mTrashFolderName;

    private String mSentFolderName;

    private String mArchiveFolderName;

    private String mSpamFolderName;

    private boolean mCompressionMobile;

    private boolean mCompressionWifi;

    private boolean mCompressionOther;

    private boolean mSubscribedFoldersOnly;

    private int mAutomaticCheckIntervalMinutes;

    private int mIdleRefreshMinutes;

    private int mDisplayCount;

    private boolean mEnabled;

    private boolean mNotificationShowsUnreadCount;

    private boolean mNotifyNewMail;

    private boolean mNotifySelfNewMail;

    /**
     * Reads the account's settings; an account never saved gets the defaults.
     */
    Account(Preferences preferences, String uuid) {
        mUuid = uuid;
        SharedPreferences prefs = preferences.getStorage();
        mName = prefs.getString(key("name"), null);
        mEmail = prefs.getString(key("email"), null);
        mDescription = prefs.getString(key("description"), null);
        mStoreUri = prefs.getString(key("storeUri"), null);
        mTransportUri = prefs.getString(key("transportUri"), null);
        mDraftsFolderName = prefs.getString(key("draftsFolderName"), "Drafts");
        mTrashFolderName = prefs.getString(key("trashFolderName"), "Trash");
        mSentFolderName = prefs.getString(key("sentFolderName"), "Sent");
        mArchiveFolderName = prefs.getString(key("archiveFolderName"), "Archive");
        mSpamFolderName = prefs.getString(key("spamFolderName"), "Spam");
        mCompressionMobile = prefs.getBoolean(key("useCompression.MOBILE"), true);
        mCompressionWifi = prefs.getBoolean(key("useCompression.WIFI"), true);
        mCompressionOther = prefs.getBoolean(key("useCompression.OTHER"), true);
        mSubscribedFoldersOnly = prefs.getBoolean(key("subscribedFoldersOnly"), false);
        mAutomaticCheckIntervalMinutes = prefs.getInt(key("automaticCheckIntervalMinutes"), -1);
        mIdleRefreshMinutes = prefs.getInt(key("idleRefreshMinutes"), 24);
        mDisplayCount = prefs.getInt(key("displayCount"), 25);
        mEnabled = prefs.getBoolean(key("enabled"), true);
        mNotificationShowsUnreadCount = prefs.getBoolean(key("notificationUnreadCount"), true);
        mNotifyNewMail = prefs.getBoolean(key("notifyNewMail"), true);
        mNotifySelfNewMail = prefs.getBoolean(key("notifySelfNewMail"), true);
    }

    private String key(String name) {
        return mUuid + "." + name;
    }

    /**
     * Writes every setting and registers the account (the first one saved becomes the default).
     */
    public void save(Preferences preferences) {
        SharedPreferences.Editor editor = preferences.getStorage().edit();
        editor.putString(key("name"), mName);
        editor.putString(key("email"), mEmail);
        editor.putString(key("description"), mDescription);
        editor.putString(key("storeUri"), mStoreUri);
        editor.putString(key("transportUri"), mTransportUri);
        editor.putString(key("draftsFolderName"), mDraftsFolderName);
        editor.putString(key("trashFolderName"), mTrashFolderName);
        editor.putString(key("sentFolderName"), mSentFolderName);
        editor.putString(key("archiveFolderName"), mArchiveFolderName);
        editor.putString(key("spamFolderName"), mSpamFolderName);
        editor.putBoolean(key("useCompression.MOBILE"), mCompressionMobile);
        editor.putBoolean(key("useCompression.WIFI"), mCompressionWifi);
        editor.putBoolean(key("useCompression.OTHER"), mCompressionOther);
        editor.putBoolean(key("subscribedFoldersOnly"), mSubscribedFoldersOnly);
        editor.putInt(key("automaticCheckIntervalMinutes"), mAutomaticCheckIntervalMinutes);
        editor.putInt(key("idleRefreshMinutes"), mIdleRefreshMinutes);
        editor.putInt(key("displayCount"), mDisplayCount);
        editor.putBoolean(key("enabled"), mEnabled);
        editor.putBoolean(key("notificationUnreadCount"), mNotificationShowsUnreadCount);
        editor.putBoolean(key("notifyNewMail"), mNotifyNewMail);
        editor.putBoolean(key("notifySelfNewMail"), mNotifySelfNewMail);
        preferences.registerAccount(mUuid, editor);
        editor.commit();
    }

    public String getUuid() {
        return mUuid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * The incoming server, as {@link com.fsck.k9.mail.Store#createStoreUri} writes it.
     */
    public String getStoreUri() {
        return mStoreUri;
    }

    public void setStoreUri(String storeUri) {
        mStoreUri = storeUri;
    }

    /**
     * The outgoing server, {@code smtp://user:password@host[:port]}.
     */
    public String getTransportUri() {
        return mTransportUri;
    }

    public void setTransportUri(String transportUri) {
        mTransportUri = transportUri;
    }

    public void setDraftsFolderName(String name) {
        mDraftsFolderName = name;
    }

    public void setTrashFolderName(String name) {
        mTrashFolderName = name;
    }

    public void setSentFolderName(String name) {
        mSentFolderName = name;
    }

    public void setArchiveFolderName(String name) {
        mArchiveFolderName = name;
    }

    public void setSpamFolderName(String name) {
        mSpamFolderName = name;
    }

    /**
     * Whether to ask the server for compression on this kind of network.
     *
     * @param networkType "MOBILE", "WIFI" or "OTHER"
     */
    public void setCompression(String networkType, boolean useCompression) {
        if ("MOBILE".equals(networkType)) {
            mCompressionMobile = useCompression;
        } else if ("WIFI".equals(networkType)) {
            mCompressionWifi = useCompression;
        } else {
            mCompressionOther = useCompression;
        }
    }

    /**
     * @param networkType "MOBILE", "WIFI" or "OTHER"
     */
    public boolean useCompression(String networkType) {
        if ("MOBILE".equals(networkType)) {
            return mCompressionMobile;
        } else if ("WIFI".equals(networkType)) {
            return mCompressionWifi;
        }
        return mCompressionOther;
    }

    public void setSubscribedFoldersOnly(boolean subscribedFoldersOnly) {
        mSubscribedFoldersOnly = subscribedFoldersOnly;
    }

    /**
     * @param minutes -1 for never
     */
    public void setAutomaticCheckIntervalMinutes(int minutes) {
        mAutomaticCheckIntervalMinutes = minutes;
    }

    public void setIdleRefreshMinutes(int minutes) {
        mIdleRefreshMinutes = minutes;
    }

    /**
     * How many of the newest messages a folder list shows.
     */
    public int getDisplayCount() {
        return mDisplayCount;
    }

    public void setDisplayCount(int displayCount) {
        mDisplayCount = displayCount;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setNotificationShowsUnreadCount(boolean notificationShowsUnreadCount) {
        mNotificationShowsUnreadCount = notificationShowsUnreadCount;
    }

    public void setNotifyNewMail(boolean notifyNewMail) {
        mNotifyNewMail = notifyNewMail;
    }

    public void setNotifySelfNewMail(boolean notifySelfNewMail) {
        mNotifySelfNewMail = notifySelfNewMail;
    }
}
