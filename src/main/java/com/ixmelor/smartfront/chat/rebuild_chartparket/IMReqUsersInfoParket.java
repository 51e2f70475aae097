/*
 * Requests user info with business "MGetUserInfo" and a random index; the body sends GETTYPE,
 * always "PID", and GETID, either a single id or a comma-joined list built by the constructors.
 */
package com.ixmelor.smartfront.chat.rebuild_chartparket;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

/**
 * 描述： 请求好友信息包
 * 类名： IMReqUsersInfoParket
 */
public class IMReqUsersInfoParket extends IMParket{
	private String getType ="PID";
	private String idsStr;

	public IMReqUsersInfoParket(int index, String sessionId, String uid,
			String business) {
		super(index, sessionId, uid, business);
	}

	/**
	 * 
	 * @param uid
	 * @param sessionId
	 */
	public IMReqUsersInfoParket(String uid, String sessionId,String id) {
		this(RandomUtils.nextInt(99999), sessionId, uid, "MGetUserInfo");
		idsStr = id;
	}

	public IMReqUsersInfoParket(String uid, String sessionId,String[] ids) {
		this(RandomUtils.nextInt(99999), sessionId, uid, "MGetUserInfo");
		idsStr = "";
		// Each id is followed by a comma and the last comma is cut off, so {"a","b"} gives "a,b";
		// a null or empty array leaves GETID as an empty string.
		if(ids!=null&&ids.length>0){
			for(int i= 0; i < ids.length;i++){
				idsStr = idsStr+ids[i]+",";
			}
			idsStr = idsStr.substring(0, idsStr.length()-1);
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
		serializer.attribute("", "n", "GETID");
		serializer.text(idsStr);
		serializer.endTag("", "F");
	}

	
}
