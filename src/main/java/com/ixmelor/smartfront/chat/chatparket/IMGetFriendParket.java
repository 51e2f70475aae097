/*
 * Builds the MGetFriend request as XML text. The document has a root R, a header H and a body B,
 * and each value sits in an F element named by its n attribute. The constructor fixes every value,
 * including a random index drawn once, so repeated toXml calls give identical text. toXml writes
 * the header fields and then the GETTYPE and KEY fields inside the body's S section. GETTYPE_OWN
 * and GETTYPE_INC are the two type codes declared for the getType argument.
 */
package com.ixmelor.smartfront.chat.chatparket;

import android.util.Xml;

import java.io.StringWriter;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

public class IMGetFriendParket extends IMParket {
	public static String GETTYPE_OWN="OWN";
	public static String GETTYPE_INC="INC";
	private String uid;
	private String sessionId;
	private String getType;
	private String key;
	
	public IMGetFriendParket(String uid,String sessionId,String getType,String key){
		this.uid=uid;
		this.sessionId=sessionId;
		this.getType=getType;
		setKey(key);
		// Drawn once here, from 0 to 99998 inclusive, and stored in the inherited index field;
		// toXml reuses it on every call, so this object's INDEX never changes.
		index=RandomUtils.nextInt(99999);
	}
	
	
	/**
	 * Maps null to an empty string so the KEY field always gets text; any other value, including
	 * an empty string, is kept as given.
	 */
	public void setKey(String key) {
		if(key==null){
			this.key="";
		}else{
			this.key = key;
		}
	}


	@Override
	public void setPacketType() {

	}

	@Override
	public String toXml() {
		  // Any exception from the serializer is printed, and whatever was written up to that
		  // point is returned, which may be a partial document or an empty string.
		  StringWriter buf = new StringWriter();
	        try {

	            XmlSerializer xmlSer = Xml.newSerializer();

	            xmlSer.setOutput(buf);
	            xmlSer.startDocument("UTF-8",true);
	            xmlSer.startTag("","R");
	            xmlSer.startTag("","H");
	            xmlSer.startTag("", "F");
            	xmlSer.attribute("", "n", "SOURCE");
            	xmlSer.text("MOBILE");
            	xmlSer.endTag("", "F");
	            xmlSer.startTag("", "F");
            	xmlSer.attribute("", "n", "BUSINESS");
            	xmlSer.text("MGetFriend");
            	xmlSer.endTag("", "F");
	            
	            xmlSer.startTag("", "F");
            	xmlSer.attribute("", "n", "SESSIONID");
            	xmlSer.text(sessionId);
            	xmlSer.endTag("", "F");
            	
	            xmlSer.startTag("", "F");
            	xmlSer.attribute("", "n", "USERID");
            	xmlSer.text(uid);
            	xmlSer.endTag("", "F");
            	
            	xmlSer.startTag("", "F");
            	xmlSer.attribute("", "n", "INDEX");
            	xmlSer.text(String.valueOf(index));
            	xmlSer.endTag("", "F");
            	xmlSer.endTag("","H");
            	
            	// The S section carries the request parameters; the M section is written empty.
            	xmlSer.startTag("", "B");
            	xmlSer.startTag("", "S");
            	
            	xmlSer.startTag("", "F");
            	xmlSer.attribute("", "n", "GETTYPE");
            	xmlSer.text(getType);
            	xmlSer.endTag("", "F");
            	
            	xmlSer.startTag("", "F");
            	xmlSer.attribute("", "n", "KEY");
            	xmlSer.text(key);
            	xmlSer.endTag("", "F");
            	
	            xmlSer.endTag("","S");
	            xmlSer.startTag("","M");
	            xmlSer.endTag("","M");	            
	            xmlSer.endTag("","B");
	            xmlSer.endTag("","R");	            
	            xmlSer.endDocument();
	        }catch (Exception e){
	        	e.printStackTrace();
	        }
	        return buf.toString();
	}

	
}
