/*
 * Builds an add-friend request that writes one L row per target user, each holding a single F
 * field named USERID, and leaves the single-line section empty. The short constructor supplies a
 * random message id and the fixed MAddFriend business code.
 */
package com.ixmelor.smartfront.chat.rebuild_chartparket;

import java.util.List;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

public class IMAddFriendParket  extends IMParket{

	public IMAddFriendParket(int messageId, String version,
			String user, String business) {
		super(messageId, version, user, business);
	}
	/**
	 * Users to add, written in list order; a null or empty list produces no rows.
	 */
	private List<String> userIds ;
	public IMAddFriendParket(String business,String version,List<String> userIds){
		// RandomUtils.nextInt(99999) gives an id from 0 to 99998, and the first argument fills the
		// user slot of the four-argument constructor.
		this(RandomUtils.nextInt(99999),version, business, "MAddFriend");
		this.userIds = userIds;
		
	}

	@Override
	public void buildMuiltiline(XmlSerializer serializer) throws Exception {
		if(userIds!=null&&userIds.size()>0){
			for(String userId:userIds){
				 serializer.startTag("", "L");
	        	  serializer.startTag("", "F");
	                serializer.attribute("", "n", "USERID");
	                serializer.text(userId);
	              serializer.endTag("", "F");
	        	   serializer.endTag("", "L");
			}
		}
	}

	@Override
	public void buildSingleline(XmlSerializer serializer) throws Exception {
		
	}

}
