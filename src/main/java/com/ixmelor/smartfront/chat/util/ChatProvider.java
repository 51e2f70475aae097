/*
 * Exposes four chat SQLite tables (messages, conversations, groups, users) through a
 * ContentProvider. Each URI is the authority plus a table name, optionally followed by a numeric
 * row id. The static UriMatcher turns each incoming URI into a code, and every operation switches
 * on that code to pick the table, rejecting anything else with IllegalArgumentException. All
 * operations run on the one SQLiteDatabase obtained in onCreate. Queries register their URI for
 * change notification, and insert, update and delete call notifyChange afterwards so observers of
 * those cursors hear of changes.
 */
package com.ixmelor.smartfront.chat.util;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;

public class ChatProvider extends ContentProvider {
	private static final int MESSAGES = 1;

	private static final int MESSAGE_ID = 2;

	private static final int CONVERSATION = 3;
	
	private static final int CONVERSATION_ID = 4;
	
	private static final int CLUB = 5;
	
	private static final int CLUB_ID = 6;
	
	private static final int USERINFO = 7;
	
	private static final int USERINFO_ID = 8;

	public static final String AUTHORITY = "com.ixmelor.smartfront.provider.Chats";
	
	public static final String TABLE_MSG = "T_IM_MESSAGE";
    
	public static final String TABLE_CONVER = "T_IM_CONVERSATION";
	  
	public static final String TABLE_CLUB = "T_IM_GROUP";
	
	public static final String TABLE_USERINFO = "T_IM_USER";

	public static final Uri CONTENT_MSG_URI = Uri
			.parse("content://" + AUTHORITY + "/" + TABLE_MSG);
	
	public static final Uri CONTENT_CONV_URI = Uri
			.parse("content://" + AUTHORITY + "/" + TABLE_CONVER);
	
	public static final Uri CONTENT_CLUB_URI = Uri
			.parse("content://" + AUTHORITY + "/" + TABLE_CLUB);
	
