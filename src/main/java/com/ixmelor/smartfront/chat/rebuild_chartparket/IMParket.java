/*
 * Base for every chat request packet: subclasses supply the body fields, toXml wraps them in an R
 * document, and buildPocket frames that XML for sending. toXml writes the header from index,
 * sessionId, uid and business, then calls buildSingleline inside S and buildMuiltiline inside M,
 * in that order. buildPocket calls toXml, relabels the declaration as GB18030 and prefixes flag, a
 * length, cncryption and remakr.
 */
package com.ixmelor.smartfront.chat.rebuild_chartparket;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 *  消息包  基类
 *
 */
public abstract class IMParket {
	
	/**
	 * Written first in every frame built by buildPocket, ahead of the length field.
	 */
	private String flag = "ZYIM";
	protected String business;

	
	/**
	 * Both four-character values are appended, cncryption then remakr, between the length and the
	 * XML.
	 */
	private String cncryption = "0000";
	private String remakr = "0000";
	
	protected int index;
	
	protected String uid;
	
	protected String sessionId;
	
	public IMParket(int index, String sessionId, String uid, String business){
		this.index = index;
		this.sessionId = sessionId;
		this.uid = uid;
		this.business = business;
	}
	
	
	public void setIndex(int index) {
		this.index = index;
	}


	public int getIndex() {
		return index;
	}

	
	public abstract void buildSingleline( XmlSerializer serializer) throws Exception;
	
	public abstract void buildMuiltiline( XmlSerializer serializer)throws Exception;
	
	
	
	/**
	 * 
	 * @return  总包的真实格式
	 */
	public String buildPocket(){
		try {
			// The declaration becomes encoding='GB18030' only if it contains exactly this text;
			// the byte count is then taken over the relabeled XML in GB18030, without the prefix.
			String re = toXml().replaceAll("encoding='UTF-8' standalone='yes'", "encoding='GB18030'");
			int messageLength = re.getBytes("GB18030").length;
			if(messageLength < 10000){
				// Under 1000 bytes a space pads the length, so 856 gives "ZYIM 856", then
				// "00000000" and the XML, while 1234 gives "ZYIM1234". A frame of 10000 bytes or
				// more, or any exception, including the one toXml throws, returns an empty string.
				return messageLength < 1000 ? flag+" "+messageLength+cncryption+remakr+re : flag+messageLength+cncryption+remakr+re;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
		
		
	}
	
	/**
	 * Builds R with header H (SOURCE, BUSINESS, SESSIONID, USERID, INDEX) and body B holding S,
	 * then M. If any step throws, an unchecked exception is thrown instead of returning partial text.
	 */
	public  String toXml() {
		//使用Android提供的Xml类
		XmlSerializer serializer = null;
		//创建一个StringWriter对象，保存到字符串
		StringWriter writer = new StringWriter();
		try {
			//由android.util.Xml创建一个XmlSerializer实例
			serializer = Xml.newSerializer();
			//设置输出流 
			serializer.setOutput(writer);

			//代表文件开始
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "R");
			{
				serializer.startTag("", "H");
				{
					
					serializer.startTag("", "F");
						serializer.attribute("", "n", "SOURCE");
						serializer.text("MOBILE");//分别给每个标签赋值
					serializer.endTag("", "F");
					
					serializer.startTag("", "F");
						serializer.attribute("", "n", "BUSINESS");
						serializer.text(business);//分别给每个标签赋值
					serializer.endTag("", "F");
					
					serializer.startTag("", "F");
					serializer.attribute("", "n", "SESSIONID");
					serializer.text(sessionId);//分别给每个标签赋值
				serializer.endTag("", "F");
					
					serializer.startTag("", "F");
						serializer.attribute("", "n", "USERID");
						serializer.text(uid);//分别给每个标签赋值
					serializer.endTag("", "F");
					
					serializer.startTag("", "F");
						serializer.attribute("", "n", "INDEX");
						serializer.text(String.valueOf(index));//分别给每个标签赋值
					serializer.endTag("", "F");
				}
				serializer.endTag("", "H");
				
				serializer.startTag("", "B");
				{
					serializer.startTag("", "S");
					{
						
						// Subclass fields go between the S tags, so buildSingleline must close
						// every tag it opens.
						buildSingleline(serializer);
						
					}
					serializer.endTag("", "S");
					serializer.startTag("", "M");
					{
						buildMuiltiline(serializer);
						
					}
					serializer.endTag("", "M");
					
				}
				serializer.endTag("", "B");
			}
			serializer.endTag("", "R");
			
			//写完整个xml文档，finish操作将缓冲区内容刷到StringWriter中
			serializer.endDocument();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
		return writer.toString();
	
	}

}
