/*
 * Builds an MLogout request. PACKETTYPE serves both as the packetType label, which the constructor
 * sets, and as the BUSINESS value in the header, so changing it also changes what is sent. The
 * body's S and M sections are both empty; only the header identifies the session and the user.
 */
package com.ixmelor.smartfront.chat.chatparket;

import android.util.Xml;

import java.io.StringWriter;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

public class IMLogoutParket extends IMParket {
    private final String PACKETTYPE="MLogout";
    private String uid;
    private String sessionId;

    public IMLogoutParket(String uid,String sessionId){
        this.uid=uid;
        this.sessionId=sessionId;
        setPacketType();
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
        	// Reuses PACKETTYPE, so the business name and the packet type label always match.
        	xmlSer.text(PACKETTYPE);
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
        	// A new random index from 0 to 99998 is drawn on each serialization.
        	xmlSer.text(String.valueOf(RandomUtils.nextInt(99999)));
        	xmlSer.endTag("", "F");
        	xmlSer.endTag("","H");
        	
        	xmlSer.startTag("", "B");
        	xmlSer.startTag("", "S");

            xmlSer.endTag("","S");
            xmlSer.startTag("","M");
            xmlSer.endTag("","M");
            xmlSer.endTag("","B");
            xmlSer.endTag("","R");
            xmlSer.endDocument();
        }catch (Exception e){
        	// Any exception is printed, and whatever text was buffered so far is returned.
        	e.printStackTrace();
        }
        return buf.toString();
    }
}