	public static final Uri CONTENT_USERINFO_URI = Uri
			.parse("content://" + AUTHORITY + "/" + TABLE_USERINFO);
    
	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(AUTHORITY, TABLE_MSG, MESSAGES); 
		URI_MATCHER.addURI(AUTHORITY, TABLE_MSG + "/#", MESSAGE_ID);
		URI_MATCHER.addURI(AUTHORITY, TABLE_CONVER, CONVERSATION); 
		URI_MATCHER.addURI(AUTHORITY, TABLE_CONVER + "/#", CONVERSATION_ID);
		URI_MATCHER.addURI(AUTHORITY, TABLE_CLUB, CLUB); 
		URI_MATCHER.addURI(AUTHORITY, TABLE_CLUB + "/#", CLUB_ID);
		URI_MATCHER.addURI(AUTHORITY, TABLE_USERINFO, USERINFO); 
		URI_MATCHER.addURI(AUTHORITY, TABLE_USERINFO + "/#", USERINFO_ID);
	}

	/**
	 * Set in onCreate together with db below; query, insert, update and delete all use db and
	 * assume onCreate has run.
	 */
	private ChatDBHelper dbHelper;
	SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		dbHelper = ChatDBHelper.getInstant(this.getContext());
		db = dbHelper.getDb();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// setTables builds the FROM clause and appendWhere adds a fixed row filter, which
		// SQLiteQueryBuilder ANDs with the caller's selection.
		SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
		switch (URI_MATCHER.match(uri)) {
		case MESSAGES:
			qBuilder.setTables(TABLE_MSG);
			break;
		case MESSAGE_ID:
			qBuilder.setTables(TABLE_MSG);
			// The id is the second path segment: for .../T_IM_MESSAGE/5, getPathSegments() is
			// [T_IM_MESSAGE, 5], so the filter becomes _id=5; the matcher's # ensures the segment
			// is digits.
			qBuilder.appendWhere("_id=");
			qBuilder.appendWhere(uri.getPathSegments().get(1));
			break;
		case CONVERSATION:
			qBuilder.setTables(TABLE_CONVER);
			break;
		case CONVERSATION_ID:
			qBuilder.setTables(TABLE_CONVER);
			qBuilder.appendWhere("_id=");
			qBuilder.appendWhere(uri.getPathSegments().get(1));
			break;
		// A T_IM_GROUP row URI filters on _id like the other row URIs.
		case CLUB:
			qBuilder.setTables(TABLE_CLUB);
			break;
		case CLUB_ID:
			qBuilder.setTables(TABLE_CLUB);
			qBuilder.appendWhere("_id=");
			qBuilder.appendWhere(uri.getPathSegments().get(1));
			break;
		case USERINFO:
			qBuilder.setTables(TABLE_USERINFO);
			break;
		case USERINFO_ID:
			qBuilder.setTables(TABLE_USERINFO);
			qBuilder.appendWhere("_id=");
			qBuilder.appendWhere(uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		// No GROUP BY or HAVING; projection, selection, arguments and sort order pass straight
		// through.
		Cursor ret = qBuilder.query(db, projection, selection, selectionArgs,
				null, null, sortOrder);
		// Registering the request URI lets the cursor's observers be told when a later insert,
		// update or delete calls notifyChange on a matching URI.
		if (ret != null) {
			ret.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return ret;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long msg_rowId = 0;
		long conver_rowId = 0;
		long club_rowId = 0;
		long userinfo_id = 0;
		ContentValues initvalues;
		// Holds the UriMatcher code, not a row count; row-id URIs fall to the default branch, so
		// inserts go only to table URIs.
		int count = URI_MATCHER.match(uri);
		// Copying the caller's values turns null into an empty set, and the required-column checks
		// below run on the copy.
		if (values != null ) {
			initvalues = new ContentValues(values);
		} else {
			initvalues = new ContentValues();
		}
		Uri noteUri;
		
		switch (count) {
		case MESSAGES:
			msg_rowId = db.insert(TABLE_MSG, null, initvalues);
			// SQLiteDatabase.insert returns the new rowid, or -1 on failure, which is turned into
			// an SQLException. On success the result is the table URI with the id appended, e.g.
			// .../T_IM_MESSAGE/12.
			if (msg_rowId >= 0) {
				noteUri = ContentUris.withAppendedId(CONTENT_MSG_URI, msg_rowId);
				break;
			}
			throw new SQLException("Failed to insert row into " + uri);
		case CONVERSATION:
			// CHATTERID and CONVERSATIONTYPE must both be keys in the values, even if mapped to
			// null; the first missing one aborts before anything is written.
			for (String colName : ChatConstants.getConvColumns()) {
				if (!initvalues.containsKey(colName)) {
					throw new IllegalArgumentException("Missing column: "
							+ colName);
				}
			}
			conver_rowId = db.insert(TABLE_CONVER, null, initvalues);
			if (conver_rowId >= 0) {
				noteUri = ContentUris.withAppendedId(CONTENT_CONV_URI, conver_rowId);
				break;
			}
			throw new SQLException("Failed to insert row into " + uri);
		case CLUB:
			// All five group columns from getClubColumns are required, checked in list order.
			for (String colName : ChatConstants.getClubColumns()) {
				if (!initvalues.containsKey(colName)) {
					throw new IllegalArgumentException("Missing column: "
							+ colName);
				}
			}
			club_rowId = db.insert(TABLE_CLUB, null, initvalues);
			if (club_rowId >= 0) {
				noteUri = ContentUris.withAppendedId(CONTENT_CLUB_URI, club_rowId);
				break;
			}
			throw new SQLException("Failed to insert row into " + uri);
		case USERINFO:
			// All six user columns from getUserInfoColumns must be present as keys before the row
			// is written.
			for(String colName : ChatConstants.getUserInfoColumns()){
				if (!initvalues.containsKey(colName)) {
					throw new IllegalArgumentException("Missing column: "
							+ colName);
				}
			}
			userinfo_id = db.insert(TABLE_USERINFO, null, initvalues);
			if (userinfo_id >= 0) {
				noteUri = ContentUris.withAppendedId(CONTENT_USERINFO_URI, userinfo_id);
				break;
			}
			throw new SQLException("Failed to insert row into " + uri );
		default:
			throw new IllegalArgumentException("Cannot insert into URL: " + uri);
		}
		// Notifies the new row's URI rather than the table URI, with no observer excluded.
		getContext().getContentResolver().notifyChange(noteUri, null);
		return noteUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		// Only the message, conversation and group table URIs are accepted; row-id and user URIs
		// throw, so callers pick rows through selection and selectionArgs.
		switch (URI_MATCHER.match(uri)) {
		case MESSAGES:
			// Under SQLiteDatabase.delete, a null selection removes every row of the table, and
			// the returned count reflects that.
			count = db.delete(TABLE_MSG, selection, selectionArgs);
			break;
		case CONVERSATION:
			count = db.delete(TABLE_CONVER, selection, selectionArgs);
			break;
		case CLUB:
			count = db.delete(TABLE_CLUB, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Cannot delete from URL: " + uri);
		}
		// The request URI is notified even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count;
		ContentValues initvalues;
		int match = URI_MATCHER.match(uri);
		// An empty set, including one made from null, makes SQLiteDatabase.update throw
		// IllegalArgumentException.
		if (values !=null ) {
			initvalues = new ContentValues(values);
		} else {
			initvalues = new ContentValues();
		}
		// Table URIs only, users included; the selection decides which rows change, and the return
		// is the number of rows updated.
		switch (match) {
		case MESSAGES:
			count = db.update(TABLE_MSG, initvalues, selection, selectionArgs);
			break;
		case CONVERSATION:
			count = db.update(TABLE_CONVER, initvalues, selection, selectionArgs);
			break;
		case CLUB:
			count = db.update(TABLE_CLUB, initvalues, selection, selectionArgs);
			break;
		case USERINFO:
			count = db.update(TABLE_USERINFO, initvalues, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Cannot update URL: " + uri);
		}
		
		getContext().getContentResolver().notifyChange(uri, null);
		return count;

	}

	/**
	 * Column-name keys that callers put in ContentValues, plus the required-column lists checked
	 * by insert; ISENABLE belongs to no list.
	 */
	public static final class ChatConstants {
		public static final String CHATTERID = "CHATTERID";

		public static final String CONVERSATIONTYPE = "CONVERSATIONTYPE";
		
		public static final String GROUPID = "GROUPID";
		
		public static final String GROUPNAME = "GROUPNAME";
		
		public static final String GROUPTYPE = "GROUPTYPE";
		
		public static final String UID = "UID";
		
		public static final String SIGNATURE = "SIGNATURE";
		
		public static final String SS = "SS";
		
		public static final String MS = "MS";
		
		public static final String AVATAR = "AVATAR";
		
		public static final String ANNONCEMENT = "ANNONCEMENT";
		
		public static final String CREATOR = "CREATOR";

		public static final String ISME = "ISME";
		
		public static final String ISENABLE = "ISENABLE";

		private ChatConstants() {
		}

		/**
		 * Each call builds a fresh list, so a caller changing it cannot affect later checks.
		 */
		public static ArrayList<String> getConvColumns() {
			ArrayList<String> tmpList = new ArrayList<String>();
			tmpList.add(CHATTERID);
			tmpList.add(CONVERSATIONTYPE);
			return tmpList;
		}
		
		public static ArrayList<String> getClubColumns(){
			ArrayList<String> tmplist = new ArrayList<String>();
			tmplist.add(GROUPID);
			tmplist.add(GROUPNAME);
			tmplist.add(GROUPTYPE);
			tmplist.add(ANNONCEMENT);
			tmplist.add(CREATOR);
			return tmplist;
		}
		
		public static ArrayList<String> getUserInfoColumns(){
			ArrayList<String> tmplist = new ArrayList<String>();
			tmplist.add(UID);
			tmplist.add(SIGNATURE);
			tmplist.add(SS);
			tmplist.add(MS);
			tmplist.add(AVATAR);
			tmplist.add(ISME);
			return tmplist;
		}
	}
}
