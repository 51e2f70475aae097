/*
 * Builds a query for where another user is logged in. It writes that user's id as the only
 * single-line field, USERID, under the MGetLoginSite business code with a random message id.
 */
package com.ixmelor.smartfront.chat.rebuild_chartparket;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

public class IMGetOtherLoginLocationParket  extends IMParket{
	public IMGetOtherLoginLocationParket(int messageId, String version,
			String user, String business) {
		super(messageId, version, user, business);
	}

	private String otherId;
	/**
	 * user is the sender and fills the user slot, while otherId is the user being looked up.
	 */
	public IMGetOtherLoginLocationParket(String user,String version,String otherId){
		this(RandomUtils.nextInt(99999), version, user, "MGetLoginSite");
		this.otherId = otherId;
	}

	@Override
	public void buildMuiltiline(XmlSerializer serializer) throws Exception {
		
	}

	@Override
	public void buildSingleline(XmlSerializer serializer) throws Exception {
		serializer.startTag("", "F");
          serializer.attribute("", "n", "USERID");
          serializer.text(otherId);
        serializer.endTag("", "F");
        
	}

}
