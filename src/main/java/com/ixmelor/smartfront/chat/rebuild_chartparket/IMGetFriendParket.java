/*
 * Builds a friend-list query. It writes GETTYPE and then KEY, where the key is normalised so a
 * missing value is sent as empty text. The public constants name two get types that callers can
 * pass in.
 */
package com.ixmelor.smartfront.chat.rebuild_chartparket;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

public class IMGetFriendParket extends IMParket {

	public IMGetFriendParket(int messageId, String version, String user,
			String business) {
		super(messageId, version, user, business);
      
	}

	private String getType, key;
   /**
    * These are public and non-final statics; the constructor stores whatever getType string it is
    * given.
    */
   public static String GETTYPE_OWN = "OWN" , GETTYPE_INC = "INC";
	public IMGetFriendParket(String business, String version, String getType,
			String key) {
		this(RandomUtils.nextInt(99999), version, business, "MGetFriend");
		this.getType = getType;
		setKey(key);
	}
	
	/**
	 * Maps null to "", so the KEY element always has text even when no key was supplied.
	 */
	public void setKey(String key){
		if(key==null){
			this.key="";
		}else{
			this.key = key;
		}
		
	}


	@Override
	public void buildMuiltiline(XmlSerializer serializer) throws Exception {
	}

	@Override
	public void buildSingleline(XmlSerializer serializer) throws Exception {
		serializer.startTag("", "F");
		serializer.attribute("", "n", "GETTYPE");
		serializer.text(getType);
		serializer.endTag("", "F");
		serializer.startTag("", "F");
		serializer.attribute("", "n", "KEY");
		serializer.text(key);
		serializer.endTag("", "F");

	}

}
