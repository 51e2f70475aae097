/*
 * Builds an outgoing chat message whose business code and recipient field both depend on the
 * message's chat type. Group chats use MSendGMsg and TOCLUB, one-to-one chats use MSendMsg and
 * TOUSER, and every other type uses MSendTMsg and TOTHIRD. App and service-number chats also get a
 * COMMTYPE field. The content is serialized as a marker, and toXml substitutes the escaped text
 * for it.
 */
package com.ixmelor.smartfront.chat.rebuild_chartparket;

import com.ixmelor.smartfront.chat.smack.ChatMessage;

import org.xmlpull.v1.XmlSerializer;

public class IMChatParket extends IMParket {

	private ChatMessage message;

	/**
	 * These business codes are instance fields, and the constructor chooses among them after
	 * delegating.
	 */
	private String BUSINESS_SENDMSG = "MSendMsg";
	private String BUSINESS_SENDGMSG = "MSendGMsg";
	private String BUSINESS_SENDTMSG = "MSendTMsg";

	public IMChatParket(int messageId, String version, String user,
			String business) {
		super(messageId, version, user, business);
	}

	public IMChatParket(ChatMessage msg, int messageId, String version) {
		// Starts with the one-to-one code, and the branch below then overwrites business. For
		// example, a GroupChat message ends with business MSendGMsg.
		this(messageId, version, msg.getUid(), "MSendMsg");
		if (msg.getChatType() == ChatMessage.ChatType.GroupChat.getDes()) {
			business = BUSINESS_SENDGMSG;
		} else if (msg.getChatType() == ChatMessage.ChatType.Chat.getDes()) {
			business = BUSINESS_SENDMSG;
		} else {
			business = BUSINESS_SENDTMSG;
		}
		message = msg;

	}

	@Override
	public void buildMuiltiline(XmlSerializer serializer) throws Exception {
	}

	@Override
	public void buildSingleline(XmlSerializer serializer) throws Exception {
		serializer.startTag("", "F");
		if (message.getChatType() == ChatMessage.ChatType.GroupChat.getDes()) {
			serializer.attribute("", "n", "TOCLUB");
			serializer.text(message.getCommid());
		} else if (message.getChatType() == ChatMessage.ChatType.Chat.getDes()) {
			serializer.attribute("", "n", "TOUSER");
			serializer.text(message.getCommid());
		} else {
			serializer.attribute("", "n", "TOTHIRD");
			serializer.text(message.getCommid());
		}

		serializer.endTag("", "F");
		// Only app and service-number chats get a COMMTYPE field, with value 1 for app and 2 for
		// service number; group and one-to-one chats skip it.
		if (message.getChatType() == ChatMessage.ChatType.AppChat.getDes()
				|| message.getChatType() == ChatMessage.ChatType.ServiceNumberChat
						.getDes()) {
			serializer.startTag("", "F");

			if (message.getChatType() == ChatMessage.ChatType.AppChat.getDes()) {
				serializer.attribute("", "n", "COMMTYPE");
				serializer.text("1");
			} else if (message.getChatType() == ChatMessage.ChatType.ServiceNumberChat
					.getDes()) {
				serializer.attribute("", "n", "COMMTYPE");
				serializer.text("2");
			}
			serializer.endTag("", "F");
		}

		serializer.startTag("", "F");
		serializer.attribute("", "n", "CONTENTTYPE");
		serializer.text(message.getContentType());
		serializer.endTag("", "F");

		// placeholder, replaced with the message content in toXml()
		serializer.startTag("", "F");
		serializer.attribute("", "n", "CONTENT");
		serializer.text("#temp#");
		serializer.endTag("", "F");

	}

	public ChatMessage getMessage() {
		return message;
	}

	@Override
	public String toXml() {
		String parket = super.toXml();
		// For content "a<b", the CONTENT element's text becomes a&lt;b in the returned string.
		parket = parket.replace("#temp#", escapeText(message.getContent()));
		return parket;
	}

	/**
	 * & is escaped first so the ampersands added for < and > are not escaped again: "a<b&c"
	 * becomes "a&lt;b&amp;c". text must be non-null.
	 */
	private static String escapeText(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;");
	}
}
