/*
 * Stores and reads a document's details in two SQLite tables of a database the caller supplies and
 * never closes here. Each paper id has one header row in T_DOCDETAIL and any number of item rows
 * in T_CONTENT, each tagged with a CONTENTTYPE. saveDocument deletes both parts and writes them
 * again in one transaction. getDocument reads the header first, then splits the item rows into
 * four lists by CONTENTTYPE. existDocument only checks for the header row.
 */
package com.ixmelor.smartfront.newCms;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixmelor.smartfront.newCms.entity.DocContent;
import com.ixmelor.smartfront.newCms.entity.DocDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * 文档详情的本地存储：T_DOCDETAIL 保存标题、作者、时间，T_CONTENT 保存正文、附件、落款和附加信息，
 * 以 CONTENTTYPE 区分。
 */
public class DocumentDBQueryHelper {
	/**
	 * These numbers are what CONTENTTYPE holds on disk, so changing them would misfile rows
	 * already saved. getDocument reads an unknown value as body.
	 */
	public static final int CONTENTTYPE_BODY = 0;
	public static final int CONTENTTYPE_ATTACHMENT = 1;
	public static final int CONTENTTYPE_INSCRIBE = 2;
	public static final int CONTENTTYPE_ADDITION = 3;

	private SQLiteDatabase db;

	public DocumentDBQueryHelper(SQLiteDatabase db) {
		this.db = db;
	}

	public boolean existDocument(String paperId) {
		// A null id returns false without querying.
		if (paperId == null) {
			return false;
		}
		Cursor c = db.rawQuery("SELECT PAPERID FROM T_DOCDETAIL WHERE PAPERID = ?",
				new String[] { paperId });
		// Only the header row counts, so a document saved with no items still exists.
		boolean exist = c.getCount() > 0;
		c.close();
		return exist;
	}

	/**
	 * Returns null when the document is not stored. Items keep the order they were saved in.
	 */
	public DocDetail getDocument(String paperId) {
		DocDetail docDetail = null;
		Cursor c = db.rawQuery(
				"SELECT PAPERID, TITLE, AUTHOR, TIME, CHANNELID FROM T_DOCDETAIL WHERE PAPERID = ?",
				new String[] { paperId });
		// Only the first matching header is read. The four lists start empty, so a stored document
		// never has null lists.
		if (c.moveToFirst()) {
			docDetail = new DocDetail();
			docDetail.paperId = c.getString(0);
			docDetail.title = c.getString(1);
			docDetail.author = c.getString(2);
			docDetail.time = c.getString(3);
			docDetail.channelId = c.getString(4);
			docDetail.body = new ArrayList<DocContent>();
			docDetail.attachments = new ArrayList<DocContent>();
			docDetail.inscribes = new ArrayList<DocContent>();
			docDetail.additions = new ArrayList<DocContent>();
		}
		c.close();
		// With no header row the document counts as missing, even if item rows exist.
		if (docDetail == null) {
			return null;
		}
		// Ordering by _ID gives insertion order. saveDocument inserts body, attachments, inscribes
		// and additions, each in list order.
		c = db.rawQuery("SELECT CONTENTID, TYPE, NAME, VALUE, DESCRIPTION, CONTENTTYPE FROM T_CONTENT "
				+ "WHERE PAPERID = ? ORDER BY _ID", new String[] { paperId });
		while (c.moveToNext()) {
			DocContent content = new DocContent();
			content.contentId = c.getString(0);
			content.type = c.getString(1);
			content.name = c.getString(2);
			content.value = c.getString(3);
			content.description = c.getString(4);
			// For example, CONTENTTYPE 2 goes to inscribes, while 0 or an unknown 7 goes to body.
			switch (c.getInt(5)) {
			case CONTENTTYPE_ATTACHMENT:
				docDetail.attachments.add(content);
				break;
			case CONTENTTYPE_INSCRIBE:
				docDetail.inscribes.add(content);
				break;
			case CONTENTTYPE_ADDITION:
				docDetail.additions.add(content);
				break;
			default:
				docDetail.body.add(content);
				break;
			}
		}
		c.close();
		return docDetail;
	}

	/**
	 * Replaces any stored copy of the document, in one transaction.
	 */
	public void saveDocument(DocDetail docDetail) {
		// If anything throws, setTransactionSuccessful is skipped and endTransaction rolls back,
		// so the earlier stored copy survives.
		db.beginTransaction();
		try {
			String[] args = new String[] { docDetail.paperId };
			// Deleting by PAPERID first makes a second save replace the item rows rather than add
			// duplicates.
			db.delete("T_CONTENT", "PAPERID = ?", args);
			db.delete("T_DOCDETAIL", "PAPERID = ?", args);

			ContentValues values = new ContentValues();
			values.put("PAPERID", docDetail.paperId);
			values.put("TITLE", docDetail.title);
			values.put("AUTHOR", docDetail.author);
			values.put("TIME", docDetail.time);
			values.put("CHANNELID", docDetail.channelId);
			db.insert("T_DOCDETAIL", null, values);

			saveContents(docDetail, docDetail.body, CONTENTTYPE_BODY);
			saveContents(docDetail, docDetail.attachments, CONTENTTYPE_ATTACHMENT);
			saveContents(docDetail, docDetail.inscribes, CONTENTTYPE_INSCRIBE);
			saveContents(docDetail, docDetail.additions, CONTENTTYPE_ADDITION);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void saveContents(DocDetail docDetail, List<DocContent> contents, int contentType) {
		// A null list stores nothing and later reads back as an empty list.
		if (contents == null) {
			return;
		}
		for (DocContent content : contents) {
			ContentValues values = new ContentValues();
			values.put("PAPERID", docDetail.paperId);
			values.put("CONTENTID", content.contentId);
			values.put("TYPE", content.type);
			values.put("NAME", content.name);
			values.put("VALUE", content.value);
			values.put("CONTENTTYPE", contentType);
			// CHANNELID is repeated on every item row, as well as in the header.
			values.put("CHANNELID", docDetail.channelId);
			values.put("DESCRIPTION", content.description);
			db.insert("T_CONTENT", null, values);
		}
	}
}
