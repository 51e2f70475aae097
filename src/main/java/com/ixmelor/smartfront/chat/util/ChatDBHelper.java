/*
 * Local SQLite storage for the chat client. It holds conversations, messages, groups, IM user
 * profiles, shared files, favourites, friend records, and service numbers with their menus. Every
 * query and direct write uses one database handle taken from AgentDataDbHelper. Many writers come
 * in pairs: one goes through the ContentResolver and the ChatProvider URIs, and the other writes
 * to the database directly, bypassing whatever the provider does. Conversation rows are found with
 * findConversationId, which yields -1 when none exists, and addANewMsgInConversation creates the
 * row when given that -1. Batches of direct writes are wrapped in beginSaveDatas, commitSaveDatas
 * and endSaveDatas, called in that order.
 */
package com.ixmelor.smartfront.chat.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.User;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.db.DbDataQueryHelper;
import com.ixmelor.android.myentity.PublicNumber;
import com.ixmelor.android.utils.DbUtils;
import com.ixmelor.android.utils.HanyuPinyinHelper;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.QueryContact;
import com.ixmelor.smartfront.chat.smack.ChatClub;
import com.ixmelor.smartfront.chat.smack.ChatContact;
import com.ixmelor.smartfront.chat.smack.ChatConversation;
import com.ixmelor.smartfront.chat.smack.ChatFile;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.smack.ChatUserInfo;
import com.ixmelor.smartfront.chat.smack.Content;
import com.ixmelor.smartfront.chat.smack.DiskFile;
import com.ixmelor.smartfront.chat.smack.Favourite;
import com.ixmelor.smartfront.contact.Employee;
import com.ixmelor.smartfront.contact.FriendEvent;
import com.ixmelor.smartfront.servicenumber.ServiceNumber;
import com.ixmelor.smartfront.servicenumber.ServiceNumberMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Conventions on T_IM_CONVERSATION used throughout: SORT 99 means unpinned and any smaller value
 * means pinned, ENABLED 0 hides a row, and ISNOREMIND 1 mutes it. Rows with a CHATTERAGENT are
 * counted separately from rows without one.
 */
public class ChatDBHelper {

    /**
     * Context kept from construction; it is used later to look up the logged-in user and to open
     * the writable database in the two save methods.
     */
    private Context mContext;
    /**
     * Shared handle for every direct query and write, inserts and updates included, even though it
     * comes from getReadableDatabase. The transaction helpers below act on this same handle.
     */
    private SQLiteDatabase db;
    private QueryContact mQueryContact;
    private DbDataQueryHelper mDataQueryHelper;
    private ContentResolver mContentResolver;
    /**
     * Holds the instance built by getInstant. It is public and non-final, so code outside can
     * replace or clear it.
     */
    public static ChatDBHelper _INSTANT;
    /**
     * Sentinel returned by findConversationId when no row matches. addANewMsgInConversation
     * inserts a new conversation when handed it, and setConversationEnabled does nothing with it.
     */
    public static final int INEXISTCONVERID = -1;

    public static ChatDBHelper getInstant(Context context) {
        // The instance is created lazily on the first call. Later calls return the same object and
        // ignore their context, so the first caller's context is the one kept.
        if (_INSTANT == null) {
            _INSTANT = new ChatDBHelper(context);
        }
        return _INSTANT;
    }

    /**
     * Starts a transaction on the shared handle. Call commitSaveDatas before endSaveDatas, and
     * call endSaveDatas in a finally block; ending without the commit rolls back every direct
     * write made since the begin.
     */
    public void beginSaveDatas() {
        db.beginTransaction();
    }

    /**
     * Closes the transaction opened by beginSaveDatas. The writes are committed only if
     * commitSaveDatas ran first; otherwise they are discarded.
     */
    public void endSaveDatas() {
        db.endTransaction();
    }

    /**
     * Marks the open transaction successful. No more database work should happen between this call
     * and endSaveDatas.
     */
    public void commitSaveDatas() {
        db.setTransactionSuccessful();
    }

    /**
     * All three collaborators are built from AgentDataDbHelper.get(context), so the contact
     * queries and the third-party app lookups read the same helper's database as the direct
     * queries here.
     */
    public ChatDBHelper(Context context) {
        mContext = context;
        db = AgentDataDbHelper.get(context).getReadableDatabase();
        mQueryContact = QueryContact.getInstance(AgentDataDbHelper
                .get(context));
        mDataQueryHelper = new DbDataQueryHelper(AgentDataDbHelper.get(
                context).getReadableDatabase());
        mContentResolver = context.getContentResolver();
    }

    /**
     * Returns whatever ContextLogonManager holds. getAllConversations calls getUid on the result
     * at once, so that method needs a logged-in user.
     */
    private User getLoggedUser(Context context) {
        return ContextLogonManager.get(context).getLoggedUser();
    }

    public SQLiteDatabase getDb() {
        return db;
    }

    // 1、IM通讯录   2、联系人  3、本地
    public String getNameFromUid(String uid) {
        // Resolves a display name through four fallbacks, each tried only while the name is still
        // blank: the IM user table, the friend table, the company directory (disabled employees
        // included), and finally the uid itself. Example: a uid missing from T_IM_USER but stored
        // as a friend returns the friend's name. A uid found nowhere comes back unchanged, so the
        // result is null only when uid is null.
        String name = null;
        // 首先从联系人表中取得
        ChatUserInfo userInfo = getIMUserInfoByUid(uid);
        if (userInfo != null) {
            name = userInfo.getName();
        }

        if (!StringUtils.hasText(name)) {
            Employee friend = mQueryContact.getFriendByUid(uid);
            if (friend != null) {
                name = friend.getName();
            }
        }
        // 最后从公司通讯录中查找
        if (!StringUtils.hasText(name)) {

            Employee employee = mQueryContact.getEmployeeByUidNoCareEnable(uid);
            if (employee != null) {
                name = employee.getName();
            }
        }

        // 如果都没有找到，设置ID为NAME
        if (!StringUtils.hasText(name)) {
            name = uid;
        }
        return name;
    }

    public String getAppNameByUid(String uid) {
        // Looks the uid up as a third-party app key and falls back to the uid when no app matches.
        // A stored app whose appName is null still returns null.
        String name = null;
        PublicNumber number = mDataQueryHelper.getThirdAppByKey(uid);
        if (number != null) {
            name = number.appName;
        } else {
            name = uid;
        }
        return name;
    }

    public PublicNumber getAppByUid(String uid) {
        // Returns null when no third-party app has this key.
        return mDataQueryHelper.getThirdAppByKey(uid);
    }

    // 增加对话
    public long insertConversation(String chatterId, int conversationType,
                                   String chatAgnet) {
        // Creates a minimal, enabled conversation through the provider and returns the id parsed
        // from the URI the provider gives back. CHATTERAGENT is written only when the agent has
        // text; otherwise the column keeps its table default.
        ContentValues values = new ContentValues();
        values.put("CHATTERID", chatterId);
        values.put("CONVERSATIONTYPE", conversationType);
        if (StringUtils.hasText(chatAgnet))
            values.put("CHATTERAGENT", chatAgnet);
        values.put("ENABLED", 1);
        Uri uri = mContentResolver.insert(ChatProvider.CONTENT_CONV_URI,
                values);
        return ContentUris.parseId(uri);
    }

    public long insertConversationWithOutNotify(String chatterId, int conversationType, int unreadCount,
                                                String newestMsgContent, String newestSenderId, String msgTime, String maxMsgId, int sort, String contentType) {
        // Writes straight to T_IM_CONVERSATION, bypassing ChatProvider, which suits batches
        // between beginSaveDatas and endSaveDatas. UNREADNUM is stored as text. The return value
        // is the row id from SQLiteDatabase.insert, or -1 on failure.
        ContentValues values = new ContentValues();
        values.put("CHATTERID", chatterId);
        values.put("CONVERSATIONTYPE", conversationType);
        values.put("UNREADNUM", String.valueOf(unreadCount));
        values.put("CONTENT", newestMsgContent);
        values.put("CONTENTTYPE", contentType);
        values.put("SENDERID", newestSenderId);
        values.put("SENDDATE", msgTime);
        values.put("MAXID", maxMsgId);
        values.put("ENABLED", 1);
        values.put("SORT", sort);
        return db.insert("T_IM_CONVERSATION", null, values);
    }

    // 增加对话
    public long insertConversationWithOutNotify(String chatterId, int conversationType,
                                                String chatAgnet, int unreadCount, String newestMsgContent, String newestSenderId, String msgTime, String maxMsgId, int sort, String contentType) {
        // Same direct insert as the overload above, but it also stores the agent when the agent
        // has text.
        ContentValues values = new ContentValues();
        values.put("CHATTERID", chatterId);
        values.put("CONVERSATIONTYPE", conversationType);
        if (StringUtils.hasText(chatAgnet))
            values.put("CHATTERAGENT", chatAgnet);
        values.put("UNREADNUM", String.valueOf(unreadCount));
        values.put("CONTENT", newestMsgContent);
        values.put("CONTENTTYPE", contentType);
        values.put("SENDERID", newestSenderId);
        values.put("SENDDATE", msgTime);
        values.put("MAXID", maxMsgId);
        values.put("ENABLED", 1);
        values.put("SORT", sort);
        return db.insert("T_IM_CONVERSATION", null, values);
    }

    public long insertConversation(String chatterId, int conversationType, int unreadCount,
                                   String newestMsgContent, String newestSenderId, String msgTime, String maxMsgId, int sort, String contentType) {
        // Full-summary insert through the provider for a conversation without an agent; the new id
        // is parsed from the returned URI.
        ContentValues values = new ContentValues();
        values.put("CHATTERID", chatterId);
        values.put("CONVERSATIONTYPE", conversationType);
        values.put("UNREADNUM", String.valueOf(unreadCount));
        values.put("CONTENT", newestMsgContent);
        values.put("CONTENTTYPE", contentType);
        values.put("SENDERID", newestSenderId);
        values.put("SENDDATE", msgTime);
        values.put("MAXID", maxMsgId);
        values.put("ENABLED", 1);
        values.put("SORT", sort);
        Uri uri = mContentResolver.insert(ChatProvider.CONTENT_CONV_URI,
                values);
        return ContentUris.parseId(uri);
    }

    // 增加对话
    public long insertConversation(String chatterId, int conversationType, String chatAgnet,
                                   int unreadCount, String newestMsgContent, String newestSenderId, String msgTime, String maxMsgId, int sort, String contentType) {
        // Provider-backed twin of the agent-aware direct insert. addANewMsgInConversation calls
        // this overload with SORT 99, so a conversation it creates starts unpinned.
        ContentValues values = new ContentValues();
        values.put("CHATTERID", chatterId);
        values.put("CONVERSATIONTYPE", conversationType);
        if (StringUtils.hasText(chatAgnet))
            values.put("CHATTERAGENT", chatAgnet);
        values.put("UNREADNUM", String.valueOf(unreadCount));
        values.put("CONTENT", newestMsgContent);
        values.put("CONTENTTYPE", contentType);
        values.put("SENDERID", newestSenderId);
        values.put("SENDDATE", msgTime);
        values.put("MAXID", maxMsgId);
        values.put("ENABLED", 1);
        values.put("SORT", sort);
        Uri uri = mContentResolver.insert(ChatProvider.CONTENT_CONV_URI,
                values);
        return ContentUris.parseId(uri);
    }

