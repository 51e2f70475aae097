/*
 * Requests the unread message count with business "MGetMsgCountA" and a random index; only the
 * common header carries data.
 */
package com.ixmelor.smartfront.chat.rebuild_chartparket;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

/**
 * 描述： 请求未读消息个数 包
 * 类名： IMReqUnreadMsgCountParket
 */
public class IMReqUnreadMsgCountParket extends IMParket{
	
	public IMReqUnreadMsgCountParket(int index, String sessionId, String uid,
			String business) {
		super(index, sessionId, uid, business);
	}

	/**
	 * 
	 * 未读消息条数请求包只关注自己的，不用关注 目标id 时间等等信息  所以这里就套 默认包格式
	 * @param uid
	 * @param sessionId
	 */
	public IMReqUnreadMsgCountParket(String uid, String sessionId) {
		this(RandomUtils.nextInt(99999), sessionId, uid, "MGetMsgCountA");
	}
	
	@Override
	public void buildMuiltiline(XmlSerializer serializer) throws Exception {
		
	}

	/**
	 * Writes nothing, so toXml emits empty S and M elements and the packet holds only the header
	 * fields.
	 */
	@Override
	public void buildSingleline(XmlSerializer serializer) throws Exception {
	}

	
}
