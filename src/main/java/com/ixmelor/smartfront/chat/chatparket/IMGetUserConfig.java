/*
 * Builds an MGetUserConfig request. Unlike most of these packets, the body's S section stays empty
 * and the requested items go in the M section. M holds one L element for each entry of configIds,
 * and each L holds a CONFIGID field. The ids are fixed at construction, so every request asks for
 * the same pair of settings.
 */
package com.ixmelor.smartfront.chat.chatparket;

import android.util.Xml;

import java.io.StringWriter;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

public class IMGetUserConfig extends IMParket {
	private static final String BUSINESS = "MGetUserConfig";
	/**
	 * Each entry becomes one L element in M, in array order; if the array were null, the check in
	 * toXml would leave M empty.
	 */
	private String[] configIds={"ClubSetting","ThirdAppSetting"};
	private String uid;
	private String sessionId;

	public IMGetUserConfig(String uid, String sessionId) {
		super();
		this.uid = uid;
		this.sessionId = sessionId;
	}

	@Override
	public void setPacketType() {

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
        	
        	xmlSer.startTag("", "F");
        	xmlSer.attribute("", "n", "INDEX");
        	// A new random index from 0 to 99998 is drawn on each call, not stored on the object.
        	xmlSer.text(String.valueOf(RandomUtils.nextInt(99999)));
        	xmlSer.endTag("", "F");
        	xmlSer.endTag("","H");
        	
        	xmlSer.startTag("", "B");
        	xmlSer.startTag("", "S");

            xmlSer.endTag("","S");
            xmlSer.startTag("","M");
            // With the default array this writes two L elements, ClubSetting first and then
            // ThirdAppSetting.
            if(configIds!=null){
            	for(String id:configIds){
            		xmlSer.startTag("", "L");
                    xmlSer.startTag("", "F");
                	xmlSer.attribute("", "n", "CONFIGID");
                	xmlSer.text(id);
                	xmlSer.endTag("", "F");
                	xmlSer.endTag("","L");
            	}
            }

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
