package com.ixmelor.smartfront.chat.util;

import android.content.Context;

import com.ixmelor.android.utils.FileUtils;
import com.ixmelor.smartfront.R;

public class IMConstants {
	/**
	 * The server port is IMPORT.
	 */
	public static final String IMHOST = "chat-server.example";

	public static final String ACCOUNT = "集成平台";
	
	public static final String FAVOURITE_URL = "http://portal.example/InfoMG/services";
	
	public static final String SERVICENUMBER_URL = "http://10.158.134.77/hnzyams/interface/integratedservice";
	
	public static final String WORKITEM_URL = "https://portal.example/unite/unitework";
	
	public static final String PMSG = "PMSG";
	
	public static final String CMSG = "CMSG";
	
	public static final String FOREGROUND = "foregroundService";
	
	/**
	 * Paths under the file service, whose base URL is the string resource im_file_service_url
	 * (see fileServiceURL).
	 */
	public static final String IMPIC_BASEURL = "/Download?fileId="; 
	
	public static final String IM_FILE_UPLOAD_UPLOAD ="/Upload";
	public static final String IM_FILE_UPLOAD_CREATETASK = "/CreateTaskEx";
	public static final String IM_FILE_UPLOAD_UPLOADDATA = "/UploadData";	
	
	private static String sFileServiceURL;
	
	/**
	 * Reads the file service's base URL from the resources once; the IM classes call it with any
	 * context they get, before the static URL builders are used.
	 */
	public static synchronized void initFileServiceURL(Context context) {
		if (sFileServiceURL == null && context != null) {
			sFileServiceURL = context.getString(R.string.im_file_service_url);
		}
	}
	
	/**
	 * The full URL of a file service path, e.g. fileServiceURL(IMPIC_BASEURL) + id.
	 */
	public static String fileServiceURL(String path) {
		return sFileServiceURL + path;
	}
	/**
	 * Upload type codes are sent as strings: "03" for images, "04" for files.
	 */
	public static final String UPLOADTYPE_IMG = "03";		
	public static final String UPLOADTYPE_FILE = "04";
	
	/**
	 * These paths are built once, when the class loads, from FileUtils.getCommonsDataDirectory().
	 */
	public static final String ALB_IMPIC_PATH = FileUtils.getCommonsDataDirectory()
			+ "/IMpic";
	
	public static final String ALB_IMPIC_THUMBNAIL_PATH = FileUtils.getCommonsDataDirectory()
			+ "/IMpic_thumbNails";
	
	public static final String ALB_LOCALPIC_PATH = FileUtils.getCommonsDataDirectory()
			+ "/IMLocalPic";
	
	public static final String ALB_IMFILE_PATH = FileUtils.getCommonsDataDirectory()
			+ "/IMFile";
	
	public static final String ALB_IMVOICE_PATH = FileUtils.getCommonsDataDirectory()
			+ "/IMVoice";
	
	public static final String ALB_CUSTOMAVATAR_PATH = FileUtils.getCommonsDataDirectory() + "/IM_CUSTOMAVATAR";
	
	public final static int IMPORT = 8100;  //im端口号

	public static final String IM_LEDNOTIFY = "led";
	public static final String IM_TICKER = "ticker";
	public static final String IM_OPENSPEAKER = "openspeak";
	public static final String IM_SCLIENTNOTIFY = "silientnotify";
	public static final String IM_VIBRATIONNOTIFY = "vibration";
	
	public static final String IM_ACTION_DISCONNECT = "IM_disconnect";
	public static final String IM_ACTION_ONCONNECT = "IM_onconnect";
}
