/*
 * Builds an acknowledgement for a received chat message. It writes a fixed success result
 * (RESULTCODE 0 and an empty RESULTINFO), then the acknowledged message id and its COMMID. The
 * retType argument becomes the business code, for example one of the three public constants. The
 * packet's own message id is random.
 */
package com.ixmelor.smartfront.chat.rebuild_chartparket;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

public class IMChatRetParket extends IMParket {
	public IMChatRetParket(int messageId, String version, String user,
			String business) {
		super(messageId, version, user, business);
	}

	/**
	 * These are public and non-final, so any code can reassign them.
	 */
	public static String SENDMSGRET = "SendMsgRet";
	public static String SENDGMSGRET = "SendGMsgRet";
	public static String SENDTMSGRET = "SendTMsgRet";

	private String msgId, commid;

	public IMChatRetParket(String retType, String msgId, String commid,
			String version, String user) {
		// The acknowledged msgId is stored separately; the packet's own id is random, from 0 to
		// 99998.
		this(RandomUtils.nextInt(99999), version, user, retType);
		this.msgId = msgId;
		this.commid = commid;
	}

	@Override
	public void buildMuiltiline(XmlSerializer serializer) throws Exception {
	}

	@Override
	public void buildSingleline(XmlSerializer serializer) throws Exception {
		serializer.startTag("", "F");
        serializer.attribute("", "n", "RESULTCODE");
        // The result code and info are literals, so this packet always reports success.
        serializer.text("0");
      serializer.endTag("", "F");

      serializer.startTag("", "F");
      serializer.attribute("", "n", "RESULTINFO");
      serializer.text("");
      serializer.endTag("", "F");
      
      serializer.startTag("", "F");
      serializer.attribute("", "n", "MESSAGEID");
      serializer.text(msgId);
    serializer.endTag("", "F");
    
    serializer.startTag("", "F");
    serializer.attribute("", "n", "COMMID");
    serializer.text(commid);
  serializer.endTag("", "F");
	}

}