    public void updateConversationWithOutNotify(long conversationID, int unreadCount,
                                                String newestMsgContent, String newestMsgSender, String msgTime, String maxMsgId, int sort, String contentType, int chatType) {
        // Direct-write twin of updateConversation(long, int, ...): it follows the same branch
        // rules but bypasses ChatProvider.
        ContentValues values = new ContentValues();
        // A blank maxMsgId together with zero unread means no new message, so only SORT is
        // refreshed. Otherwise every summary column is rewritten, CONVERSATIONTYPE included.
        if (StringUtils.hasText(maxMsgId) || unreadCount != 0) {
            values.put("UNREADNUM", String.valueOf(unreadCount));
            values.put("CONTENT", newestMsgContent);
            values.put("CONTENTTYPE", contentType);
            values.put("SENDERID", newestMsgSender);
            values.put("SENDDATE", msgTime);
            values.put("MAXID", maxMsgId);
            values.put("CONVERSATIONTYPE", chatType);
            // ENABLED is forced back to 1 only when the newest id differs from the stored MAXID.
            // Replaying the same latest message therefore does not revive a conversation that was
            // disabled.
            if (isConversationChanged(conversationID, maxMsgId))
                values.put("ENABLED", 1);
            values.put("SORT", sort);
        } else {
            values.put("SORT", sort);
        }
        db.update("T_IM_CONVERSATION", values, "_id =?", new String[]{String.valueOf(conversationID)});
    }

    /**
     * Compares the stored MAXID with the candidate id. A missing row, a failed query, or a null
     * stored MAXID (its equals call throws and the catch handles it) all count as changed.
     * Example: stored 120 with candidate 120 gives false; candidate 121 gives true.
     */
    private boolean isConversationChanged(long conversationID, String maxMsgId) {
        Cursor cursor = db.query("T_IM_CONVERSATION", new String[]{"MAXID"}, "_id = ?", new String[]{String.valueOf(conversationID)}, null, null, null);
        try {
            if (cursor.moveToNext()) {
                String exMaxId = cursor.getString(0);
                if (exMaxId.equals(maxMsgId)) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } catch (Exception ex) {
            return true;
        } finally {
            if(!cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Provider-backed summary update used by addANewMsgInConversation. With no new message it
     * touches only SORT; otherwise it rewrites the summary and re-enables the row only when MAXID
     * changes.
     */
    public void updateConversation(long conversationID, int unreadCount,
                                   String newestMsgContent, String newestMsgSender, String msgTime, String maxMsgId, int sort, String contentType, int chatType) {
        ContentValues values = new ContentValues();
        if (StringUtils.hasText(maxMsgId) || unreadCount != 0) {
            values.put("UNREADNUM", String.valueOf(unreadCount));
            values.put("CONTENT", newestMsgContent);
            values.put("CONTENTTYPE", contentType);
            values.put("SENDERID", newestMsgSender);
            values.put("SENDDATE", msgTime);
            values.put("MAXID", maxMsgId);
            values.put("CONVERSATIONTYPE", chatType);
            if (isConversationChanged(conversationID, maxMsgId))
                values.put("ENABLED", 1);
            values.put("SORT", sort);
        } else {
            values.put("SORT", sort);
        }
        mContentResolver.update(ChatProvider.CONTENT_CONV_URI, values, "_id =?",new String[]{String.valueOf(conversationID)});
    }

    /**
     * Copies a ChatConversation's summary onto the row unconditionally, always sets ENABLED to 1,
     * and writes directly without the provider. getAllConversations uses it to store the summary
     * it rebuilds from the newest delivered message.
     */
    public void updateConversation(long conversationID, ChatConversation con) {
        ContentValues values = new ContentValues();
        values.put("UNREADNUM", String.valueOf(con.getUnreadMsgCount()));
        values.put("CONTENT", con.getNewestMsgContent());
        values.put("CONTENTTYPE", con.getContentType());
        values.put("SENDERID", con.getNewestSenderId());
        values.put("SENDDATE", con.getNewestMsgTime());
        values.put("MAXID", con.getMaxMsgId());
        values.put("ENABLED", 1);
        db.update("T_IM_CONVERSATION", values, "_id = ?", new String[]{String.valueOf(conversationID)});
    }

    /**
     * Pins or unpins every agent-less conversation with this chatter, whatever its
     * CONVERSATIONTYPE. Pinning picks a SORT below every existing value; unpinning restores 99,
     * which getAllConversations reads as not pinned.
     */
    public void changeConversationStick(String chatterId, boolean isStick) {
        ContentValues values = new ContentValues();
        values.put("ISTOP", isStick ? 1 : 0);
        int sort;
        if (isStick)
            sort = getSortByFirstStickMessageSort();
        else
            sort = 99;
        values.put("SORT", sort);
        mContentResolver.update(ChatProvider.CONTENT_CONV_URI,
                values, "CHATTERID=? and CHATTERAGENT IS NULL",
                new String[]{chatterId});
    }

    /**
     * Same pin logic addressed by row id, so it also reaches conversations that carry an agent.
     */
    public void changeConversationStick(long chatConversationId, boolean isStick) {
        ContentValues values = new ContentValues();
        values.put("ISTOP", isStick ? 1 : 0);
        int sort;
        if (isStick)
            sort = getSortByFirstStickMessageSort();
        else
            sort = 99;
        values.put("SORT", sort);
        mContentResolver.update(ChatProvider.CONTENT_CONV_URI,
                values, "_id = ?",
                new String[]{String.valueOf(chatConversationId)});
    }

    // 取得已经置顶的消息的最小SORT
    private int getSortByFirstStickMessageSort() {
        // Takes MIN(SORT) over all conversations and returns one less, so the most recently pinned
        // conversation sorts first under the ascending SORT order. Example: with every row at 99
        // the result is 9; after a row is pinned at 9, the next pin gets 8, then 7.
        Cursor cur = db.query("T_IM_CONVERSATION",
                new String[]{"MIN(SORT)"}, null, null, null, null,
                null);
        int minSort = 0;
        try {
            if (cur.moveToNext()) {
                minSort = cur.getInt(0);
                if (minSort == 99) {
                    minSort = 9;
                } else {
                    minSort--;
                }
            } else {
                minSort = 10;
            }
        } finally {
            if(!cur.isClosed())
                cur.close();
        }
        return minSort;
    }

    /**
     * Returns the SORT of the first row that matches chatter and type, or 99 when no row matches.
     * The agent clause is added only when chatAgnet has text, so a blank agent matches rows with
     * any agent. The local named sort holds the WHERE clause, not an ordering.
     */
    private int getConversationSort(String chatterId, int conversationType,
                                    String chatAgnet) {
        String sort = "CHATTERID=? and CONVERSATIONTYPE = ?  ";
        String[] args = new String[]{chatterId, String.valueOf(conversationType)};
        if (StringUtils.hasText(chatAgnet)) {
            sort = sort + " and CHATTERAGENT = ?";
            args = new String[]{chatterId, String.valueOf(conversationType), chatAgnet};
        }
        int tSort = 99;
        Cursor cursorSort = db.query("T_IM_CONVERSATION",
                new String[]{"SORT"}, sort, args, null, null, null);
        if (cursorSort.moveToNext()) {
            tSort = cursorSort.getInt(0);
        }
        if (!cursorSort.isClosed())
            cursorSort.close();
        return tSort;
    }

    /**
     * Reads SORT by row id. The loop keeps the last row, and 99 (unpinned) is the default when the
     * id has no row.
     */
    private int getConversationSort(long conversationID) {
        int tSort = 99;
        Cursor cursorSort = db.query("T_IM_CONVERSATION",
                new String[]{"SORT"}, " _id = ?", new String[]{String.valueOf(conversationID)}, null, null, null);
        while (cursorSort.moveToNext()) {
            tSort = cursorSort.getInt(0);
        }
        if (!cursorSort.isClosed())
            cursorSort.close();
        return tSort;
    }

    public long addANewMsgInConversation(long conversationID, ChatMessage chatMessage) {
        // Folds one message into its conversation summary. The stored unread count goes up by one
        // unless the message was sent by this side: a received message on a row with 3 unread
        // stores 4, while an outgoing one keeps 3. With the -1 sentinel the count lookup finds no
        // row, so counting starts from 0.
        int count = getConversationUnreadCount(conversationID);
        if (chatMessage.getDirect() != ChatMessage.Direct.SEND.getDes())
            count++;
        String content = chatMessage.getContent();
        // File, voice, image and location messages are summarised as a JSON array holding one
        // Content whose title is a bracketed label, not the raw payload. For a location, the title
        // of the first attached Content is appended to the label when there is one.
        if (ChatMessage.ContentType.FILE.equals(chatMessage.getContentType())) {
            content = "[文件]";
            Content content1 = new Content();
            content1.title = content;
            ArrayList<Content> contents = new ArrayList<Content>();
            contents.add(content1);
            content = JSON.toJSONString(contents);
        } else if (ChatMessage.ContentType.VOICE.equals(chatMessage.getContentType())) {
            content = "[语音]";
            Content content1 = new Content();
            content1.title = content;
            ArrayList<Content> contents = new ArrayList<Content>();
            contents.add(content1);
            content = JSON.toJSONString(contents);
        } else if (ChatMessage.ContentType.IMG.equals(chatMessage.getContentType())) {
            content = "[图片]";
            Content content1 = new Content();
            content1.title = content;
            ArrayList<Content> contents = new ArrayList<Content>();
            contents.add(content1);
            content = JSON.toJSONString(contents);
        } else if (ChatMessage.ContentType.LOCATION.equals(chatMessage.getContentType())) {
            content = "[位置]";
            if (chatMessage.getContents() != null && chatMessage.getContents().size() != 0) {
                content = content + ((Content) chatMessage.getContents().get(0)).title;
            }
            Content content1 = new Content();
            content1.title = content;
            ArrayList<Content> contents = new ArrayList<Content>();
            contents.add(content1);
            content = JSON.toJSONString(contents);
        }
        // With the sentinel, a new row is created with SORT 99 and its new id is returned.
        // Otherwise the row keeps its current SORT, so a pinned conversation stays pinned after
        // new messages.
        if (conversationID == INEXISTCONVERID) {
            conversationID = insertConversation(chatMessage.getCommid(),
                    chatMessage.getChatType(),chatMessage.getChatAgnet(),count, content,
                    chatMessage.getSender(), chatMessage.getMsgTime(),
                    chatMessage.getMsgId(), 99, chatMessage.getContentType());
        } else {
            updateConversation(conversationID, count, content,
                    chatMessage.getSender(), chatMessage.getMsgTime(),
                    chatMessage.getMsgId(), getConversationSort(conversationID),
                    chatMessage.getContentType(), chatMessage.getChatType());
        }
        return conversationID;
    }

    public int countAllUnreadCount() {
        // Sums UNREADNUM over enabled conversations without an agent; countAdminAllUnreadCount
        // sums the enabled rows that have an agent. Mute state is not filtered, so an enabled,
        // muted conversation still adds to the total.
        int sumCount = 0;
        String sql = "select UNREADNUM from T_IM_CONVERSATION WHERE ENABLED = 1 AND CHATTERAGENT IS NULL";
        Cursor cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                Integer count = cursor.getInt(0);
                if (count != null) {
                    sumCount = sumCount + count;
                }
            }
        } finally {
            cursor.close();
        }
        return sumCount;
    }

    public int countAdminAllUnreadCount() {
        // Counterpart of countAllUnreadCount that covers only enabled rows with a non-null
        // CHATTERAGENT.
        int sumCount = 0;
        String sql = "select UNREADNUM from T_IM_CONVERSATION WHERE ENABLED = 1 AND CHATTERAGENT  IS NOT NULL";
        Cursor cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                Integer count = cursor.getInt(0);
                if (count != null) {
                    sumCount = sumCount + count;
                }
            }
        } finally {
            cursor.close();
        }
        return sumCount;
    }

