/*
 * Builds the reply to a friend request. It writes three single-line F fields in the fixed order
 * ANSWER, USERID, ID and no multi-line rows. The short constructor picks a random message id,
 * fixes the business code and stores the three values that the build method writes.
 */
package com.ixmelor.smartfront.chat.rebuild_chartparket;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

public class IMAnswerAddFriendParket  extends IMParket{

	private String anwser,requestUserId,recordId;
	public IMAnswerAddFriendParket(int messageId, String version,
			String user, String business) {
		super(messageId, version, user, business);
	}
	
	public IMAnswerAddFriendParket(String business,String version,String answerUid,String anwser,String recordId){
		this(RandomUtils.nextInt(99999), version, business, "MAnswerAddFriend");
		// The answerUid parameter holds the id of the user who sent the request, and it is written
		// under USERID.
		this.requestUserId = answerUid;
		this.anwser = anwser;
		this.recordId = recordId;
	}
	
	@Override
	public void buildMuiltiline(XmlSerializer serializer) throws Exception {
	}

	@Override
	public void buildSingleline(XmlSerializer serializer) throws Exception {
		
        // Each value goes straight to serializer.text, so all three must be set before building.
        serializer.startTag("", "F");
          serializer.attribute("", "n", "ANSWER");
          serializer.text(anwser);
        serializer.endTag("", "F");
        
        serializer.startTag("", "F");
        serializer.attribute("", "n", "USERID");
        serializer.text(requestUserId);
      serializer.endTag("", "F");
      
      serializer.startTag("", "F");
      serializer.attribute("", "n", "ID");
      serializer.text(recordId);
    serializer.endTag("", "F");
	}


}
