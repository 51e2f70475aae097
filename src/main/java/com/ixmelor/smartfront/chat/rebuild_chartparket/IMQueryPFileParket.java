/*
 * Builds a paged PFile query: the eight-argument constructor sets business "MQueryPFile" with a
 * random index from 0 to 99998 and stores the query values. buildSingleline writes them as six F
 * fields in a fixed order: GETTYPE, GETID, PAGEID, PAGEMAX, ORDERBY, ORDERTYPE. The multi-line
 * section is left empty.
 */
package com.ixmelor.smartfront.chat.rebuild_chartparket;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

/**
 * 描述： 查询 PFile 包
 * 类名： IMQueryPFileParket
 */
public class IMQueryPFileParket extends IMParket{
	
	private String mGetType,mGetId;
	private int mPageId,mPageMax;
	private String mOrderBy;
	private String mOrderType;

	public IMQueryPFileParket(int index, String sessionId, String uid,
			String business) {
		super(index, sessionId, uid, business);
	}

	/**
	 * Values are stored as given, with no checking; the four-argument constructor leaves the
	 * string fields null and both page numbers at 0.
	 */
	public IMQueryPFileParket(String sessionId, String uid, String getType,String getId,int pageId,int pageMax,String orderBy,String orderType) {
		this(RandomUtils.nextInt(99999), sessionId, uid, "MQueryPFile");
		mGetType = getType;
		mGetId = getId;
		mPageId = pageId;
		mPageMax = pageMax;
		mOrderBy = orderBy;
		mOrderType = orderType;
	}

	@Override
	public void buildMuiltiline(XmlSerializer serializer) throws Exception {
		
	}

	@Override
	public void buildSingleline(XmlSerializer serializer) throws Exception {
		serializer.startTag("", "F");
		serializer.attribute("", "n", "GETTYPE");
		serializer.text(mGetType);
		serializer.endTag("", "F");
		serializer.startTag("", "F");
		serializer.attribute("", "n", "GETID");
		serializer.text(mGetId);
		serializer.endTag("", "F");
		serializer.startTag("", "F");
		serializer.attribute("", "n", "PAGEID");
		// The page numbers are ints, so they pass through String.valueOf; a page id of 3 is sent
		// as the text "3".
		serializer.text(String.valueOf(mPageId));
		serializer.endTag("", "F");
		serializer.startTag("", "F");
		serializer.attribute("", "n", "PAGEMAX");
		serializer.text(String.valueOf(mPageMax));
		serializer.endTag("", "F");
		serializer.startTag("", "F");
		serializer.attribute("", "n", "ORDERBY");
		serializer.text(mOrderBy);
		serializer.endTag("", "F");
		serializer.startTag("", "F");
		serializer.attribute("", "n", "ORDERTYPE");
		serializer.text(mOrderType);
		serializer.endTag("", "F");
	}

	
}
