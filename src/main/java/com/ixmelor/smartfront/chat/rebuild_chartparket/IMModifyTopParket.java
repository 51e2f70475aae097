package com.ixmelor.smartfront.chat.rebuild_chartparket;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

/**
 * @Description: 设置将聊天 置顶 或 取消   包
 * @ClassName: IMModifyTopParket.java
 */
public class IMModifyTopParket extends IMParket{
	
	private String topId;
	
	private boolean set;
	
	private int topIdType;
	
	public static final String GROUPCHAT = "CMSG";//会话号码前面的内容， 用来标识是哪一种聊天类型
	public static final String SINGLECHAT = "PMSG";
	public static final String THIRDCHAT = "TMSG";
	
	private String uid;
	
	private String sessionId;
	
	public IMModifyTopParket(int index, String sessionId, String uid, String business) {
		super(index, sessionId, uid, business);
	}

	/**
	 * 
	 * 修改 好友 的置顶  或 取消 置顶
	 * @param topId 顶位  的 id
	 * @param topIdType 置顶位id 对应的 类型  组还是 单聊
	 * @param set 是否是 设值 （false = 取消）
	 * @param myUid 自己的id
	 * @param mySessionId 自己的  seesionId
	 */
	public IMModifyTopParket(String topId, int topIdType , boolean set, String myUid, String mySessionId) {
		// The index is a random number from 0 to 99998, not a sequence.
		this(RandomUtils.nextInt(99999), mySessionId, myUid, "MModifyTop");
		setTopId(topId);
		this.topIdType =  topIdType;
		setSet(set);
	}

	public String getTopId() {
		return topId;
	}

	public void setTopId(String topId) {
		this.topId = topId;
	}

	public boolean isSet() {
		return set;
	}

	public void setSet(boolean set) {
		this.set = set;
	}

	
	@Override
	public void buildMuiltiline(XmlSerializer serializer) throws Exception {
		
	}

	@Override
	public void buildSingleline(XmlSerializer serializer) throws Exception {
		// Writes three F fields in this order: TOPID, TOPIDTYPE, SETTYPE.
		serializer.startTag("", "F");
		serializer.attribute("", "n", "TOPID");
		serializer.text(getTopId());
		serializer.endTag("", "F");
		
		serializer.startTag("", "F");
		serializer.attribute("", "n", "TOPIDTYPE");
		// 0 = 单聊, 1 = 组聊, 其他 = 第三方
		String bTag = THIRDCHAT;
		// 0 sends PMSG and 1 sends CMSG. Any other value falls through to TMSG, so an unknown type
		// is sent as a third-party chat rather than rejected.
		if(topIdType == 0){
			bTag = SINGLECHAT;
		}else if(topIdType == 1){
			bTag = GROUPCHAT;
		}
		serializer.text(bTag);
		serializer.endTag("", "F");
		
		serializer.startTag("", "F");
		serializer.attribute("", "n", "SETTYPE");
		// true sends SET and false sends CANCEL; there is no third value.
		if(isSet()){
			serializer.text("SET");
		}else{
			serializer.text("CANCEL");
		}
		serializer.endTag("", "F");
	}

	
}
