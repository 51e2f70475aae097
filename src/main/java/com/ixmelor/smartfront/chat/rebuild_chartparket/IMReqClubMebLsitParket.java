/*
 * Requests the members of one club: business "MGetClubUser", a random index below 99999, and a
 * single CLUBID field carrying the id given to the three-argument constructor.
 */
package com.ixmelor.smartfront.chat.rebuild_chartparket;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

public class IMReqClubMebLsitParket extends IMParket{
	
	private String clubId;

	public IMReqClubMebLsitParket(int index, String sessionId, String uid,
			String business) {
		super(index, sessionId, uid, business);
	}

	/**
	 * uid comes before sessionId here, opposite to the base constructor's parameter order.
	 */
	public IMReqClubMebLsitParket(String uid, String sessionId, String clubId) {
		this(RandomUtils.nextInt(99999), sessionId, uid, "MGetClubUser");
		this.clubId = clubId;
	}

	@Override
	public void buildMuiltiline(XmlSerializer serializer) throws Exception {
		
	}

	@Override
	public void buildSingleline(XmlSerializer serializer) throws Exception {
		serializer.startTag("", "F");
		serializer.attribute("", "n", "CLUBID");
		serializer.text(clubId);
		serializer.endTag("", "F");
		
	}

	
}
