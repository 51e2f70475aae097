/*
 * Reports the city the user logged in from, using business "MSetLoginInfo" and a random index
 * below 99999; the body is one LOGINCITY field and the multi-line section is empty.
 */
package com.ixmelor.smartfront.chat.rebuild_chartparket;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

/**
 * 描述： 发送登录城市 包
 * 类名： IMSendLoginLocationParket
 */
public class IMSendLoginLocationParket extends IMParket {

	private String loginCity;
	
	public IMSendLoginLocationParket(int index, String sessionId, String uid, String business) {
		super(index, sessionId, uid, business);
	}

	/**
	 * 
	 * @param uid
	 * @param sessionId
	 */
	public IMSendLoginLocationParket(String uid, String sessionId,String city){
		// uid comes before sessionId here; buildSingleline sends the city string unchanged.
		this(RandomUtils.nextInt(99999), sessionId, uid, "MSetLoginInfo");
		loginCity = city;
	}

	@Override
	public void buildMuiltiline(XmlSerializer serializer) throws Exception {}

	@Override
	public void buildSingleline(XmlSerializer serializer) throws Exception {
		serializer.startTag("", "F");
		serializer.attribute("", "n", "LOGINCITY");
		serializer.text(loginCity);
		serializer.endTag("", "F");
	}
}
