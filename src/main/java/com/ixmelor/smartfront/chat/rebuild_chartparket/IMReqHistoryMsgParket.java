/*
 * Requests a page of chat history with business "MGetMsgA". The constructor turns the numeric chat
 * type into a message-type tag and the id bounds into text, and buildSingleline sends MSGTYPE,
 * COMMID, MINMSGID, MAXMSGID and ROWNUM in that order. Unlike the other packets here, the index
 * comes from the caller rather than being random.
 */
package com.ixmelor.smartfront.chat.rebuild_chartparket;

import com.ixmelor.smartfront.chat.smack.ChatMessage;

import org.xmlpull.v1.XmlSerializer;

/**
 * 描述： 请求历史消息包
 * 类名： IMReqHistoryMsgParket
 */
public class IMReqHistoryMsgParket extends IMParket{
	
	private String oppsiteId;  //指定会话号码，或者组号
	
	private String chatType; //会话格式， 组还是单聊
	
	private String maxId = "";//最大id, 为空或 "0" 时用 MAX
	private String minId = "";//最小id, 为空或 "0" 时用 MIN
	
	/**
	 * Every request asks for this fixed number of rows.
	 */
	public static final int ROWNUM = 20;
	
	public static final String MAX = "MAX";
	public static final String MIN = "MIN";
	
	public static final String GROUPCHAT = "CMSG";//会话号码前面的内容， 用来标识是哪一种聊天类型
	public static final String SINGLECHAT = "PMSG";
	public static final String THIRDCHAT = "TMSG";
	
	private int reqType;
	
	public IMReqHistoryMsgParket(int index, String sessionId, String uid,
			String business) {
		super(index, sessionId, uid, business);
	}

	public IMReqHistoryMsgParket(String myUid, String sessionId, int chatType, String oppositeId, String maxIdString, String minIdString, int index, int reqType) {
		this(index, sessionId, myUid, "MGetMsgA");
		this.oppsiteId = oppositeId;
		// Group chat maps to CMSG and one-to-one chat to PMSG, matched against the getDes values
		// of ChatMessage.ChatType; any other number falls through to TMSG.
		if(chatType == ChatMessage.ChatType.GroupChat.getDes()){
			this.chatType = GROUPCHAT;
		}else if(chatType == ChatMessage.ChatType.Chat.getDes()){
			this.chatType = SINGLECHAT;
		} else{
			this.chatType = THIRDCHAT;
		}
		// A bound of null or "0" becomes the open-ended marker, so maxIdString "0" sends MAXMSGID
		// "MAX" while "1523" is sent as is; an empty string is not replaced and goes out empty.
		if(maxIdString != null && !"0".equals(maxIdString)){
			this.maxId = maxIdString;
		}else{
			this.maxId = MAX;
		}
		if(minIdString != null && !"0".equals(minIdString)){
			this.minId = minIdString;
		}else{
			this.minId = MIN;
		}
		this.index = index;
		this.reqType = reqType;
	}


	
	@Override
	public void buildMuiltiline(XmlSerializer serializer) throws Exception {
		
	}

	@Override
	public void buildSingleline(XmlSerializer serializer) throws Exception {
		serializer.startTag("", "F");
		serializer.attribute("", "n", "MSGTYPE");
		serializer.text(chatType);
		serializer.endTag("", "F");
		
		serializer.startTag("", "F");
		serializer.attribute("", "n", "COMMID");
		serializer.text(oppsiteId);
		serializer.endTag("", "F");
		
		serializer.startTag("", "F");
		serializer.attribute("", "n", "MINMSGID");
		serializer.text(minId);
		serializer.endTag("", "F");
		
		serializer.startTag("", "F");
		serializer.attribute("", "n", "MAXMSGID");
		serializer.text(maxId);
		serializer.endTag("", "F");
		
		serializer.startTag("", "F");
		serializer.attribute("", "n", "ROWNUM");
		serializer.text(String.valueOf(ROWNUM));
		serializer.endTag("", "F");
	}

	
}
