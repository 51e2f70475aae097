/*
 * Builds the login packet and provides a helper class that gathers device and app details. The
 * packet uses a fixed message id of 1 and an empty version rather than a random id. It writes
 * VERSION, USERID and LOGININFO as single-line fields. LogoInfo reads the manufacturer, model and
 * OS version through MobileInfoUtils and the app version through the PackageManager.
 */
package com.ixmelor.smartfront.chat.rebuild_chartparket;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ixmelor.android.utils.MobileInfoUtils;

import org.xmlpull.v1.XmlSerializer;

public class IMLoginParket  extends IMParket{

	public IMLoginParket(int messageId, String version,
			String user, String business) {
		super(messageId, version, user, business);
	}

	private String logoinfo,pwd,userID;
	public IMLoginParket(String user,String pwd,String logoinfo){
		// user goes to the header's user slot and is also kept in userID for the USERID field.
		this(1, "", user, "MLogin");
		this.userID = user;
		this.pwd = pwd;
		this.logoinfo=logoinfo;
	}

	@Override
	public void buildMuiltiline(XmlSerializer serializer) throws Exception {
	}

	@Override
	public void buildSingleline(XmlSerializer serializer) throws Exception {
		
		serializer.startTag("", "F");
        serializer.attribute("", "n", "VERSION");
        // This VERSION value is a literal 1.2, independent of the packet's version argument, which
        // is empty here.
        serializer.text("1.2");
      serializer.endTag("", "F");
      
      serializer.startTag("", "F");
      serializer.attribute("", "n", "USERID");
      serializer.text(userID);
    serializer.endTag("", "F");
    
    serializer.startTag("", "F");
    serializer.attribute("", "n", "LOGININFO");
    // logoinfo is written exactly as given; this method does not build it from LogoInfo.
    serializer.text(logoinfo);
  serializer.endTag("", "F");
	}
	/**
	 * Device facts are captured when the object is constructed. OS is fixed to Android, the next
	 * three fields come from MobileInfoUtils during field initialisation, and APPVERSION comes
	 * from the package's versionName.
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
