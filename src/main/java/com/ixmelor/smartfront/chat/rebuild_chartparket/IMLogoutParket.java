/*
 * Builds a logout packet that carries only header data: a random message id, the version, the user
 * and the MLogout business code. Both body sections are left empty.
 */
package com.ixmelor.smartfront.chat.rebuild_chartparket;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

public class IMLogoutParket  extends IMParket{

	public IMLogoutParket(int messageId, String version, String user,
			String business) {
		super(messageId, version, user, business);
	}
	
	public IMLogoutParket(String user, String version){
		this(RandomUtils.nextInt(99999), version, user, "MLogout");
	}

	@Override
	public void buildMuiltiline(XmlSerializer serializer) throws Exception {
		
	}

	@Override
	public void buildSingleline(XmlSerializer serializer) throws Exception {
	}

}
