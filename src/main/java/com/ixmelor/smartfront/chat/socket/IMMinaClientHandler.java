/*
 * Handles MINA session events for IMConnection. Only messageReceived does real work: it parses
 * each decoded text message with ChatRecXmlParser.domParser and passes the resulting entity to the
 * listener given at construction. The other callbacks only print to standard output.
 */
package com.ixmelor.smartfront.chat.socket;

import android.util.Log;

import com.ixmelor.smartfront.chat.smack.IMRecEntity;
import com.ixmelor.smartfront.chat.smack.IMReceivePacketListener;
import com.ixmelor.smartfront.chat.util.ChatRecXmlParser;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

public class IMMinaClientHandler extends IoHandlerAdapter{
    private IMReceivePacketListener mListener ;
    public IMMinaClientHandler(IMReceivePacketListener listener) {
        mListener = listener ;
    }
	public void sessionOpened(IoSession session) throws Exception{
		 
		System.out.println("incomming 客户端: "+session.getRemoteAddress());
	 
		}
	
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception
	{
	System.out.println("回执信息异常...."+cause.getMessage());	
	}
		 
	/**
	 * The codec runs before the executor, so message is already decoded text. This runs on an
	 * executor pool thread, so the listener is called there too, not on the Android main thread.
	 */
	public void messageReceived(IoSession session, Object message) throws Exception
	{
		
	 Log.v("minaReceived", "服务器返回的数据："+message.toString());
	 
	 IMRecEntity entity = ChatRecXmlParser.domParser(message.toString());
	 mListener.onReceivePacket(entity);

	 
	}
	
	public void sessionClosed(IoSession session) throws Exception
	{
	System.out.println("客户端与服务端断开连接.....");	
	}
	
	public void sessionCreated(IoSession session) throws Exception
	{
		System.out.println("one Client Connection"+session.getRemoteAddress());
	}
	
	 public void messageSent(IoSession session, Object message)
	    {
		 System.out.println("fa song cheng gong");
	    	
	    }
}
