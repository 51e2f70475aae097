/*
 * Builds the MLogin request that is sent before a session exists. Its header SESSIONID is
 * therefore written empty, and INDEX is the constant "01" rather than a random number. The
 * constructor stores its arguments and calls setPacketType, so packetType holds "loginPacket" as
 * soon as the object exists. The body carries a fixed protocol VERSION, the user id again and the
 * LOGININFO string. LogoInfo is a separate holder of device and app details read through a
 * Context.
 */
package com.ixmelor.smartfront.chat.chatparket;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Xml;

import com.ixmelor.android.utils.MobileInfoUtils;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class IMLoginParket extends IMParket {
    private final String PACKETTYPE="loginPacket";
    private String userID;
    private String pwd;
    private String logoinfo;

    public IMLoginParket(String userID,String pwd,String logoinfo){
        this.userID =userID;
        this.pwd=pwd;
        this.logoinfo=logoinfo;
        setPacketType();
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
        	xmlSer.text("MLogin");
        	xmlSer.endTag("", "F");
        	
            xmlSer.startTag("", "F");
        	xmlSer.attribute("", "n", "SESSIONID");
        	// An empty SESSIONID is written on purpose, because no session id exists at login
        	// time.
        	xmlSer.text("");
        	xmlSer.endTag("", "F");
        	
            xmlSer.startTag("", "F");
        	xmlSer.attribute("", "n", "USERID");
        	xmlSer.text(userID);
        	xmlSer.endTag("", "F");
        	
        	xmlSer.startTag("", "F");
        	xmlSer.attribute("", "n", "INDEX");
        	// Fixed value, so every login request carries the same index no matter how often it is
        	// sent.
        	xmlSer.text("01");
        	xmlSer.endTag("", "F");
        	xmlSer.endTag("","H");
        	
        	xmlSer.startTag("", "B");
        	xmlSer.startTag("", "S");
        	
        	xmlSer.startTag("", "F");
        	xmlSer.attribute("", "n", "VERSION");
        	// Hard-coded protocol version; it does not come from the app's own version name.
        	xmlSer.text("1.2");
        	xmlSer.endTag("", "F");
        	
        	xmlSer.startTag("", "F");
        	xmlSer.attribute("", "n", "USERID");
        	xmlSer.text(userID);
        	xmlSer.endTag("", "F");
        	
        	xmlSer.startTag("", "F");
        	xmlSer.attribute("", "n", "LOGININFO");
        	// Written exactly as passed to the constructor; the XmlSerializer escapes any markup
        	// characters in it.
        	xmlSer.text(logoinfo);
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

    @Override
    public void setPacketType() {
        packetType=PACKETTYPE;
    }
    /**
     * Field initializers run before the constructor body, so BRAND, MODEL and OSVERSION are read
     * from MobileInfoUtils first and APPVERSION is filled in afterwards.
     */
    public static class LogoInfo{
    	public String OS="Android";
    	public String BRAND=MobileInfoUtils.getManufacturer();
    	public String MODEL=MobileInfoUtils.getMobileModel();
    	public String OSVERSION=MobileInfoUtils.getOSVersion();
    	public String APPVERSION;
    	public LogoInfo(Context context){
    		PackageManager packageManager=context.getPackageManager();
    		try {
				PackageInfo packageInfo=packageManager.getPackageInfo(context.getPackageName(), 0);
				APPVERSION=packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
    	}
    }
}
