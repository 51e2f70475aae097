/*
 * Builds an MGetLoginSite request that asks for the login location of another user. The header
 * carries the caller's session and user id, and the body's S section carries otherId under the
 * USERID name. setPacketType stores the PACKETTYPE label into the inherited packetType field. The
 * constructor does not call it, so packetType is only set when a caller invokes setPacketType.
 */
package com.ixmelor.smartfront.chat.chatparket;

import android.util.Xml;

import java.io.StringWriter;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

public class IMGetOtherLoginLocationParket extends IMParket {
	private final String PACKETTYPE="IMGetOtherLoginLocationParket";
	private final String BUSINESS="MGetLoginSite";
	private String uid;
	private String sessionId;
	private String otherId;
	
	public IMGetOtherLoginLocationParket(String uid,String sessionId,String otherId){
		this.uid=uid;
		this.sessionId=sessionId;
		this.otherId=otherId;
		
	}
	
	@Override
	public void setPacketType() {
		packetType=PACKETTYPE;

	}

	@Override
	public String toXml() {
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
            	xmlSer.text(BUSINESS);
            	xmlSer.endTag("", "F");
	            
	            xmlSer.startTag("", "F");
            	xmlSer.attribute("", "n", "SESSIONID");
            	xmlSer.text(sessionId);
            	xmlSer.endTag("", "F");
            	
	            xmlSer.startTag("", "F");
            	xmlSer.attribute("", "n", "USERID");
            	xmlSer.text(uid);
            	xmlSer.endTag("", "F");
            	
            	// A new random index from 0 to 99998 is drawn on every call, so two serializations
            	// of the same object usually differ in this field.
            	xmlSer.startTag("", "F");
            	xmlSer.attribute("", "n", "INDEX");
            	xmlSer.text(String.valueOf(RandomUtils.nextInt(99999)));
            	xmlSer.endTag("", "F");
            	xmlSer.endTag("","H");
            	
            	xmlSer.startTag("", "B");
            	xmlSer.startTag("", "S");
            	
            	// USERID appears twice in the document: the header one is the requester, and this
            	// body one is the user being looked up.
            	xmlSer.startTag("", "F");
            	xmlSer.attribute("", "n", "USERID");
            	xmlSer.text(otherId);
            	xmlSer.endTag("", "F");
            	
	            xmlSer.endTag("","S");
	            xmlSer.startTag("","M");
	            xmlSer.endTag("","M");	            
	            xmlSer.endTag("","B");
	            xmlSer.endTag("","R");	            
	            xmlSer.endDocument();

	        }catch (Exception e){
	        	// On failure the stack trace is printed and the partly written buffer is still
	        	// returned.
	        	e.printStackTrace();
	        }
	        return buf.toString();
	}

}
