/*
 * Requests the user's club list with business "MGetClubInfo"; the body always holds GETTYPE "OWN"
 * and CLUBTYPE "ALL" from the two constant fields, and the multi-line section is empty.
 */
package com.ixmelor.smartfront.chat.rebuild_chartparket;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

/**
 * @Description: 请求圈子列表 包
 * @ClassName: IMReqClubListParket.java
 */
public class IMReqClubListParket extends IMParket{
	
	private final String GETTYPE = "OWN";
	
	private final String CLUBTYPE = "ALL";

	public IMReqClubListParket(int index, String sessionId, String uid,
			String business) {
		super(index, sessionId, uid, business);
	}
	
	/**
	 * Takes uid before sessionId, the reverse of the base constructor's order, and draws a random
	 * index below 99999.
	 */
	public IMReqClubListParket(String uid, String sessionId) {
		this(RandomUtils.nextInt(99999), sessionId, uid, "MGetClubInfo");
	}

	@Override
	public void buildMuiltiline(XmlSerializer serializer) throws Exception {
		
	}

	@Override
	public void buildSingleline(XmlSerializer serializer) throws Exception {
		serializer.startTag("", "F");
		serializer.attribute("", "n", "GETTYPE");
		serializer.text(GETTYPE);
		serializer.endTag("", "F");
		
		serializer.startTag("", "F");
		serializer.attribute("", "n", "CLUBTYPE");
		serializer.text(CLUBTYPE);
		serializer.endTag("", "F");
	}

	
}