    public int getConversationUnreadCount(String chatterId,
                                          int chatType, String chatAgnet) {
        // Returns UNREADNUM from the first matching row, or 0 when none matches. The agent filter
        // applies only when the agent has text.
        int count = 0;
        String sort = "CHATTERID=? and CONVERSATIONTYPE = ?  ";
        String[] args = new String[]{chatterId, String.valueOf(chatType)};
        if (StringUtils.hasText(chatAgnet)) {
            sort = sort + " and CHATTERAGENT = ?";
            args = new String[]{chatterId, String.valueOf(chatType), chatAgnet};
        }
        Cursor cursor = db.query("T_IM_CONVERSATION",
                new String[]{"UNREADNUM"}, sort, args, null, null, null);
        try {
            if (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        return count;
    }

    public int getConversationUnreadCount(long conversationId) {
        // Returns 0 when the id has no row, which is why a freshly created conversation starts its
        // unread count from zero.
        int count = 0;
        Cursor cursor = db.query("T_IM_CONVERSATION",
                new String[]{"UNREADNUM"}, " _id = ?", new String[]{String.valueOf(conversationId)}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        return count;
    }

    public long findConversationId(String chatterId, int chatType, String chatAgnet) {
        // Returns the _id of the first row that matches chatter, type and, when given, agent;
        // otherwise it returns INEXISTCONVERID. As in the other chatter lookups, a blank agent
        // does not restrict the match to agent-less rows.
        String sort = "CHATTERID=? and CONVERSATIONTYPE = ?  ";
        String[] args = new String[]{chatterId, String.valueOf(chatType)};
        if (StringUtils.hasText(chatAgnet)) {
            sort = sort + " and CHATTERAGENT = ?";
            args = new String[]{chatterId, String.valueOf(chatType), chatAgnet};
        }
        long convesationID = INEXISTCONVERID;
        Cursor cursor = db.query("T_IM_CONVERSATION",
                new String[]{"_id"}, sort, args, null, null, null);
        try {
            if (cursor.moveToNext()) {
                convesationID = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        return convesationID;
    }

    public List<ChatConversation> getAllConversations() {
        // Builds the visible conversation list in one query. Four selects, one per
        // CONVERSATIONTYPE 0 to 3, each LEFT JOIN their name and avatar source: IM users, groups,
        // third-party apps and service numbers. The results are combined with UNION ALL, then kept
        // only if enabled and not muted. Rows of any other type, and type-3 rows with an agent,
        // never appear.
        User user = getLoggedUser(mContext);
        String userId = user.getUid();
        String unionAll1 = "SELECT DISTINCT C.*,U.AVATAR,U.NAME FROM T_IM_CONVERSATION C LEFT JOIN T_IM_USER U on U.UID = C.CHATTERID WHERE C.CONVERSATIONTYPE = 0 ";
        String unionAll2 = "SELECT C.*,G.AVATAR,G.GROUPNAME AS NAME FROM T_IM_CONVERSATION C LEFT JOIN T_IM_GROUP G on G.GROUPID = C.CHATTERID WHERE C.CONVERSATIONTYPE = 1 ";
        String unionAll3 = "SELECT C.*,A.LOGO AS AVATAR,A.APP_NAME AS NAME FROM T_IM_CONVERSATION C LEFT JOIN T_THIRDAPP A on A.KEY = C.CHATTERID WHERE C.CONVERSATIONTYPE = 2 ";
        String unionAll4 = "SELECT C.*,A.LOGO AS AVATAR,A.NAME AS NAME FROM T_IM_CONVERSATION C LEFT JOIN T_SERVICE_NUMBER A on A.KEY = C.CHATTERID WHERE C.CONVERSATIONTYPE = 3  AND CHATTERAGENT IS NULL ";
        String sql = "SELECT T.* FROM (" + unionAll1 + " UNION ALL " + unionAll2 + " UNION ALL " + unionAll3 + " UNION ALL " + unionAll4 + ")T  WHERE ENABLED == 1  AND ISNOREMIND == 0 ";
        // Ascending SORT puts pinned rows, which have smaller values, above the unpinned 99s.
        // Within the same SORT, the latest SENDDATE comes first.
        String order = " ORDER BY T.SORT, T.SENDDATE DESC ";
        sql = sql + order;
        List<ChatConversation> list = new ArrayList<ChatConversation>();
        Cursor cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                ChatConversation con = new ChatConversation();
                String chatterId = cursor.getString(cursor.getColumnIndex("CHATTERID"));
                con.setUnreadMsgCount(cursor.getInt(cursor.getColumnIndex("UNREADNUM")));
                con.setNewestMsgContent(cursor.getString(cursor.getColumnIndex("CONTENT")));
                con.setNewestSenderId(cursor.getString(cursor.getColumnIndex("SENDERID")));
                con.setNewestMsgTime(cursor.getString(cursor.getColumnIndex("SENDDATE")));
                con.setMaxMsgId(cursor.getString(cursor.getColumnIndex("MAXID")));
                // Any SORT other than 99 counts as pinned, matching the values written by
                // changeConversationStick.
                con.setStick(cursor.getInt(cursor.getColumnIndex("SORT")) != 99);
                con.setContentType(cursor.getString(cursor.getColumnIndex("CONTENTTYPE")));
                int group = cursor.getInt(cursor.getColumnIndex("CONVERSATIONTYPE"));
                con.setEnable(cursor.getInt(cursor.getColumnIndex("ENABLED")));
                ChatContact oppo = new ChatContact(chatterId);
                oppo.setChatType(group);
                oppo.setAvatar(cursor.getString(cursor.getColumnIndex("AVATAR")));
                oppo.setUsername(cursor.getString(cursor.getColumnIndex("NAME")));
                con.setOpposite(oppo);
                // A row with no unread messages and no MAXID has no summary yet. It is rebuilt
                // from the newest delivered message and written back with updateConversation(long,
                // ChatConversation), which also sets ENABLED. Rows whose conversation has no
                // delivered message are listed as they are.
                if (con.getUnreadMsgCount() != 0 || StringUtils.hasText(con.getMaxMsgId())){}
                else{
                    long convid = cursor.getLong(cursor.getColumnIndex("_id"));
                    ChatMessage chatMessage = getMaxMsg(convid);
                    if(chatMessage != null){
                        con.setMaxMsgId(chatMessage.getMsgId());
                        con.setNewestMsgContent(chatMessage.getContent());
                        con.setNewestMsgTime(chatMessage.getMsgTime());
                        con.setContentType(chatMessage.getContentType());
                        // A received message keeps its own sender; any other direction is shown as
                        // sent by the logged-in user's uid.
                        if(chatMessage.getDirect() ==  ChatMessage.Direct.RECEIVE.getDes()){
                            con.setNewestSenderId(chatMessage.getSender());
                        }else{
                            con.setNewestSenderId(userId);
                        }
                        updateConversation(convid, con);
                    }
                }
                list.add(con);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public List<ChatConversation> getPersonConversation() {
        // Lists every type-0 conversation, whatever its ENABLED or mute state, without joined
        // names or avatars. Any exception while reading is printed, and the rows read so far are
        // returned.
        String sql = "select * from T_IM_CONVERSATION where CONVERSATIONTYPE = 0 ";
        List<ChatConversation> list = new ArrayList<ChatConversation>();
        Cursor cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                ChatConversation con = new ChatConversation();
                String chatterId = cursor.getString(cursor.getColumnIndex("CHATTERID"));
                con.setUnreadMsgCount(cursor.getInt(cursor.getColumnIndex("UNREADNUM")));
                con.setNewestMsgContent(cursor.getString(cursor.getColumnIndex("CONTENT")));
                con.setContentType(cursor.getString(cursor.getColumnIndex("CONTENTTYPE")));
                con.setNewestSenderId(cursor.getString(cursor.getColumnIndex("SENDERID")));
                con.setNewestMsgTime(cursor.getString(cursor.getColumnIndex("SENDDATE")));
                con.setMaxMsgId(cursor.getString(cursor.getColumnIndex("MAXID")));
                int group = cursor.getInt(cursor.getColumnIndex("CONVERSATIONTYPE"));
                con.setEnable(cursor.getInt(cursor.getColumnIndex("ENABLED")));
                ChatContact oppo = new ChatContact(chatterId);
                oppo.setChatType(group);
                con.setOpposite(oppo);
                list.add(con);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Reads the integer column named by value for this chatter, matching any type and agent. The
     * status argument is the default: it comes back unchanged when no row matches, and the loop
     * keeps the last row when several match.
     */
    public int getConversationStatus(String chatterId, int status, String value) {
        Cursor cursor = db.query("T_IM_CONVERSATION",
                new String[]{value}, "CHATTERID=?",
                new String[]{chatterId}, null, null, null);
        while (cursor.moveToNext()) {
            status = cursor.getInt(0);
        }
        if (!cursor.isClosed())
            cursor.close();
        return status;
    }

    /**
     * Same read by row id. An id with no row, such as -1, returns the passed-in status, so callers
     * see a missing conversation as already in the requested state.
     */
    public int getConversationStatus(long chatConversationID, int status, String value) {
        Cursor cursor = db.query("T_IM_CONVERSATION",
                new String[]{value}, "_id = ?",
                new String[]{String.valueOf(chatConversationID)}, null, null, null);
        while (cursor.moveToNext()) {
            status = cursor.getInt(0);
        }
        if (!cursor.isClosed())
            cursor.close();
        return status;
    }

    public void setConversationEnabled(long chatConversationID,
                                       boolean isEnabled) {
        // Writes ENABLED only when the value would change. The current value is read with the
        // requested value as its default, so a missing conversation (id -1) returns early. Calls
        // from deleteClubById and deleteFriendAndReference for a chatter without a conversation
        // therefore do nothing.
        int status = isEnabled ? 1 : 0;
        int oldStatus = getConversationStatus(chatConversationID, status,
                "ENABLED");
        if (oldStatus == status)
            return;
        ContentValues values = new ContentValues();
        values.put("ENABLED", status);
        mContentResolver.update(ChatProvider.CONTENT_CONV_URI,
                values, "_id = ?",
                new String[]{String.valueOf(chatConversationID)});
    }

    public void setConversationReceiveMsg(String chatterId,
                                          boolean isReceive) {
        // ISNOREMIND is the inverse flag: receiving maps to 0 and muting to 1, and
        // getAllConversations hides rows set to 1. The early-return check reads any row of the
        // chatter, while the update touches only agent-less rows.
        int status = isReceive ? 0 : 1;
        int oldStatus = getConversationStatus(chatterId, status, "ISNOREMIND");
        if (oldStatus == status)
            return;
        ContentValues values = new ContentValues();
        values.put("ISNOREMIND", status);
        mContentResolver.update(ChatProvider.CONTENT_CONV_URI,
                values, "CHATTERID=? and CHATTERAGENT IS NULL",
                new String[]{chatterId});
    }

    public void setConversationReceiveMsg(long chatConverationId,
                                          boolean isReceive) {
        // Same mute toggle addressed by row id, so it reaches rows with an agent too.
        int status = isReceive ? 0 : 1;
        int oldStatus = getConversationStatus(chatConverationId, status, "ISNOREMIND");
        if (oldStatus == status)
            return;
        ContentValues values = new ContentValues();
        values.put("ISNOREMIND", status);
        mContentResolver.update(ChatProvider.CONTENT_CONV_URI,
                values, "_id =?",
                new String[]{String.valueOf(chatConverationId)});
    }

    public void clearUnreadCount(String chatterId, int chatType, String chatAgnet) {
        // Resets UNREADNUM to the text 0 through the provider on every matching row. A blank agent
        // clears rows with any agent, while a given agent narrows the match.
        ContentValues values = new ContentValues();
        values.put("UNREADNUM", "0");
        String sort = "CHATTERID=? and CONVERSATIONTYPE = ?  ";
        String[] args = new String[]{chatterId, String.valueOf(chatType)};
        if (StringUtils.hasText(chatAgnet)) {
            sort = sort + " and CHATTERAGENT = ?";
            args = new String[]{chatterId, String.valueOf(chatType), chatAgnet};
        }
        mContentResolver.update(ChatProvider.CONTENT_CONV_URI,
                values, sort, args);
    }

    public void clearUnreadCount(long chatConversationID) {
        // Clears the unread count of one conversation by row id through the provider.
        ContentValues values = new ContentValues();
        values.put("UNREADNUM", "0");
        mContentResolver.update(ChatProvider.CONTENT_CONV_URI, values, "_id = ? ",new String[]{String.valueOf(chatConversationID)});
    }

    public long insertMessage(long conversationId, String chatMessageMessageId,
                              int chatMessageDirect, String chatMessageFrom, String chatMessageFromUserName,
                              String chatMessageContent, String chatMessageMsgTime,
                              String chatMessageContentType, int flag, int status) {
        // Inserts one message row through ChatProvider without setting REMARK or ISREAD. Any
        // exception from the insert or from parsing the returned URI is printed and reported as
        // -1.
        ContentValues values = new ContentValues();
        values.put("MSGID", chatMessageMessageId);
        values.put("CONVERSATIONID", conversationId);
        values.put("SENDTYPE", chatMessageDirect);
        values.put("SENDERID", chatMessageFrom);
        values.put("SENDERNAME", chatMessageFromUserName);
        values.put("CONTENT", chatMessageContent);
        values.put("CONTENTTYPE", chatMessageContentType);
        values.put("SENDTIME", chatMessageMsgTime);
        values.put("DELIVERYSTATE", status);
        values.put("CONTINUOUSFLAG", flag);
        long id = -1;
        try {
            Uri uri = mContentResolver.insert(ChatProvider.CONTENT_MSG_URI, values);
            id = ContentUris.parseId(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public long insertMessage(ChatMessage chatMessage, int status, boolean enableNotify) {
        // Copies the message, REMARK included, and takes the conversation id from the message
        // itself, so that id must already be set. With enableNotify the insert goes through
        // ChatProvider and the id is parsed from the URI; otherwise the direct insert returns the
        // row id, or -1 on failure.
        ContentValues values = new ContentValues();
        values.put("MSGID", chatMessage.getMsgId());
        values.put("CONVERSATIONID", chatMessage.getConversationId());
        values.put("SENDTYPE", chatMessage.getDirect());
        values.put("SENDERID", chatMessage.getSender());
        values.put("SENDERNAME", chatMessage.getSenderName());
        values.put("CONTENT", chatMessage.getContent());
        values.put("CONTENTTYPE", chatMessage.getContentType());
        values.put("REMARK", chatMessage.getRemark());
        values.put("SENDTIME", chatMessage.getMsgTime());
        values.put("DELIVERYSTATE", status);
        values.put("CONTINUOUSFLAG", chatMessage.getFlag());
        long id;
        if (enableNotify) {
            Uri uri = mContentResolver.insert(ChatProvider.CONTENT_MSG_URI, values);
            id = ContentUris.parseId(uri);
        } else {
            id = db.insert("T_IM_MESSAGE", null, values);
        }
        return id;
    }

    public long insertMessageButNotRefresh(ChatMessage chatMessage, int status) {
        // Direct insert used by insertHistroyMsg. ISREAD is forced to 1 so inserted history never
        // counts as unread, and REMARK is not copied.
        ContentValues values = new ContentValues();
        values.put("MSGID", chatMessage.getMsgId());
        values.put("CONVERSATIONID", chatMessage.getConversationId());
        values.put("SENDTYPE", chatMessage.getDirect());
        values.put("SENDERID", chatMessage.getSender());
        values.put("SENDERNAME", chatMessage.getSenderName());
        values.put("CONTENT", chatMessage.getContent());
        values.put("CONTENTTYPE", chatMessage.getContentType());
        values.put("SENDTIME", chatMessage.getMsgTime());
        values.put("DELIVERYSTATE", status);
        values.put("ISREAD", 1);
        values.put("CONTINUOUSFLAG", chatMessage.getFlag());
        return db.insert("T_IM_MESSAGE", null, values);
    }

    public void delectMessageByMsgId(String chatMessageMessageId) {
        // Deletes directly by MSGID, bypassing ChatProvider, and removes every row that carries
        // that id.
        db.delete("T_IM_MESSAGE", "MSGID=?", new String[]{chatMessageMessageId});
    }

    public void updateMessageContent(String chatMessageId, String content) {
        // Provider update of CONTENT on every row with this MSGID.
        ContentValues values = new ContentValues();
        values.put("CONTENT", content);
        mContentResolver.update(ChatProvider.CONTENT_MSG_URI, values, "MSGID = ?", new String[]{chatMessageId});
    }

    public void deleteRevokeMessage(String chatMessageId) {
        // Before a revoked message with CONTINUOUSFLAG 1 is deleted, the flag moves to the next
        // higher MSGID in the same conversation. That keeps the boundary used by getMaxFlagMsgId
        // and getMsgBeforeSpecialId. Example: if flagged 300 is revoked and 305 is the next id,
        // 305 becomes flagged and 300 is deleted. Unflagged or unknown messages are simply
        // deleted.
        ChatMessage chatMessage = getMsgByMsgId(chatMessageId);
        if (chatMessage != null) {
            if (chatMessage.getFlag() == 1) {
                String sql = "SELECT MIN(MSGID) FROM T_IM_MESSAGE WHERE CONVERSATIONID = ? AND MSGID > ?   ";
                Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(chatMessage.getConversationId()), chatMessageId});
                try {
                    if (cursor.moveToNext()) {
                        String minId = cursor.getString(0);
                        upDateMessageForFlag(minId, 1);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        delectMessageByMsgId(chatMessageId);
    }

    /**
     * Finds the row by its local _id, so its MSGID can be replaced with a different value along
     * with the delivery state.
     */
    public void upDateMessage(String newMsgId, int status, long id) {
        ContentValues values = new ContentValues();
        values.put("MSGID", newMsgId);
        values.put("DELIVERYSTATE", status);
        mContentResolver.update(ChatProvider.CONTENT_MSG_URI, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * enableNotify chooses the provider path; otherwise the write is direct. ISREAD 1 is what
     * cursorToMessgae turns into unread = false.
     */
    public void upDateMessageReadStatus(boolean isRead, long id, boolean enableNotify) {
        ContentValues values = new ContentValues();
        values.put("ISREAD", isRead ? 1 : 0);
        if (enableNotify)
            mContentResolver.update(ChatProvider.CONTENT_MSG_URI, values, "_id = ?", new String[]{String.valueOf(id)});
        else
            db.update("T_IM_MESSAGE", values, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Finds rows by their current MSGID and writes the new id and state. SENDTIME is overwritten
     * only when a non-blank time is supplied, so an empty time keeps the stored one.
     */
    public void upDateMessageByIndex(String newMsgId, String msgTime,
                                     int status, String oldMsgId) {
        ContentValues values = new ContentValues();
        values.put("MSGID", newMsgId);
        if (StringUtils.hasText(msgTime))
            values.put("SENDTIME", msgTime);
        values.put("DELIVERYSTATE", status);
        mContentResolver.update(ChatProvider.CONTENT_MSG_URI, values, "MSGID = ?", new String[]{oldMsgId});
    }

    /**
     * Sets CONTINUOUSFLAG on rows with the given id; the parameter is the id to match, not a
     * replacement. The lower-case column name still matches MSGID because SQLite column names are
     * case-insensitive.
     */
    private void upDateMessageForFlag(String newMsgId, int flag) {
        ContentValues values = new ContentValues();
        values.put("CONTINUOUSFLAG", flag);
        db.update("T_IM_MESSAGE", values, "msgId = ?", new String[]{newMsgId});
    }

    /**
     * Returns the local _id of the last row with this MSGID, or -1 when none exists.
     */
    public long getIdByMsgId(String chatMessageMessageId) {
        long id = -1;
        String sql = "select _id from T_IM_MESSAGE";
        Cursor cursor = db.rawQuery(sql + " where MSGID = ?", new String[]{chatMessageMessageId});
        while (cursor.moveToNext()) {
            id = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        if (!cursor.isClosed())
            cursor.close();
        return id;
    }

    /**
     * The inner join with T_IM_CONVERSATION supplies CHATTERID, CONVERSATIONTYPE and CHATTERAGENT,
     * which cursorToMessgae requires. A message whose conversation row is missing is not found,
     * and null is returned.
     */
    public ChatMessage getMsgById(long chatMessageId) {
        ChatMessage message = null;
        String selSql = "SELECT M.* , C.CHATTERID , C.CONVERSATIONTYPE , C.CHATTERAGENT from T_IM_MESSAGE M , T_IM_CONVERSATION C";
        String conJoin = " WHERE M._id = ? AND M.CONVERSATIONID = C._id";
        selSql = selSql + conJoin;
        Cursor cursor = db.rawQuery(selSql, new String[]{String.valueOf(chatMessageId)});
        while (cursor.moveToNext()) {
            message = cursorToMessgae(cursor);
        }
        cursor.close();
        return message;
    }

    /**
     * Same join addressed by MSGID; when the id occurs more than once, the last match wins.
     */
    public ChatMessage getMsgByMsgId(String msgId) {
        String selSql = "SELECT M.* , C.CHATTERID , C.CONVERSATIONTYPE , C.CHATTERAGENT from T_IM_MESSAGE M , T_IM_CONVERSATION C";
        String conJoin = " WHERE MSGID = ? AND M.CONVERSATIONID = C._id";
        selSql = selSql + conJoin;
        ChatMessage message = null;
        Cursor cursor = db.rawQuery(selSql, new String[]{msgId});
        try {
            while (cursor.moveToNext()) {
                message = cursorToMessgae(cursor);
            }
        } finally {
            cursor.close();
        }
        return message;
    }

    /**
     * Returns the highest MSGID flagged CONTINUOUSFLAG = 1 in the conversation. MAX over no rows
     * yields NULL, which becomes 0, so callers never receive null.
     */
    public String getMaxFlagMsgId(long conversationId) {
        String sql = "select max(MSGID) from T_IM_MESSAGE where CONTINUOUSFLAG = 1";
        String and = " and CONVERSATIONID = ?";
        sql = sql + and;
        String maxMsgID = null;
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(conversationId)});
        try {
            while (cursor.moveToNext()) {
                maxMsgID = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        if (maxMsgID == null) {
            maxMsgID = "0";
        }
        return maxMsgID;
    }

    /**
     * Loads one page of at most 20 messages. The inner query keeps ids below maxMsgId (or up to
     * and including it when isRefresh is set) and not below the newest flagged id, then takes the
     * 20 latest by SENDTIME. The outer query joins the conversation columns and reorders the page
     * by ascending time. Example: maxMsgId 500, isRefresh false and flag id 420 select rows with
     * MSGID from 420 to below 500, newest 20, returned oldest first.
     */
    public List<ChatMessage> getMsgBeforeSpecialId(long conversationId, String maxMsgId, boolean isRefresh) {
        List<ChatMessage> liMessages = new ArrayList<ChatMessage>();
        String maxFlagId = getMaxFlagMsgId(conversationId);
        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(conversationId));
        String where = " where CONVERSATIONID = ?";
        String greater = "";
        String less = "";
        // A null maxMsgId drops the upper bound, so the page ends at the newest stored message.
        if (maxMsgId != null) {
            if (isRefresh) {
                greater = " and MSGID <= ?";
            } else {
                greater = " and MSGID < ?";
            }
            args.add(maxMsgId);
        }
        // getMaxFlagMsgId never returns null, so this lower bound is always added; with no flagged
        // message it is 0.
        if (maxFlagId != null) {
            less = " and MSGID >= ?";
            args.add(maxFlagId);
        }
        String selSql1 = "select * from T_IM_MESSAGE";
        String contition = "";
        String order = " order by SENDTIME DESC";
        String limit = " limit 0,20";
        contition = selSql1 + where + greater + less + order + limit;
        selSql1 = "select M.* , C.CHATTERID , C.CONVERSATIONTYPE , C.CHATTERAGENT from  (" + contition + ") M , T_IM_CONVERSATION C";
        selSql1 = selSql1 + " where M.CONVERSATIONID = C._id" + " order by SENDTIME ASC";
        // Arguments bind in the order the clauses were appended: conversation id, then maxMsgId if
        // present, then the flag id.
        Cursor cursor = db.rawQuery(selSql1, args.toArray(new String[args.size()]));
        try {
            while (cursor.moveToNext()) {
                ChatMessage message = cursorToMessgae(cursor);
                liMessages.add(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return liMessages;
    }

    /**
     * Maps one joined message row. Besides the message columns, the cursor must include CHATTERID,
     * CONVERSATIONTYPE and CHATTERAGENT from T_IM_CONVERSATION. Unread is true for any ISREAD
     * other than 1, and the conversation id is read as an int.
     */
    private ChatMessage cursorToMessgae(Cursor cursor) {
        ChatMessage message = new ChatMessage();
        message.setMsgId(cursor.getString(cursor.getColumnIndex("MSGID")));
        message.setConversationId(cursor.getInt(cursor.getColumnIndex("CONVERSATIONID")));
        message.setDirect(cursor.getInt(cursor.getColumnIndex("SENDTYPE")));
        message.setSender(cursor.getString(cursor.getColumnIndex("SENDERID")));
        message.setSenderName(cursor.getString(cursor.getColumnIndex("SENDERNAME")));
        message.setContent(cursor.getString(cursor.getColumnIndex("CONTENT")));
        message.setMsgTime(cursor.getString(cursor.getColumnIndex("SENDTIME")));
        message.setContentType(cursor.getString(cursor.getColumnIndex("CONTENTTYPE")));
        message.setRemark(cursor.getString(cursor.getColumnIndex("REMARK")));
        message.setFlag(cursor.getInt(cursor.getColumnIndex("CONTINUOUSFLAG")));
        message.setStatus(cursor.getInt(cursor.getColumnIndex("DELIVERYSTATE")));
        message.set_id(cursor.getLong(cursor.getColumnIndex("_id")));
        message.setUnread(cursor.getInt(cursor.getColumnIndex("ISREAD")) == 1 ? false : true);
        message.setChatType(cursor.getInt(cursor.getColumnIndex("CONVERSATIONTYPE")));
        message.setCommid(cursor.getString(cursor.getColumnIndex("CHATTERID")));
        message.setChatAgnet(cursor.getString(cursor.getColumnIndex("CHATTERAGENT")));
        return message;
    }

    //获取本地的消息记录个数
    public int getLocalMsgCount(long conversationId) {
        // Counts messages through the provider using a count(*) projection, returning the single
        // aggregate value or 0 when the cursor has no row.
        int count = 0;
        String selection = " CONVERSATIONID = ?";
        Cursor cursor = mContentResolver.query(
                ChatProvider.CONTENT_MSG_URI,
                new String[]{"count(*)"}, selection,
                new String[]{String.valueOf(conversationId)}, null);
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Fetches the message with the highest delivered MSGID. findMaxMsgId returns 0 rather than
     * null when nothing is delivered, so the lookup still runs and yields null when no row has
     * that id.
     */
    public ChatMessage getMaxMsg(long conversationId) {
        String maxMsgId = findMaxMsgId(conversationId);
        ChatMessage message = null;
        if (maxMsgId != null) {
            String sql = "SELECT M.* , C.CHATTERID , C.CONVERSATIONTYPE , C.CHATTERAGENT from T_IM_MESSAGE M , T_IM_CONVERSATION C";
            sql = sql + " where MSGID = ? AND C._id =  M.CONVERSATIONID ";
            Cursor cursor = db.rawQuery(sql, new String[]{maxMsgId});
            try {
                while (cursor.moveToNext()) {
                    message = cursorToMessgae(cursor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return message;
    }

    /**
     * Only rows with DELIVERYSTATE = 1 count; 0 is returned when there are none.
     */
    public String findMaxMsgId(long conversationId) {
        String sql = "select MAX(MSGID) from T_IM_MESSAGE";
        sql = sql + " where CONVERSATIONID = ? and DELIVERYSTATE = 1 ";
        String maxMsgId = null;
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(conversationId)});
        while (cursor.moveToNext()) {
            maxMsgId = cursor.getString(0);
        }
        if (maxMsgId == null) {
            maxMsgId = "0";
        }
        cursor.close();
        return maxMsgId;
    }

    /**
     * Like findMaxMsgId, but when the newest flagged id has text, only ids below it count. The
     * result is the latest delivered message older than the flag boundary, or 0 when there is
     * none.
     */
    public String findMaxMsgIdBeforeMaxFlag(long conversationId) {
        String maxFlagId = getMaxFlagMsgId(conversationId);
        String sql = "select MAX(MSGID) from T_IM_MESSAGE";
        sql = sql + " where CONVERSATIONID = ? and DELIVERYSTATE = 1 ";
        String[] args = new String[]{String.valueOf(conversationId)};
        if (StringUtils.hasText(maxFlagId)) {
            sql = sql + " and MSGID < ?";
            args = new String[]{String.valueOf(conversationId), maxFlagId};
        }
        String maxMsgId = null;
        Cursor cursor = db.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            maxMsgId = cursor.getString(0);
        }
        cursor.close();
        if (maxMsgId == null) {
            maxMsgId = "0";
        }
        return maxMsgId;
    }

    /**
     * Returns every FILE message across all conversations, joined for the columns cursorToMessgae
     * reads. An error ends the scan, and the messages read so far are returned.
     */
    public List<ChatMessage> getFileMsgList() {
        String selSql = "SELECT M.* , C.CHATTERID , C.CONVERSATIONTYPE , C.CHATTERAGENT from T_IM_MESSAGE M , T_IM_CONVERSATION C";
        selSql = selSql + " where M.CONTENTTYPE = ? and C._id =  M.CONVERSATIONID";
        List<ChatMessage> liMessages = new ArrayList<ChatMessage>();
        Cursor cursor = db.rawQuery(selSql, new String[]{ChatMessage.ContentType.FILE});
        try {
            while (cursor.moveToNext()) {
                ChatMessage message = cursorToMessgae(cursor);
                liMessages.add(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return liMessages;
    }

    /**
     * Imports one history message keyed by MSGID. A stored copy keeps its row and is unflagged
     * only when it is flagged and the incoming copy is not. A new message is inserted as read with
     * SUCCESS status. Either way the local row id is returned, or -1 if the direct insert fails.
     */
    public long insertHistroyMsg(ChatMessage msg) {
        ChatMessage dbMsg = getMsgByMsgId(msg.getMsgId());
        long rowId = -1;
        if (dbMsg != null) {
            rowId = dbMsg.get_id();
            if (dbMsg.isFlag() && !msg.isFlag()) {
                dbMsg.setFlag(0);
                upDateMessageForFlag(dbMsg.getMsgId(), dbMsg.getFlag());
            }
        } else {
            rowId = insertMessageButNotRefresh(msg, ChatMessage.Status.SUCCESS.getDes());
        }
        return rowId;
    }

    /**
     * Direct delete of message rows matched on the COMMID and CONVERSATIONTYPE columns; the type
     * is bound as text.
     */
    public void clearMsgsByChatter(String chatterId, int type) {
        db.delete("T_IM_MESSAGE", "COMMID = ? and CONVERSATIONTYPE = ? ", new String[]{chatterId, type + ""});
    }

    /**
     * Upserts a group row by GROUPID through ChatProvider; dataExist decides between update and
     * insert.
     */
    public void insertClubToTable(ChatClub club) {
        ContentValues values = new ContentValues();
        values.put("GROUPID", club.getClubId());
        values.put("GROUPNAME", club.getClubName());
        values.put("GROUPTYPE", club.getClubType());
        values.put("ANNONCEMENT", club.getClubNote());
        values.put("CREATOR", club.getRootUid());
        values.put("AVATAR", club.getIcon());
        if (dataExist(ChatProvider.CONTENT_CLUB_URI, "GROUPID", club.getClubId())) {
            mContentResolver.update(ChatProvider.CONTENT_CLUB_URI, values, "GROUPID = ? ", new String[]{club.getClubId()});
        } else {
            mContentResolver.insert(ChatProvider.CONTENT_CLUB_URI, values);
        }
    }

    /**
     * Same upsert, but only the existence check goes through the provider; the write itself goes
     * straight to T_IM_GROUP.
     */
    public void insertClubToTableWithoutNotify(ChatClub club) {
        ContentValues values = new ContentValues();
        values.put("GROUPID", club.getClubId());
        values.put("GROUPNAME", club.getClubName());
        values.put("GROUPTYPE", club.getClubType());
        values.put("ANNONCEMENT", club.getClubNote());
        values.put("CREATOR", club.getRootUid());
        values.put("AVATAR", club.getIcon());
        if (dataExist(ChatProvider.CONTENT_CLUB_URI, "GROUPID", club.getClubId())) {
            db.update("T_IM_GROUP", values, "GROUPID = ? ", new String[]{club.getClubId()});
        } else {
            db.insert("T_IM_GROUP", null, values);
        }
    }

    /**
     * Empties the group table through the provider, with no selection.
     */
    public void delectAllClub() {
        mContentResolver.delete(
                ChatProvider.CONTENT_CLUB_URI, null,
                null);
    }

    /**
     * Empties T_IM_GROUP directly, bypassing the provider.
     */
    public void delectAllClubWithoutNotify() {
        db.delete("T_IM_GROUP", null, null);
    }

    /**
     * Removes the group row directly and disables its group-chat conversation so it leaves
     * getAllConversations; the stored messages stay. A group without a conversation leaves nothing
     * to disable.
     */
    public void deleteClubById(String clubId) {
        db.delete("T_IM_GROUP", "GROUPID = ? ", new String[]{clubId});
        long id = findConversationId(clubId, ChatMessage.ChatType.GroupChat.getDes(), null);
        setConversationEnabled(id, false);
    }

    public List<String> getClubGroupId() {
        // Collects every GROUPID in the order the provider returns them, keeping duplicates.
        Cursor cursor = mContentResolver.query(ChatProvider.CONTENT_CLUB_URI,
                new String[]{"GROUPID"}, null, null, null);
        List<String> idList = new ArrayList<String>();
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                idList.add(id);
            }
        } finally {
            cursor.close();
        }

        return idList;
    }

    /**
     * True when the provider returns at least one row whose named column equals the value. The
     * column name is concatenated into the selection, so it must be a column of the table behind
     * the uri.
     */
    public boolean dataExist(Uri uri, String columnId, String columnIdValue) {
        Cursor c = mContentResolver.query(uri, null, columnId
                + "= ? ", new String[]{columnIdValue}, null);
        try {
            if (c.moveToNext()) {
                return true;
            } else {
                return false;
            }
        } finally {
            c.close();
        }
    }

    public List<ChatClub> getClubGroups() {
        // Returns groups with GROUPTYPE 1; getClubTeams below maps rows the same way for GROUPTYPE
        // 2.
        List<ChatClub> clubGroups = new ArrayList<ChatClub>();
        Cursor cursor = mContentResolver.query(ChatProvider.CONTENT_CLUB_URI,
                null, "GROUPTYPE=?", new String[]{1 + ""}, null);
        while (cursor.moveToNext()) {
            ChatClub club = new ChatClub();
            club.setClubId(cursor.getString(cursor.getColumnIndex("GROUPID")));
            club.setClubName(cursor.getString(cursor
                    .getColumnIndex("GROUPNAME")));
            club.setClubType(cursor.getInt(cursor.getColumnIndex("GROUPTYPE")));
            club.setClubNote(cursor.getString(cursor
                    .getColumnIndex("ANNONCEMENT")));
            club.setRootUid(cursor
                    .getString(cursor.getColumnIndex("CREATOR")));
            club.setIcon(cursor.getString(cursor
                    .getColumnIndex("AVATAR")));
            clubGroups.add(club);
        }
        cursor.close();
        return clubGroups;
    }

    public List<ChatClub> getClubTeams() {
        // GROUPTYPE 2 rows, mapped field for field as in getClubGroups.
        List<ChatClub> clubTeams = new ArrayList<ChatClub>();
        Cursor cursor = mContentResolver.query(ChatProvider.CONTENT_CLUB_URI,
                null, "GROUPTYPE=?", new String[]{2 + ""}, null);
        while (cursor.moveToNext()) {
            ChatClub club = new ChatClub();
            club.setClubId(cursor.getString(cursor.getColumnIndex("GROUPID")));
            club.setClubName(cursor.getString(cursor
                    .getColumnIndex("GROUPNAME")));
            club.setClubType(cursor.getInt(cursor.getColumnIndex("GROUPTYPE")));
            club.setClubNote(cursor.getString(cursor
                    .getColumnIndex("ANNONCEMENT")));
            club.setRootUid(cursor
                    .getString(cursor.getColumnIndex("CREATOR")));
            club.setIcon(cursor.getString(cursor
                    .getColumnIndex("AVATAR")));
            clubTeams.add(club);
        }
        cursor.close();
        return clubTeams;
    }

    public ChatClub getClubByID(String clubID) {
        // The last matching row wins; null comes back when the id is unknown.
        Cursor cursor = mContentResolver.query(ChatProvider.CONTENT_CLUB_URI,
                null, "GROUPID=?", new String[]{clubID}, null);
        ChatClub club = null;
        while (cursor.moveToNext()) {
            club = new ChatClub();
            club.setClubId(cursor.getString(cursor.getColumnIndex("GROUPID")));
            club.setClubName(cursor.getString(cursor
                    .getColumnIndex("GROUPNAME")));
            club.setClubType(cursor.getInt(cursor.getColumnIndex("GROUPTYPE")));
            club.setClubNote(cursor.getString(cursor
                    .getColumnIndex("ANNONCEMENT")));
            club.setRootUid(cursor
                    .getString(cursor.getColumnIndex("CREATOR")));
            club.setIcon(cursor.getString(cursor
                    .getColumnIndex("AVATAR")));
        }
        cursor.close();
        return club;
    }

    public String getClubNameByClubId(String clubId) {
        // Falls back to the id itself when the id is blank, when no group has it, or when the
        // stored name is null, so the result is null only for a null id.
        String clubName = null;
        if (StringUtils.hasText(clubId)) {
            Cursor cursor = mContentResolver.query(ChatProvider.CONTENT_CLUB_URI,
                    null, "GROUPID=?", new String[]{clubId}, null);
            try {
                while (cursor.moveToNext()) {
                    clubName = cursor.getString(cursor
                            .getColumnIndex("GROUPNAME"));
                }
            } finally {
                cursor.close();
            }
        }
        if (clubName == null)
            clubName = clubId;
        return clubName;
    }

    /**
     * Upserts by UID: an existing row is updated, otherwise a new row is inserted. enableNotify
     * chooses between the provider and a direct write for whichever branch runs.
     */
    public void checkIMUserInfoConfilct(ChatUserInfo info, boolean enableNotify) {
        ChatUserInfo userInfo = getIMUserInfoByUid(info.getUid());
        if (userInfo != null) {
            updateIMUserInfo(info, enableNotify);
        } else {
            insertIMUserInfos(info, enableNotify);
        }
    }

    /**
     * 增加联系人
     */
    public void insertIMUserInfos(ChatUserInfo info, boolean enableNotify) {
        // This path writes UID and ISME, which updateIMUserInfo never rewrites.
        ContentValues values = new ContentValues();
        values.put("UID", info.getUid());
        values.put("SIGNATURE", info.getPersonSign());
        values.put("SS", info.getClientStatus());
        values.put("MS", info.getMobileStatus());
        values.put("AVATAR", info.getAvatarStr());
        values.put("ISME", info.getIsMe());
        values.put("NAME", info.getName());
        if (enableNotify)
            mContentResolver.insert(ChatProvider.CONTENT_USERINFO_URI,
                    values);
        else
            db.insert("T_IM_USER", null, values);
    }

    /**
     * 根据UID取得联系人信息
     */
    public ChatUserInfo getIMUserInfoByUid(String uid) {
        // A null or blank uid becomes an empty string, so a null is never bound as a selection
        // argument. The loop keeps the last matching row, and an error is printed, leaving either
        // null or the last row read.
        uid = !StringUtils.hasText(uid) ? "" : uid;
        String selSql = "select * from T_IM_USER";
        Cursor cursor = db.rawQuery(selSql + " where UID= ? ", new String[]{uid});
        ChatUserInfo info = null;
        try {
            while (cursor.moveToNext()) {
                info = new ChatUserInfo();
                info.setUid(cursor.getString(cursor
                        .getColumnIndex("UID")));
                info.setPersonSign(cursor.getString(cursor
                        .getColumnIndex("SIGNATURE")));
                info.setClientStatus(cursor.getInt(cursor
                        .getColumnIndex("SS")));
                info.setMobileStatus(cursor.getInt(cursor
                        .getColumnIndex("MS")));
                info.setIsMe(cursor.getInt(cursor
                        .getColumnIndex("ISME")));
                info.setAvatarStr(cursor.getString(cursor
                        .getColumnIndex("AVATAR")));
                info.setName(cursor.getString(cursor.getColumnIndex("NAME")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return info;
    }


    /**
     * 更新联系人
     */
    public void updateIMUserInfo(ChatUserInfo info, boolean enableNotify) {
        // Rewrites the profile columns by UID but leaves ISME untouched, so the value set at
        // insert persists.
        String uid = info.getUid();
        ContentValues values = new ContentValues();
        values.put("SIGNATURE", info.getPersonSign());
        values.put("SS", info.getClientStatus());
        values.put("MS", info.getMobileStatus());
        values.put("AVATAR", info.getAvatarStr());
        values.put("NAME", info.getName());
        if (enableNotify)
            mContentResolver
                    .update(ChatProvider.CONTENT_USERINFO_URI, values,
                            "UID = ?", new String[]{uid});
        else
            db.update("T_IM_USER", values, "UID = ?", new String[]{uid});
    }

    public void insertClubFile(ChatFile chatfile) {
        // Plain insert with no duplicate check. The local path goes into REMARK, which getRemark
        // reads back by FILEID.
        ContentValues values = new ContentValues();
        values.put("FILEID", chatfile.getFileId());// id
        values.put("FILENAME", chatfile.getFileName());
        values.put("FILESIZE", chatfile.getFileSize());
        values.put("FILEUID", chatfile.getFileUid());
        values.put("SENDUID", chatfile.getSendUid());
        values.put("REMARK", chatfile.getPath());//地址
        values.put("SENDDATE", chatfile.getSnedDate());
        db.insert("T_IM_FILE", null, values);
    }

    public void insertDiskFile(DiskFile diskefile) {
        // Uses the same table as group files, but FILEID holds the real id and FILEUID the file
        // id, and no sender is stored.
        ContentValues values = new ContentValues();
        values.put("FILEID", diskefile.getRealId());// realid
        values.put("FILENAME", diskefile.getFileName());
        values.put("FILESIZE", diskefile.getFileSize());
        values.put("FILEUID", diskefile.getFileId());// id
        values.put("REMARK", diskefile.getPath());
        values.put("SENDDATE", diskefile.getuTime());
        db.insert("T_IM_FILE", null, values);
    }

    public String getRemark(String fileId) {
        // Returns the first matching REMARK, or an empty string when no row matches or the read
        // throws.
        String remark = "";
        Cursor cursor = db.query("T_IM_FILE",
                new String[]{"REMARK"}, "FILEID = ? ", new String[]{fileId},
                null, null, null);
        try {
            while (cursor.moveToNext()) {
                remark = cursor.getString(0);
                return remark;
            }
        } catch (Exception e) {
            return remark;
        } finally {
            cursor.close();
        }
        return remark;
    }

    public void insertIMFavorite(Favourite favourite) {
        // Direct insert with no duplicate check on MID.
        ContentValues values = new ContentValues();
        values.put("MID", favourite.getmID());
        values.put("MESSAGE", favourite.getMessage());
        values.put("MESSAGETYPE", favourite.getMessgaeType());
        values.put("CTIME", favourite.getcTime());
        values.put("SENDER", favourite.getSender());
        values.put("ENABLED", favourite.getEnabled());
        values.put("STATUS", favourite.getStatus());
        values.put("SENDERTYPE", favourite.getSenderType());
        db.insert("T_IM_FAVORITE", null, values);
    }

    /**
     * 取得所有收藏
     */
    public List<Favourite> getFavourites() {
        // Returns enabled favourites, newest CTIME first. STATUS and ENABLED are not read into the
        // objects, and a read error silently ends the list early.
        List<Favourite> favourites = new ArrayList<Favourite>();
        Cursor cursor = db.query("T_IM_FAVORITE", new String[]{"MESSAGE",
                        "MESSAGETYPE", "MID", "SENDER", "CTIME", "SENDERTYPE"},
                "ENABLED = 1", null, null, null, "CTIME desc");
        try {
            while (cursor.moveToNext()) {
                Favourite favourite = new Favourite();
                favourite.setMessage(cursor.getString(0));
                favourite.setMessgaeType(cursor.getString(1));
                favourite.setmID(cursor.getString(2));
                favourite.setSender(cursor.getString(3));
                favourite.setcTime(cursor.getString(4));
                favourite.setSenderType(cursor.getInt(5));
                favourites.add(favourite);
            }
        } catch (Exception e) {

        } finally {
            cursor.close();
        }
        return favourites;
    }

    public Favourite getFavouriteById(String mID) {
        // Takes only the first row for the MID; an exception yields null rather than a half-filled
        // object.
        Favourite favourite = null;
        Cursor cursor = db.query("T_IM_FAVORITE", new String[]{"MESSAGE",
                        "MESSAGETYPE", "MID", "SENDER", "CTIME", "SENDERTYPE",
                        "ENABLED"}, "MID = ?", new String[]{mID}, null, null,
                "MID desc");
        try {
            while (cursor.moveToNext()) {
                favourite = new Favourite();
                favourite.setMessage(cursor.getString(0));
                favourite.setMessgaeType(cursor.getString(1));
                favourite.setmID(cursor.getString(2));
                favourite.setSender(cursor.getString(3));
                favourite.setcTime(cursor.getString(4));
                favourite.setSenderType(cursor.getInt(5));
                favourite.setEnabled(cursor.getInt(6));
                break;
            }
        } catch (Exception e) {
            return null;
        } finally {
            cursor.close();
        }
        return favourite;
    }

    /**
     * Maps every MID, enabled or not, to its ENABLED value; a duplicate MID keeps the later row.
     */
    public Map<String, Integer> getFavouriteEnable() {
        Cursor cursor = db.query("T_IM_FAVORITE", new String[]{"MID",
                        "ENABLED"}, null, null, null, null,
                null);
        Map<String, Integer> enabledMap = new HashMap<String, Integer>();
        try {
            while (cursor.moveToNext()) {
                enabledMap.put(cursor.getString(0), cursor.getInt(1));
            }
        } catch (Exception e) {

        } finally {
            cursor.close();
        }
        return enabledMap;
    }

    public List<Favourite> getUnsyncFavourite() {
        // Selects rows with STATUS 0, enabled or not, including those just disabled by
        // unEnableFavourite.
        List<Favourite> favourites = new ArrayList<Favourite>();
        Cursor cursor = db.query("T_IM_FAVORITE", new String[]{"MESSAGE",
                        "MESSAGETYPE", "MID", "SENDER", "CTIME", "SENDERTYPE",
                        "ENABLED"}, "STATUS = 0", null, null, null,
                null);
        try {
            while (cursor.moveToNext()) {
                Favourite favourite = new Favourite();
                favourite.setMessage(cursor.getString(0));
                favourite.setMessgaeType(cursor.getString(1));
                favourite.setmID(cursor.getString(2));
                favourite.setSender(cursor.getString(3));
                favourite.setcTime(cursor.getString(4));
                favourite.setSenderType(cursor.getInt(5));
                favourite.setEnabled(cursor.getInt(6));
                favourites.add(favourite);
            }
        } catch (Exception e) {

        } finally {
            cursor.close();
        }
        return favourites;
    }

    public void unEnableFavourite(String mID) {
        // Soft delete: ENABLED 0 hides the row from getFavourites, and STATUS 0 puts it back in
        // getUnsyncFavourite's result.
        ContentValues ctVls = new ContentValues();
        ctVls.put("ENABLED", 0);
        ctVls.put("STATUS", 0);
        db.update("T_IM_FAVORITE", ctVls, "MID = ? ",
                new String[]{mID});
    }

    public Employee getEmployeeByUid(String uid) {
        // Joins organisation, employee, position and unit, keeping only enabled and visible
        // records and excluding one fixed unit id. It groups by employee and unit so GROUP_CONCAT
        // folds all position names into PONAME, while UCNAME carries the unit's name. Only the
        // first grouped row is returned, or null when nothing matches.
        String query = "SELECT e.UID, e.DPID, e.CNAME, e.MOBILE, e.EMAIL, e.SHORTPHONE, e.OFFICEADDRESS,e.FNAME ," +
                "u.SNAME,e.TELEPHONE,e.HOMEPHONE,e.TNAME,u.CNAME UCNAME, GROUP_CONCAT(p.POSITION_NAME) PONAME FROM B_ORGANIZATIONAL o " +
                "INNER JOIN B_EMPLOYEE e on o.UID = e.UID INNER JOIN B_POSITION p on o.POSITION_ID = p.POSITION_ID INNER JOIN B_UNIT u on o.DPID = u.DPID " +
                "WHERE 1 = 1 AND o.STATUS = '1' AND o.ENABLED = 1 AND e.VISIBLE = '1' AND e.ENABLED = 1 AND p.ENABLED = 1 AND u.DPID <> '9901' AND u.ENABLED = 1 " +
                "AND e.UID = ?  GROUP BY e.UID, e.DPID, e.CNAME, e.MOBILE, e.EMAIL, e.SHORTPHONE, e.OFFICEADDRESS, u.CNAME";
        Cursor cursor = db.rawQuery(query, new String[]{uid});
        List<Employee> result = employeeToList(cursor);
        cursor.close();
        if (result != null && result.size() > 0) {
            return result.get(0);
        } else
            return null;
    }

    /**
     * Maps PONAME to tName and the unit name UCNAME to pName. The cursor is left open, so the
     * caller must close it.
     */
    private List<Employee> employeeToList(Cursor c) {
        List<Employee> result = new ArrayList<Employee>();
        while (c.moveToNext()) {
            Employee employee = new Employee();
            employee.setName(c.getString(c.getColumnIndex("CNAME")));
            employee.setpName(c.getString(c.getColumnIndex("UCNAME")));
            employee.setShortPhone(c.getString(c.getColumnIndex("SHORTPHONE")));
            employee.setMobile(c.getString(c.getColumnIndex("MOBILE")));
            employee.setEmail(c.getString(c.getColumnIndex("EMAIL")));
            employee.settName(c.getString(c.getColumnIndex("PONAME")));
            employee.setfName(c.getString(c.getColumnIndex("FNAME")));
            employee.setsName(c.getString(c.getColumnIndex("SNAME")));
            employee.setShortPhone(c.getString(c.getColumnIndex("SHORTPHONE")));
            employee.setOfficeAddress(c.getString(c.getColumnIndex("OFFICEADDRESS")));
            employee.setUid(c.getString(c.getColumnIndex("UID")));
            employee.setHomePhone(c.getString(c.getColumnIndex("HOMEPHONE")));
            employee.setTelePhone(c.getString(c.getColumnIndex("TELEPHONE")));
            employee.setDpID(c.getString(c.getColumnIndex("DPID")));
            result.add(employee);
        }
        return result;
    }


    /**
     * 取得好友动态
     */
    public List<FriendEvent> getFriendEvent() {
        // Returns all events, newest CDATE first. The ID written by insertFriendEvent is not read
        // back.
        String[] columns = new String[]{"USERID", "NAME", "ICON", "CDATE",
                "STATE", "INFO", "OPERID"};
        Cursor cursor = db.query("T_CONTACTFRIENDEVENT", columns,
                null, null, null, null, "CDATE desc");
        List<FriendEvent> events = new ArrayList<FriendEvent>();
        try {
            while (cursor.moveToNext()) {
                FriendEvent event = new FriendEvent();
                event.uid = cursor.getString(0);
                event.name = cursor.getString(1);
                event.icon = cursor.getString(2);
                event.cDate = cursor.getString(3);
                event.state = cursor.getString(4);
                event.info = cursor.getString(5);
                event.operId = cursor.getString(6);
                events.add(event);
            }
        } finally {
            cursor.close();
        }
        return events;
    }


    /**
     * 插入好友动态记录
     */
    public void insertFriendEvent(FriendEvent event) {
        // Direct insert with no duplicate check on ID.
        ContentValues values = new ContentValues();
        values.put("ID", event.id);
        values.put("USERID", event.uid);
        values.put("NAME", event.name);
        values.put("ICON", event.icon);
        values.put("CDATE", event.cDate);
        values.put("STATE", event.state);
        values.put("INFO", event.info);
        values.put("OPERID", event.operId);
        db.insert("T_CONTACTFRIENDEVENT", null, values);
    }

    public void clearFriendEvent() {
        // Empties the friend event table directly.
        db.delete("T_CONTACTFRIENDEVENT", null, null);
    }

    public void insertOrUpdateFriend(Employee employee, boolean isFromIM) {
        // Writes a friend record with the full and initial pinyin forms of the name in FNAME and
        // SNAME. IM-sourced employees add icon, show flag, date and company fields;
        // directory-sourced ones add short phone, telephone and office address instead.
        String name = employee.getName();
        ContentValues values = new ContentValues();
        values.put("FRIENDUID", employee.getUid());
        values.put("FRIENDNAME", name);
        values.put("FRIENDDEPTID", employee.getDpID());
        values.put("FRIENDDEPTNAME", employee.getDpName());
        values.put("POSIZTION", employee.gettName());
        values.put("EMAIL", employee.getEmail());
        values.put("MOBILE", employee.getMobile());
        if (isFromIM) {
            values.put("ICON", employee.getIcon());
            values.put("SHOW", employee.getShow());
            values.put("CDATE", employee.getcDate());
            values.put("COMPANYID", employee.getCompanyId());
            values.put("COMPANYNAME", employee.getCompanyName());
        } else {
            values.put("SHORTPHONE", employee.getShortPhone());
            values.put("TELEPHONE", employee.getTelePhone());
            values.put("OFFICEADDRESS", employee.getOfficeAddress());
        }
        values.put("FNAME", HanyuPinyinHelper.getInstance().getStringPinYin(name));
        values.put("SNAME", HanyuPinyinHelper.getInstance().getShortStringPinYin(name));
        int relation;
        if (employee.isFriend)
            relation = 1;
        else
            relation = 0;
        // A non-friend first has its friend row and recent contact removed and its one-to-one
        // conversation disabled. If the friend lookup then finds no row, a row with RELATION 0 is
        // inserted; an existing row is updated only when RELATION is 1.
        if (relation == 0)
            deleteFriendAndReference(employee.getUid());
        values.put("RELATION", relation);
        if (mQueryContact.getFriendByUid(employee.getUid()) == null) {
            db.insert("T_CONTACTFRIEND", null, values);
        } else {
            if (relation == 1)
                db.update("T_CONTACTFRIEND", values, "FRIENDUID = ? ", new String[]{employee.getUid()});
        }
    }

    public void deleteFriendAndReference(String uid) {
        // Removes the friend and recent-contact entries and disables the one-to-one conversation,
        // keeping its messages. A uid with no conversation leaves nothing to disable.
        mQueryContact.deleteFriend(uid);
        mQueryContact.deleteRencentContactById(uid);
        long id = findConversationId(uid, ChatMessage.ChatType.Chat.getDes(), null);
        setConversationEnabled(id, false);
    }

    public void deleteFriend(String uid) {
        mQueryContact.deleteFriend(uid);
    }

    /******************************************* 服务号相关 ************************/

    public static final String[] ServiceNumberColumns = new String[]{
            "_id", //0
            "ID", //1
            "NAME", //2
            "NAME_QP", //3
            "NAME_JP", // 4
            "LOGO", // 5
            "KEY", //6
            "ACCESS_MODE", //7
            "RECEIVE_URL", // 8
            "BELONGORG", // 9
            "TELEPHONE", // 10
            "DESCRIPTION", //11
            "ORDER_NUM", // 12
            "VISIBLE", // 13
            "ISADMIN"// 14
    };

    /**
     * Projection for menu queries. cursorToMenu reads columns by name, so the index comments are
     * informational only, and ORDER_NUM and ENABLED are fetched but not mapped.
     */
    public static final String[] ServiceNumberMenuColumns = new String[]{
            "_id", //0
            "MENU_ID", //1
            "PARENT_MENU_ID", //2
            "SERVICE_ID", //3
            "MENU_NAME", //4
            "MENU_TYPE", //5
            "MENU_VALUE", //6
            "MENU_LEVEL", //7
            "ORDER_NUM", //8
            "ENABLED", //9
            "USE_SCOPE" //10
    };


    /**
     * Returns visible service numbers ordered by ORDER_NUM. ORDER_NUM, VISIBLE and the
     * subscription flag are not copied into the objects.
     */
    public List<ServiceNumber> getServiceNumbers() {
        //查询所有可见服务号
        Cursor cursor = db.query("T_SERVICE_NUMBER", ServiceNumberColumns, "VISIBLE = ? ", new String[]{"1"}, null, null, "ORDER_NUM");
        List<ServiceNumber> list = new ArrayList<ServiceNumber>();
        while (cursor.moveToNext()) {
            ServiceNumber number = new ServiceNumber();
            number.accessMode = cursor.getInt(cursor.getColumnIndex("ACCESS_MODE"));
            number.id = cursor.getString(cursor.getColumnIndex("ID"));
            number.name = cursor.getString(cursor.getColumnIndex("NAME"));
            number.belongOrg = cursor.getString(cursor.getColumnIndex("BELONGORG"));
            number.description = cursor.getString(cursor.getColumnIndex("DESCRIPTION"));
            number.key = cursor.getString(cursor.getColumnIndex("KEY"));
            number.logo = cursor.getString(cursor.getColumnIndex("LOGO"));
            number.receiveUrl = cursor.getString(cursor.getColumnIndex("RECEIVE_URL"));
            number.telephone = cursor.getString(cursor.getColumnIndex("TELEPHONE"));
            number.isAdmin = cursor.getInt(cursor.getColumnIndex("ISADMIN"));
            number.jpName = cursor.getString(cursor.getColumnIndex("NAME_JP"));
            number.qpName = cursor.getString(cursor.getColumnIndex("NAME_QP"));
            list.add(number);
        }

        if (!cursor.isClosed())
            cursor.close();

        return list;
    }

    /**
     * Same query narrowed by ISADMIN. Every result is marked subcribed = 1, unlike the unfiltered
     * overload.
     */
    public List<ServiceNumber> getServiceNumbers(boolean isAdmin) {
        String isAdminStr = "0";
        if (isAdmin) isAdminStr = "1";
        //查询可见且ISADMIN匹配的服务号
        Cursor cursor = db.query("T_SERVICE_NUMBER", ServiceNumberColumns, "VISIBLE = ? AND ISADMIN = ? ", new String[]{"1", isAdminStr}, null, null, "ORDER_NUM");
        List<ServiceNumber> list = new ArrayList<ServiceNumber>();
        while (cursor.moveToNext()) {
            ServiceNumber number = new ServiceNumber();
            number.subcribed = 1;
            number.accessMode = cursor.getInt(cursor.getColumnIndex("ACCESS_MODE"));
            number.id = cursor.getString(cursor.getColumnIndex("ID"));
            number.name = cursor.getString(cursor.getColumnIndex("NAME"));
            number.belongOrg = cursor.getString(cursor.getColumnIndex("BELONGORG"));
            number.description = cursor.getString(cursor.getColumnIndex("DESCRIPTION"));
            number.key = cursor.getString(cursor.getColumnIndex("KEY"));
            number.logo = cursor.getString(cursor.getColumnIndex("LOGO"));
            number.receiveUrl = cursor.getString(cursor.getColumnIndex("RECEIVE_URL"));
            number.telephone = cursor.getString(cursor.getColumnIndex("TELEPHONE"));
            number.isAdmin = cursor.getInt(cursor.getColumnIndex("ISADMIN"));
            number.jpName = cursor.getString(cursor.getColumnIndex("NAME_JP"));
            number.qpName = cursor.getString(cursor.getColumnIndex("NAME_QP"));
            list.add(number);
        }

        if (!cursor.isClosed())
            cursor.close();

        return list;
    }

    /**
     * Returns the first row for the key in ORDER_NUM order, or null when none exists.
     */
    public ServiceNumber getServiceNumberByKey(String key) {
        Cursor cursor = db.query("T_SERVICE_NUMBER", ServiceNumberColumns, "KEY = ? ", new String[]{key}, null, null, "ORDER_NUM");
        ServiceNumber number = null;
        while (cursor.moveToNext()) {
            number = new ServiceNumber();
            number.accessMode = cursor.getInt(cursor.getColumnIndex("ACCESS_MODE"));
            number.id = cursor.getString(cursor.getColumnIndex("ID"));
            number.name = cursor.getString(cursor.getColumnIndex("NAME"));
            number.belongOrg = cursor.getString(cursor.getColumnIndex("BELONGORG"));
            number.description = cursor.getString(cursor.getColumnIndex("DESCRIPTION"));
            number.key = cursor.getString(cursor.getColumnIndex("KEY"));
            number.logo = cursor.getString(cursor.getColumnIndex("LOGO"));
            number.receiveUrl = cursor.getString(cursor.getColumnIndex("RECEIVE_URL"));
            number.telephone = cursor.getString(cursor.getColumnIndex("TELEPHONE"));
            number.isAdmin = cursor.getInt(cursor.getColumnIndex("ISADMIN"));
            number.jpName = cursor.getString(cursor.getColumnIndex("NAME_JP"));
            number.qpName = cursor.getString(cursor.getColumnIndex("NAME_QP"));
            break;
        }
        if (!cursor.isClosed())
            cursor.close();
        return number;
    }

    /**
     * Builds a two-level menu. Top items have PARENT_MENU_ID 0, and one extra query per top item
     * loads its children by MENU_ID, both levels sorted by ORDER_NUM. Deeper levels are not
     * loaded, and subMenu stays null for an item with no children.
     */
    public List<ServiceNumberMenu> getServiceNUmberMenu(String serviceId) {
        Cursor cursor = db.query("T_SERVICE_NUMBER_MENU", ServiceNumberMenuColumns, "PARENT_MENU_ID = '0' and SERVICE_ID = ? ", new String[]{serviceId}, null, null, "ORDER_NUM");
        List<ServiceNumberMenu> list = new ArrayList<ServiceNumberMenu>();
        while (cursor.moveToNext()) {
            ServiceNumberMenu appMenu = cursorToMenu(cursor);
            list.add(appMenu);
        }
        if (!cursor.isClosed())
            cursor.close();

        for (ServiceNumberMenu appMenu : list) {
            cursor = db.query("T_SERVICE_NUMBER_MENU", ServiceNumberMenuColumns, "PARENT_MENU_ID = ? and SERVICE_ID = ? ", new String[]{appMenu.id, serviceId}, null, null, "ORDER_NUM");
            while (cursor.moveToNext()) {
                ServiceNumberMenu submenu = null;
                if (appMenu.subMenu == null)
                    appMenu.subMenu = new ArrayList<ServiceNumberMenu>();
                submenu = cursorToMenu(cursor);
                appMenu.subMenu.add(submenu);
            }
            if (!cursor.isClosed())
                cursor.close();
        }
        return list;
    }

    /**
     * USE_SCOPE is stored in userScope; ORDER_NUM and ENABLED are not mapped.
     */
    private ServiceNumberMenu cursorToMenu(Cursor cursor) {
        ServiceNumberMenu menu = new ServiceNumberMenu();
        menu.menuValue = cursor.getString(cursor.getColumnIndex("MENU_VALUE"));
        menu.serviceId = cursor.getString(cursor.getColumnIndex("SERVICE_ID"));
        menu.id = cursor.getString(cursor.getColumnIndex("MENU_ID"));
        menu.menuLevel = cursor.getString(cursor.getColumnIndex("MENU_LEVEL"));
        menu.name = cursor.getString(cursor.getColumnIndex("MENU_NAME"));
        menu.menuType = cursor.getString(cursor.getColumnIndex("MENU_TYPE"));
        menu.parentId = cursor.getString(cursor.getColumnIndex("PARENT_MENU_ID"));
        menu.userScope = cursor.getString(cursor.getColumnIndex("USE_SCOPE"));
        return menu;
    }

    public void saveServiceNumber(List<ServiceNumber> serviceNumbers) {
        // Replaces the table's contents using a writable database opened here, which shadows the
        // shared field. The delete commits in its own transaction before the inserts start. If the
        // insert loop throws, its rows roll back and the table is left empty.
        SQLiteDatabase db = AgentDataDbHelper.get(mContext)
                .getWritableDatabase();
        try {
            db.beginTransaction();
            db.delete("T_SERVICE_NUMBER", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        try {
            db.beginTransaction();
            // Each row goes through DbUtils.saveDataToTableByKeyValue keyed on ID, all inside the
            // second transaction.
            for (ServiceNumber serviceNumber : serviceNumbers) {
                ContentValues values = new ContentValues();
                values.put("ID", serviceNumber.id);
                values.put("NAME", serviceNumber.name);
                values.put("NAME_QP", serviceNumber.qpName);
                values.put("NAME_JP", serviceNumber.jpName);
                values.put("LOGO", serviceNumber.logo);
                values.put("KEY", serviceNumber.key);
                values.put("ACCESS_MODE", serviceNumber.accessMode);
                values.put("RECEIVE_URL", serviceNumber.receiveUrl);
                values.put("BELONGORG", serviceNumber.belongOrg);
                values.put("TELEPHONE", serviceNumber.telephone);
                values.put("DESCRIPTION", serviceNumber.description);
                values.put("ORDER_NUM", serviceNumber.orderNum);
                values.put("VISIBLE", serviceNumber.visible);
                values.put("ISADMIN", serviceNumber.isAdmin);
                DbUtils.saveDataToTableByKeyValue(db, "T_SERVICE_NUMBER", "ID",
                        values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    public void saveServiceNumberMenu(List<ServiceNumberMenu> serviceNumberMenus) {
        // Same replace-all scheme for menus: a committed delete first, then a single transaction
        // for all the menu rows.
        SQLiteDatabase db = AgentDataDbHelper.get(mContext)
                .getWritableDatabase();
        try {
            db.beginTransaction();
            db.delete("T_SERVICE_NUMBER_MENU", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        try {
            db.beginTransaction();
            for (ServiceNumberMenu serviceNumberMenu : serviceNumberMenus) {
                ContentValues values = new ContentValues();
                values.put("MENU_ID", serviceNumberMenu.id);
                values.put("PARENT_MENU_ID", serviceNumberMenu.parentId);
                values.put("SERVICE_ID", serviceNumberMenu.serviceId);
                values.put("MENU_NAME", serviceNumberMenu.name);
                values.put("MENU_TYPE", serviceNumberMenu.menuType);
                values.put("MENU_LEVEL", serviceNumberMenu.menuLevel);
                values.put("MENU_VALUE", serviceNumberMenu.menuValue);
                values.put("ORDER_NUM", serviceNumberMenu.orderNum);
                values.put("USE_SCOPE", serviceNumberMenu.userScope);
                values.put("ENABLED", serviceNumberMenu.enabled);

                DbUtils.saveDataToTableByKeyValue(db, "T_SERVICE_NUMBER_MENU", "ID",
                        values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
