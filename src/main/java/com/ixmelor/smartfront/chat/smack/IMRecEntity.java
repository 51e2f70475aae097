/*
 * Plain holder that the XML parser fills field by field for each received packet and that packet
 * handlers then read. All head and body values stay as the text received, except resultCode,
 * tatParks and nowParks, which are ints and stay 0 unless set. Rows go to mulArg and a single
 * record to singleArg. Both are untyped, so a reader casts them to the types the parser stored for
 * that packet.
 */
package com.ixmelor.smartfront.chat.smack;

import java.util.ArrayList;
import java.util.List;

/**
 * One packet received from the IM server, as read by ChatRecXmlParser: the head fields, the single
 * fields of the body, and the parsed rows (mulArg) or single record (singleArg). A packet without
 * RESULTCODE has result code 0.
 */
public class IMRecEntity {
    private String business;
    private String source;
    private String index;
    private String sessionId;
    private String userId;
    private String toUser;
    private String toClub;
    private String toThird;
    private String contentType;
    private String content;
    private String msgId;
    private String sendDate;
    private String logType;
    private String sendName;
    private int resultCode = 0;
    /**
     * Null until the parser sets it.
     */
    private String resultInfo;
    /**
     * Both stay 0 until the parser sets them.
     */
    private int tatParks;
    private int nowParks;
    private String msgType;
    private String commType;
    private String appId;
    private String commId;
    private String fileId;
    private String upTime;
    private String clubId;
    /**
     * Null until setMulArg is called; read it through getMulArg, which hides the null.
     */
    private List<Object> mulArg;
    /**
     * Untyped record; null when the parser set none.
     */
    private Object singleArg;

    public IMRecEntity() {
    }

    public String getBusiness() {
        return business;
    }

    public void setBusiness(String business) {
        this.business = business;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getToUser() {
        return toUser;
    }

    public void setToUser(String toUser) {
        this.toUser = toUser;
    }

    public String getToClub() {
        return toClub;
    }

    public void setToClub(String toClub) {
        this.toClub = toClub;
    }

    public String getToThird() {
        return toThird;
    }

    public void setToThird(String toThird) {
        this.toThird = toThird;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getSendDate() {
        return sendDate;
    }

    public void setSendDate(String sendDate) {
        this.sendDate = sendDate;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getSendName() {
        return sendName;
    }

    public void setSendName(String sendName) {
        this.sendName = sendName;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultInfo() {
        return resultInfo;
    }

    public void setResultInfo(String resultInfo) {
        this.resultInfo = resultInfo;
    }

    /**
     * 多包返回的总包数
     */
    public int getTatParks() {
        return tatParks;
    }

    public void setTatParks(int tatParks) {
        this.tatParks = tatParks;
    }

    /**
     * 多包返回的当前包序号
     */
    public int getNowParks() {
        return nowParks;
    }

    public void setNowParks(int nowParks) {
        this.nowParks = nowParks;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getCommType() {
        return commType;
    }

    public void setCommType(String commType) {
        this.commType = commType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCommId() {
        return commId;
    }

    public void setCommId(String commId) {
        this.commId = commId;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getUpTime() {
        return upTime;
    }

    public void setUpTime(String upTime) {
        this.upTime = upTime;
    }

    public String getClubId() {
        return clubId;
    }

    public void setClubId(String clubId) {
        this.clubId = clubId;
    }

    /** The parsed rows; an empty list when the packet has none. */
    public List<Object> getMulArg() {
        // The empty list is new on each call and is not stored, so items added to it are lost. A
        // packet with rows must get them through setMulArg.
        return mulArg != null ? mulArg : new ArrayList<Object>();
    }

    public void setMulArg(List<Object> mulArg) {
        this.mulArg = mulArg;
    }

    public Object getSingleArg() {
        // Returned as stored, so callers check for null and cast to the expected type.
        return singleArg;
    }

    public void setSingleArg(Object singleArg) {
        this.singleArg = singleArg;
    }
}
