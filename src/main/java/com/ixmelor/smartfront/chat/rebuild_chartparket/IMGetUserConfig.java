/*
 * Builds a request for the user's settings. It sends a fixed list of config ids as multi-line rows
 * and no single-line fields, under the MGetUserConfig business code with a random message id.
 */
package com.ixmelor.smartfront.chat.rebuild_chartparket;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

public class IMGetUserConfig extends IMParket{
	
	public IMGetUserConfig(int messageId, String version, String user,
			String business) {
		super(messageId, version, user, business);
	}

	/**
	 * Both ids are requested in array order, as two L rows. The field is never reassigned here, so
	 * the null check below always passes.
	 */
	private String[] configIds = {"ClubSetting","ThirdAppSetting"};
	
	public IMGetUserConfig(String  user,String version){
		this(RandomUtils.nextInt(99999), version, user, "MGetUserConfig");
	}
	
	@Override
	public void buildMuiltiline(XmlSerializer serializer) throws Exception {
		if(configIds!=null){
			for(String configId:configIds){
				  serializer.startTag("", "L");
		        	  serializer.startTag("", "F");
		                serializer.attribute("", "n", "CONFIGID");
		              serializer.text(configId);
		              serializer.endTag("", "F");
		        	  serializer.endTag("", "L");
			}
		}
	}

	@Override
	public void buildSingleline(XmlSerializer serializer) throws Exception {
		
	}

}
