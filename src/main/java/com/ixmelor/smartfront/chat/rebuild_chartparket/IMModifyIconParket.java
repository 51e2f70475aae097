/*
 * Builds the packet that changes the user's icon, with business "MModifyIcon" and a random index
 * below 99999; its single-line section holds one ICON field and the multi-line section stays
 * empty.
 */
package com.ixmelor.smartfront.chat.rebuild_chartparket;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

/**
 * 描述： 修改头像 包
 * 类名： IMModifyIconParket
 */
public class IMModifyIconParket extends IMParket{
	
	private String iconId;

	public IMModifyIconParket(int index, String sessionId, String uid,
			String business) {
		super(index, sessionId, uid, business);
	}

	/**
	 * Only this constructor sets iconId; the four-argument one leaves it null.
	 */
	public IMModifyIconParket(String icon, String uid, String sessionId) {
		this(RandomUtils.nextInt(99999), sessionId, uid, "MModifyIcon");
		iconId = icon;
	}

	@Override
	public void buildMuiltiline(XmlSerializer serializer) throws Exception {
		
	}

	@Override
	public void buildSingleline(XmlSerializer serializer) throws Exception {
		serializer.startTag("", "F");
		serializer.attribute("", "n", "ICON");
		serializer.text(iconId);
		serializer.endTag("", "F");
	}

}
