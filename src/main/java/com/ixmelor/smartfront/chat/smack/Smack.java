package com.ixmelor.smartfront.chat.smack;

/**
 * login can throw MyChatException; logout reports its result only through its return value.
 */
public interface Smack {
    /**
     * 登陆
     *
     * @param account  XMPP服务器登录的用户名
     * @param password XMPP服务器登录的密码
     * @param domain   XMPP服务器域名
     */
    boolean login(String account, String password, String domain)
            throws MyChatException;

    /**
     * 登出
     *
     * @param domain XMPP服务器域名
     */
    boolean logout(String account, String domain);

    /**
     * 发送消息
     *
     * @param message 消息对象
     */
    void sendMessage(ChatMessage message);

    /**
     * 是否在线
     *
     * @return 在线返回true
     */
    boolean isAuthenticated();

}
