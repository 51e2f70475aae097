/*
 * Builds a paged query for incoming friend requests. It writes PAGEID and then PAGEMAX as decimal
 * strings and no multi-line rows. The short constructor assigns a random message id and the
 * MGetAddFriendREQ business code.
 */
package com.ixmelor.smartfront.chat.rebuild_chartparket;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

public class IMGetAddFriendREQParket extends IMParket{

	public IMGetAddFriendREQParket(int messageId, String version,
			String user, String business) {
		super(messageId, version, user, business);
	}

	
	private int pageMax ,pageId;
	/**
	 * The constructor takes pageId before pageMax, which is the reverse of the field declaration's
	 * order.
	 */
	public IMGetAddFriendREQParket(String business,String version,int pageId,int pageMax){
		this(RandomUtils.nextInt(99999), version, business, "MGetAddFriendREQ");
		this.pageId=pageId;
		this.pageMax=pageMax;
	}

	@Override
	public void buildMuiltiline(XmlSerializer serializer) throws Exception {
		
	}

	@Override
	public void buildSingleline(XmlSerializer serializer) throws Exception {
		serializer.startTag("", "F");
          serializer.attribute("", "n", "PAGEID");
          // Values are not range-checked; pageId 2 is written as "2".
          serializer.text(String.valueOf(pageId));
        serializer.endTag("", "F");
        
        serializer.startTag("", "F");
      serializer.attribute("", "n", "PAGEMAX");
      serializer.text(String.valueOf(pageMax));
    serializer.endTag("", "F");
	}

}
